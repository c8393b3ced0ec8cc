/*
 * Adapts an AppCompatActivity to BaseSupportPermissionsHelper: it supplies the activity's support
 * fragment manager for the rationale dialog, and sends requests and rationale checks through
 * ActivityCompat on the activity.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Host for an AppCompatActivity. Permission requests and rationale checks go through
 * ActivityCompat on the wrapped activity, and fragments come from its support fragment manager.
 */
class AppCompatActivityPermissionHelper extends BaseSupportPermissionsHelper<AppCompatActivity> {

    public AppCompatActivityPermissionHelper(AppCompatActivity host) {
        super(host);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return getHost().getSupportFragmentManager();
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

}
