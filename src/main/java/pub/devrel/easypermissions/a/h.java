package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Host for a support Fragment. Requests go through the fragment, and the rationale dialog is a
 * child fragment of it.
 */
class h extends d<Fragment> {

    public h(Fragment host) {
        super(host);
    }

    @Override
    public FragmentManager a() {
        return c().getChildFragmentManager();
    }

    @Override
    public void a(int requestCode, String... perms) {
        c().requestPermissions(perms, requestCode);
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
