/*
 * Serves a framework Activity: it requests permissions and checks the rationale through
 * ActivityCompat, and shows the rationale in a non-cancelable AlertDialog. OK requests the
 * permissions for real; Cancel feeds a fully denied result into the activity's own
 * onRequestPermissionsResult, so a refusal takes the same path as a system denial.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Host for a framework Activity that is not an AppCompatActivity. The rationale is a framework
 * AlertDialog, since such an activity need not have an AppCompat theme.
 */
class ActivityPermissionHelper extends PermissionHelper<Activity> {

    public ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {
        new AlertDialog.Builder(getHost())
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        directRequestPermissions(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One PERMISSION_DENIED per permission keeps the lengths equal, which
                        // EasyPermissions.onRequestPermissionsResult requires before it looks at
                        // the results.
                        int[] denied = new int[perms.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        getHost().onRequestPermissionsResult(requestCode, perms, denied);
                    }
                })
                .show();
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
