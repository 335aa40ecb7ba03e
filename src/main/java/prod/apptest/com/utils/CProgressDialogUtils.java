package prod.apptest.com.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One indeterminate ProgressDialog per activity, shown and dismissed by activity. Calls on a
 * finishing or destroyed activity do nothing, so they never touch a dead window.
 */
public class CProgressDialogUtils {
    /**
     * At most one dialog per activity; cancelProgressDialog removes the entry.
     */
    private static final Map<Activity, ProgressDialog> DIALOGS = new WeakHashMap<>();

    public static void showProgressDialog(Activity activity) {
        // No dialog is shown on an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ProgressDialog dialog = DIALOGS.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            DIALOGS.put(activity, dialog);
        }
        // Repeated shows keep the one dialog on screen without stacking.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void cancelProgressDialog(Activity activity) {
        // Removed even when not showing, so the next show builds a fresh dialog.
        ProgressDialog dialog = DIALOGS.remove(activity);
        // Dismissing after the activity is destroyed would touch a window that is gone.
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
