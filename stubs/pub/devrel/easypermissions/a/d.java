// Stand-in for EasyPermissions (pub.devrel.easypermissions), which is served only for AndroidX:
// the helper that asks for permissions on behalf of a host.
package pub.devrel.easypermissions.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public abstract class d<T> {
    private final T host;

    public d(T host) {
        this.host = host;
    }

    public static d<AppCompatActivity> newInstance(AppCompatActivity host) {
        return new b(host);
    }

    public T c() {
        return host;
    }

    /** The host's fragment manager. */
    public abstract FragmentManager a();

    /** Asks the system for the permissions. */
    public abstract void a(int requestCode, String... perms);

    /** True when the rationale should be shown before asking for perm. */
    public abstract boolean a(String perm);

    public abstract Context b();

    /** Shows the rationale first when any permission needs it, then asks. */
    public void requestPermissions(String rationale, final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= a(perm);
        }
        if (!showRationale) {
            a(requestCode, perms);
            return;
        }
        new AlertDialog.Builder(b()).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a(requestCode, perms);
                    }
                }).show();
    }
}
