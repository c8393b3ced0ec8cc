package pub.devrel.easypermissions.a;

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
class a_2 extends g<Activity> {

    public a_2(Activity host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(c(), perms, requestCode);
    }

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {
        new AlertDialog.Builder(c())
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a(requestCode, perms);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] denied = new int[perms.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        c().onRequestPermissionsResult(requestCode, perms, denied);
                    }
                })
                .show();
    }

    @Override
    public boolean a(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(c(), perm);
    }

    @Override
    public Context b() {
        return c();
    }

}
