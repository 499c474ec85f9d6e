// Stand-in for EasyPermissions (pub.devrel.easypermissions), which is served only for AndroidX:
// the helper that asks for permissions on behalf of a host.
package pub.devrel.easypermissions.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public abstract class PermissionHelper<T> {
    private final T host;

    public PermissionHelper(T host) {
        this.host = host;
    }

    public static PermissionHelper<AppCompatActivity> newInstance(AppCompatActivity host) {
        return new AppCompatActivityPermissionHelper(host);
    }

    public T getHost() {
        return host;
    }

    /** The host's fragment manager. */
    public abstract FragmentManager getSupportFragmentManager();

    /** Asks the system for the permissions. */
    public abstract void directRequestPermissions(int requestCode, String... perms);

    /** True when the rationale should be shown before asking for perm. */
    public abstract boolean shouldShowRequestPermissionRationale(String perm);

    public abstract Context getContext();

    /** Shows the rationale first when any permission needs it, then asks. */
    public void requestPermissions(String rationale, final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            directRequestPermissions(requestCode, perms);
            return;
        }
        // The dialog has only an OK button and cannot be cancelled, so the user always goes on to
        // the system request; the EasyPermissions rationale dialog also has a cancel button, which
        // reports the permissions as denied.
        new AlertDialog.Builder(getContext()).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        directRequestPermissions(requestCode, perms);
                    }
                }).show();
    }
}
