package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * Host of any type below Android M, where permissions are granted at install time. No rationale
 * is ever due, and a request only reports the install-time grants back to the host.
 */
class f extends g<Object> {

    public f(Object host) {
        super(host);
    }

    @Override
    public void a(int requestCode, String... perms) {
        Object host = c();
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
    public void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        a(requestCode, perms);
    }

    @Override
    public boolean a(String perm) {
        return false;
    }

    @Override
    public Context b() {
        Object host = c();
        if (host instanceof Activity) {
            return (Activity) host;
        } else if (host instanceof Fragment) {
            return ((Fragment) host).getActivity();
        } else if (host instanceof android.app.Fragment) {
            return ((android.app.Fragment) host).getActivity();
        }
        throw new IllegalStateException("Unknown host " + host);
    }

}
