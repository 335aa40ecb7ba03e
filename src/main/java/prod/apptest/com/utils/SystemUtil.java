/*
 * Returns the device's model and brand as the platform's Build fields give them.
 */
package prod.apptest.com.utils;

import android.os.Build;

public class SystemUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
