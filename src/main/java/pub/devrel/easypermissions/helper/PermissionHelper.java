/*
 * Chooses and wraps the host that permission calls go through. The three newInstance overloads
 * choose a subclass by API level and then by host type. requestPermissions is the shared entry
 * point. It asks shouldShowRationale, which loops over the subclass's check for a single
 * permission, and then calls either the subclass's rationale display or its direct request with
 * the same request code and permissions. The subclasses supply the four abstract operations and
 * reach the wrapped object through getHost.
 */
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Wraps the host of type T that permission requests and rationale checks are made through.
 */
public abstract class PermissionHelper<T> {

    /**
     * Set once in the constructor and never reassigned here; nothing rejects null.
     */
    private T host;

    /**
     * The API level is tested before the host type, so an AppCompatActivity below M still gets
     * LowApiPermissionsHelper.
     */
    public static PermissionHelper newInstance(Activity activity) {
        // Runtime permissions start at Android M (API 23). Below that, every host type is wrapped
        // in LowApiPermissionsHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper(activity);
        } else if (activity instanceof AppCompatActivity) {
            return new AppCompatActivityPermissionHelper((AppCompatActivity) activity);
        } else {
            return new ActivityPermissionHelper(activity);
        }
    }

    /**
     * The overload is picked at compile time from the argument's static type: the support Fragment
     * comes here, and the framework Fragment goes to the next method.
     */
    public static PermissionHelper newInstance(android.support.v4.app.Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper(fragment);
        } else {
            return new SupportFragmentPermissionHelper(fragment);
        }
    }

    /**
     * Fragment here is the framework android.app.Fragment, matching the import.
     */
    public static PermissionHelper newInstance(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionsHelper(fragment);
        } else {
            return new FrameworkFragmentPermissionHelper(fragment);
        }
    }

    public PermissionHelper(T host) {
        this.host = host;
    }

    /**
     * Checks whether a rationale should be shown for at least one of the permissions.
     */
    public boolean shouldShowRationale(String... perms) {
        // Stops at the first permission that needs a rationale. An empty perms array returns
        // false.
        boolean shouldShow = false;
        // For perms {A, B} where only B needs a rationale, A returns false, B returns true, and
        // the loop stops there.
        for (String perm : perms) {
            if (shouldShowRequestPermissionRationale(perm)) {
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }

    /**
     * Shows the rationale when needed, otherwise requests the permissions directly.
     */
    public void requestPermissions(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // The rationale is shown if any one permission needs it. Otherwise all permissions are
        // requested straight away.
        if (shouldShowRationale(perms)) {
            // Every permission is passed on, including those that need no rationale.
            showRequestPermissionRationale(rationale, positiveButton, negativeButton, requestCode, perms);
        } else {
            directRequestPermissions(requestCode, perms);
        }
    }

    public T getHost() {
        return host;
    }

    /**
     * Requests the permissions without showing a rationale.
     */
    public abstract void directRequestPermissions(int requestCode, String... perms);

    /**
     * Shows the rationale for the permissions.
     */
    public abstract void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms);

    /**
     * Checks whether a rationale should be shown for a single permission.
     */
    public abstract boolean shouldShowRequestPermissionRationale(String perm);

    /**
     * Returns the host's context.
     */
    public abstract Context getContext();

}
