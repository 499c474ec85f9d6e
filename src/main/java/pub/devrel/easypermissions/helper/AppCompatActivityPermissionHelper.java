/*
 * Adapts PermissionHelper to an AppCompatActivity. Permission requests and rationale checks go
 * through ActivityCompat, and the support fragment manager and the context come from the same host
 * activity.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Every call uses the activity returned by getHost() as its host.
 */
class AppCompatActivityPermissionHelper extends PermissionHelper<AppCompatActivity> {
    public AppCompatActivityPermissionHelper(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return getHost().getSupportFragmentManager();
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        // The activity receives requestCode back with the permission results.
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        // ActivityCompat returns false on API levels below 23.
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }

    @Override
    public Context getContext() {
        // The activity is itself a Context, so it is returned directly.
        return getHost();
    }
}
