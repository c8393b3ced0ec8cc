/*
 * Sends permission requests and rationale dialogs through a framework Fragment host on Android M
 * and above. The base class's requestPermissions picks either the dialog or the direct request.
 * Both dialog buttons end at the fragment. Continue requests the permissions through it. The
 * negative button passes a result with every permission denied straight into the fragment's
 * onRequestPermissionsResult, so the host handles a refusal in the same callback as a system
 * answer.
 */
package pub.devrel.easypermissions.helper;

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
class FrameworkFragmentPermissionHelper extends PermissionHelper<Fragment> {

    public FrameworkFragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        getHost().requestPermissions(perms, requestCode);
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {
        new AlertDialog.Builder(getHost().getActivity())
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
                        // One entry per permission, so the array lines up with perms; two
                        // permissions give {DENIED, DENIED}.
                        int[] denied = new int[perms.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        getHost().onRequestPermissionsResult(requestCode, perms, denied);
                    }
                })
                .show();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return getHost().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public Context getContext() {
        return getHost().getActivity();
    }

}
