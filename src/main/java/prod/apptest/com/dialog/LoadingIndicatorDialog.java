/*
 * All setup happens in the constructor, so a new instance can be shown at once.
 */
package prod.apptest.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A borderless, non-cancelable dialog showing only a spinning ProgressBar; use show() and cancel().
 */
public class LoadingIndicatorDialog extends Dialog {

    public LoadingIndicatorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Neither back nor an outside tap can close it; only cancel() or dismiss() called from
        // code can.
        setCancelable(false);
        if (getWindow() != null) {
            // Clears the default dialog frame around the spinner.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
