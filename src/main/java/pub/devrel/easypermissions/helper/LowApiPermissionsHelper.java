/*
 * Serves every host type below Android M. The rationale check always answers false, so the base
 * class's requestPermissions always goes straight to directRequestPermissions, and
 * showRequestPermissionRationale forwards there as well. Both the request and getContext choose
 * their path by the host's runtime type. getContext also accepts a framework Fragment, but a
 * request for one throws.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * Host of any type below Android M, where permissions are granted at install time. No rationale
 * is ever due, and a request only reports the install-time grants back to the host.
 */
class LowApiPermissionsHelper extends PermissionHelper<Object> {

    public LowApiPermissionsHelper(Object host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perms) {
        Object host = getHost();
        if (host instanceof Activity) {
            // Below M, ActivityCompat posts the current grants to the activity's result callback
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        } else if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            // A framework Fragment has no permission callback before M
            throw new IllegalStateException("Cannot request permissions for " + host + " below Android M");
        }
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // The rationale text and button ids are ignored and no dialog is shown.
        directRequestPermissions(requestCode, perms);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        // Because this is always false, the base class never takes the rationale path for these
        // hosts.
        return false;
    }

    @Override
    public Context getContext() {
        Object host = getHost();
        if (host instanceof Activity) {
            return (Activity) host;
        } else if (host instanceof Fragment) {
            return ((Fragment) host).getActivity();
        } else if (host instanceof android.app.Fragment) {
            return ((android.app.Fragment) host).getActivity();
        }
        // A null host also ends here, since instanceof is false for null.
        throw new IllegalStateException("Unknown host " + host);
    }

}
