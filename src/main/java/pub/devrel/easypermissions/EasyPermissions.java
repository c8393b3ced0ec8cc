/*
 * Static entry points for runtime permissions. requestPermissions either answers at once with a
 * result in which everything is granted, or hands the request to a PermissionHelper. The host
 * passes the real result to onRequestPermissionsResult, which runs the AfterPermissionGranted
 * methods that match the request code on each receiver, but only when every permission was
 * granted. The helpers report a denial through the same result path, so a refusal never runs those
 * methods.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import pub.devrel.easypermissions.helper.PermissionHelper;

/**
 * Checks and requests runtime permissions, and runs the methods marked with
 * AfterPermissionGranted once a request is fully granted.
 */
public class EasyPermissions {

    private EasyPermissions() {
    }

    /**
     * Whether every one of perms is granted. Below Android M permissions are granted at install.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests perms for host, first showing rationale in a dialog when the system says one is
     * due. If everything is already granted, the methods of host marked with requestCode run at
     * once.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        // Builds a result in which every permission is granted, so the marked methods run
        // synchronously through the same path as a real result.
        if (hasPermissions(host, perms)) {
            int[] grantResults = new int[perms.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(requestCode, perms, grantResults, host);
            return;
        }
        PermissionHelper.newInstance(host).requestPermissions(rationale, android.R.string.ok, android.R.string.cancel, requestCode, perms);
    }

    /**
     * Passes on the result of a permission request. When every permission was granted, each
     * receiver's methods marked AfterPermissionGranted(requestCode) are run, private ones and
     * ones declared in superclasses included.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults, Object... receivers) {
        // Arrays of mismatched length are ignored as well.
        if (perms.length == 0 || grantResults.length != perms.length) {
            // An interrupted request comes back empty
            return;
        }
        // A single denial means nothing runs; partial grants are never acted on.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        for (Object receiver : receivers) {
            runAnnotatedMethods(receiver, requestCode);
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // An overridden method is run once, through its most derived declaration
        Set<String> ran = new HashSet<>();
        Class<?> clazz = receiver.getClass();
        // Walks from the runtime class upwards and stops at the first class whose name starts with
        // android. or java., so framework classes are not scanned.
        while (clazz != null && !isFrameworkClass(clazz)) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation == null || annotation.value() != requestCode) {
                    continue;
                }
                // Parameters are only checked on methods whose code matches, and a bad one throws
                // instead of being skipped.
                if (method.getParameterTypes().length > 0) {
                    throw new IllegalStateException("Method " + method.getName()
                            + " marked with AfterPermissionGranted must take no arguments");
                }
                boolean isPrivate = Modifier.isPrivate(method.getModifiers());
                // Subclass methods are seen first, so a public or protected override runs and its
                // superclass version is skipped. Private methods are exempt from this, so each
                // private method runs.
                if (!isPrivate && !ran.add(method.getName())) {
                    continue;
                }
                try {
                    // Needed for private and package-level methods, and for classes outside this
                    // package.
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot run " + method.getName(), e);
                } catch (InvocationTargetException e) {
                    // The method's own exception is rethrown as the cause rather than the
                    // reflection wrapper.
                    throw new RuntimeException("Method " + method.getName() + " failed", e.getCause());
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> clazz) {
        String name = clazz.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

}
