package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Wraps the host of type T that permission requests and rationale checks are made through.
 */
public abstract class g<T> {

    private T a;

    public static g a(Activity activity) {
        // Runtime permissions start at Android M (API 23). Below that, every host type is wrapped
        // in f.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new f(activity);
        } else if (activity instanceof AppCompatActivity) {
            return new b((AppCompatActivity) activity);
        } else {
            return new a_2(activity);
        }
    }

    public static g a(android.support.v4.app.Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new f(fragment);
        } else {
            return new h(fragment);
        }
    }

    public static g a(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new f(fragment);
        } else {
            return new e(fragment);
        }
    }

    public g(T host) {
        this.a = host;
    }

    /**
     * Checks whether a rationale should be shown for at least one of the permissions.
     */
    public boolean a(String... perms) {
        // Stops at the first permission that needs a rationale. An empty perms array returns
        // false.
        boolean shouldShow = false;
        for (String perm : perms) {
            if (a(perm)) {
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }

    /**
     * Shows the rationale when needed, otherwise requests the permissions directly.
     */
    public void b(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // The rationale is shown if any one permission needs it. Otherwise all permissions are
        // requested straight away.
        if (a(perms)) {
            a(rationale, positiveButton, negativeButton, requestCode, perms);
        } else {
            a(requestCode, perms);
        }
    }

    public T c() {
        return a;
    }

    /**
     * Requests the permissions without showing a rationale.
     */
    public abstract void a(int requestCode, String... perms);

    /**
     * Shows the rationale for the permissions.
     */
    public abstract void a(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms);

    /**
     * Checks whether a rationale should be shown for a single permission.
     */
    public abstract boolean a(String perm);

    /**
     * Returns the host's context.
     */
    public abstract Context b();

}
