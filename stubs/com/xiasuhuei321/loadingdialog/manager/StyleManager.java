/** Small working replacement for xiasuhuei321's loading dialog StyleManager: the shared look of LoadingDialog. */
package com.xiasuhuei321.loadingdialog.manager;

public class StyleManager {
    private int contentSize;
    private boolean intercept;

    /** Kept for the original API; the replacement always shows a plain spinning ProgressBar. */
    public StyleManager Anim(boolean anim) {
        return this;
    }

    /** Kept for the original API; the replacement has no repeating animation. */
    public StyleManager repeatTime(int repeatTime) {
        return this;
    }

    /** Width of the dialog window in px (or a LayoutParams constant); 0 keeps the default. */
    public StyleManager contentSize(int contentSize) {
        this.contentSize = contentSize;
        return this;
    }

    /** true makes the dialog ignore outside touches and the back key. */
    public StyleManager intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    public int getContentSize() {
        return contentSize;
    }

    public boolean isIntercept() {
        return intercept;
    }
}
