/*
 * Shows the rationale as a support DialogFragment in the manager chosen by the subclass. Requests
 * made after the host's state is saved skip the rationale, and a repeat while one dialog is
 * showing is ignored. The dialog keeps its arguments in a Bundle, so it can be rebuilt after a
 * configuration change. Its buttons then act on the parent fragment, if there is one, or on the
 * activity: OK requests the permissions, and Cancel reports them all denied.
 */
package pub.devrel.easypermissions.helper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;

/**
 * Host that has a support fragment manager. The rationale is shown as a dialog fragment in that
 * manager, so it survives configuration changes.
 */
public abstract class BaseSupportPermissionsHelper<T> extends PermissionHelper<T> {

    /**
     * Tag for finding a dialog that is already showing, so a second one is not stacked on top.
     */
    private static final String TAG = "RationaleDialog";

    public BaseSupportPermissionsHelper(T host) {
        super(host);
    }

    /**
     * Returns the fragment manager the rationale dialog is shown in.
     */
    public abstract FragmentManager getSupportFragmentManager();

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        FragmentManager manager = getSupportFragmentManager();
        // A fragment transaction committed after the state is saved throws IllegalStateException,
        // so the system prompt is shown directly instead.
        if (manager.isStateSaved()) {
            // A fragment cannot be added now; ask without the rationale
            directRequestPermissions(requestCode, perms);
            return;
        }
        if (manager.findFragmentByTag(TAG) != null) {
            return;
        }
        RationaleDialog.newInstance(rationale, positiveButton, negativeButton, requestCode, perms).show(manager, TAG);
    }

    /**
     * Shows the rationale. The positive button requests the permissions from the dialog's host;
     * the negative button reports them denied to it.
     */
    public static class RationaleDialog extends DialogFragment {

        private static final String RATIONALE = "rationale";
        private static final String POSITIVE = "positive";
        private static final String NEGATIVE = "negative";
        private static final String REQUEST_CODE = "requestCode";
        private static final String PERMS = "perms";

        /**
         * Everything the dialog needs goes into its arguments, which the fragment manager keeps
         * when it recreates the dialog. setCancelable(false) makes a button press the only way
         * out.
         */
        static RationaleDialog newInstance(String rationale, int positiveButton, int negativeButton, int requestCode, String[] perms) {
            Bundle args = new Bundle();
            args.putString(RATIONALE, rationale);
            args.putInt(POSITIVE, positiveButton);
            args.putInt(NEGATIVE, negativeButton);
            args.putInt(REQUEST_CODE, requestCode);
            args.putStringArray(PERMS, perms);
            RationaleDialog dialog = new RationaleDialog();
            dialog.setArguments(args);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final int requestCode = args.getInt(REQUEST_CODE);
            final String[] perms = args.getStringArray(PERMS);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getString(RATIONALE))
                    .setPositiveButton(args.getInt(POSITIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request goes to whatever hosts the dialog, so the result comes
                            // back to the fragment or activity that asked.
                            Fragment parent = getParentFragment();
                            if (parent != null) {
                                PermissionHelper.newInstance(parent).directRequestPermissions(requestCode, perms);
                            } else {
                                PermissionHelper.newInstance(getActivity()).directRequestPermissions(requestCode, perms);
                            }
                        }
                    })
                    .setNegativeButton(args.getInt(NEGATIVE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One PERMISSION_DENIED per permission keeps the lengths equal, as
                            // EasyPermissions.onRequestPermissionsResult requires.
                            int[] denied = new int[perms.length];
                            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                            Fragment parent = getParentFragment();
                            FragmentActivity activity = getActivity();
                            // An activity that does not implement
                            // OnRequestPermissionsResultCallback receives no result at all.
                            if (parent != null) {
                                parent.onRequestPermissionsResult(requestCode, perms, denied);
                            } else if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                                ((ActivityCompat.OnRequestPermissionsResultCallback) activity)
                                        .onRequestPermissionsResult(requestCode, perms, denied);
                            }
                        }
                    })
                    .create();
        }

    }

}
