package prod.apptest.com.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * With SOFT_INPUT_ADJUST_RESIZE a fullscreen window does not shrink for the keyboard: this sizes
 * the content view to the visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    private int usableHeightPrevious;

    /**
     * Call after setContentView: the content frame must already have a child, otherwise
     * getChildAt(0) is null.
     */
    public static void assistActivity(Activity activity) {
        // The instance is kept alive only by the listener it registers.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChildOfContent);
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        // Example: with the keyboard up, a visible frame from top 0 to bottom 1200 gives a height
        // of 1200.
        int usableHeight = visible.bottom - visible.top;
        // Only a changed, positive height resizes, so the layout pass that requestLayout triggers
        // does not loop.
        if (usableHeight != usableHeightPrevious && usableHeight > 0) {
            childOfContent.getLayoutParams().height = usableHeight;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
