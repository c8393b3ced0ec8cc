/*
 * Sends permission requests and rationale checks for a support Fragment host to the fragment
 * itself. BaseSupportPermissionsHelper does the rationale display using the FragmentManager
 * returned here. The fragment's child manager is returned, so the dialog belongs to the fragment
 * rather than to its activity.
 */
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Host for a support Fragment. Requests go through the fragment, and the rationale dialog is a
 * child fragment of it.
 */
class SupportFragmentPermissionHelper extends BaseSupportPermissionsHelper<Fragment> {

    public SupportFragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return getHost().getChildFragmentManager();
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        getHost().requestPermissions(perms, requestCode);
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
