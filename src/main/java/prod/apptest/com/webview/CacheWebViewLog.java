/*
 * Writes debug-level log lines under one fixed tag, with an overload that logs only when its flag
 * is true.
 */
package prod.apptest.com.webview;

import android.util.Log;

class CacheWebViewLog {

    private static final String TAG = "CacheWebView";

    public static void i(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg, boolean isLog) {
        if (isLog) {
            i(msg);
        }
    }

}
