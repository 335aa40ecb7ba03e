package prod.apptest.com.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class NotchScreenCheck {

    /**
     * True when the window reports a display cutout (notch), which needs a safe-area offset.
     */
    public static boolean hasSafeAreaOffset(Activity activity) {
        // Display cutouts are reported only from API 28 on; earlier versions always give false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // Root insets are null before the decor view is attached, so an early call gives false.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
