package pub.devrel.easypermissions.a;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Host for a framework Fragment, used from Android M on. Requests go through the fragment, and
 * the rationale is a framework AlertDialog.
 */
class e extends g<Fragment> {

    public e(Fragment host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        c().requestPermissions(perms, requestCode);
    }

    @Override
    public void a(String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {
        new AlertDialog.Builder(c().getActivity())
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
        return c().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public Context b() {
        return c().getActivity();
    }

}
