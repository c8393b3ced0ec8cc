/*
 * Retained at run time so EasyPermissions can find marked methods by reflection after a request is
 * fully granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method without parameters to be run once every permission of the request with this
 * request code has been granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    /**
     * Must equal the requestCode passed back with the result, or the method is skipped.
     */
    int value();

}
