/** Small working replacement for xiasuhuei321's LoadingDialog: a Dialog with a ProgressBar and a text line. */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiasuhuei321.loadingdialog.manager.StyleManager;

public class LoadingDialog {
    private static StyleManager sStyle = new StyleManager();

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer = this::close;
    private String loadingText = "";
    private String successText = "";
    private int showTimeSeconds = 1;

    public static void initStyle(StyleManager style) {
        sStyle = style;
    }

    public LoadingDialog(Context context) {
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(progressBar);
        content.addView(textView);

        dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setCancelable(!sStyle.isIntercept());
        if (sStyle.getContentSize() != 0 && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(sStyle.getContentSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public LoadingDialog setLoadingText(String text) {
        loadingText = text;
        textView.setText(text);
        return this;
    }

    /** Kept for the original API; there is only one look. */
    public LoadingDialog setLoadStyle(int style) {
        return this;
    }

    /** Seconds the success text stays before loadSuccess() closes the dialog. */
    public LoadingDialog setShowTime(int seconds) {
        showTimeSeconds = seconds;
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    /** Shows the dialog in its loading state, cancelling a pending close from loadSuccess(). */
    public void show() {
        handler.removeCallbacks(closer);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        textView.setText(loadingText);
        dialog.show();
    }

    public void close() {
        handler.removeCallbacks(closer);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Shows the success text, then closes after the show time. */
    public void loadSuccess() {
        progressBar.setVisibility(ProgressBar.GONE);
        textView.setText(successText);
        dialog.show();
        handler.removeCallbacks(closer);
        handler.postDelayed(closer, showTimeSeconds * 1000L);
    }
}
