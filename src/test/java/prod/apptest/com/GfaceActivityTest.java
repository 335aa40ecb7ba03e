/*
 * Robolectric tests of GfaceActivity, the web screen with a URL bar. start builds the activity
 * with or without the "url" extra and keeps its WebView and the WebView's shadow. The tests check
 * which URL is loaded, which of the URL bar and the root button is visible, and how typed
 * addresses become HTTPS URLs. They also cover pull-to-refresh and the back key, which goes back
 * in history or else asks to exit.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import elraro.dev.gfacelib.GfaceActivity;
import elraro.dev.gfacelib.JsBridge;
import elraro.dev.gfacelib.R;

/** Job 15: GfaceActivity, the URL-bar web screen. */
@RunWith(RobolectricTestRunner.class)
public class GfaceActivityTest {
    private GfaceActivity activity;
    private WebView webView;
    private ShadowWebView web;

    private void start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GfaceActivity.class);
        // A null url launches without the extra, the case that shows the URL bar.
        activity = Robolectric.buildActivity(GfaceActivity.class, url == null ? intent : intent.putExtra("url", url))
                .setup().get();
        webView = activity.findViewById(R.id.gfacelib_webview);
        web = shadowOf(webView);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void startedWithUrlLoadsItAndTheRootButtonReloadsIt() {
        start("https://example.org/start");
        assertEquals("https://example.org/start", web.getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.gfacelib_url_layout).getVisibility());
        View fab = view(R.id.gfacelib_go_root_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(web.getJavascriptInterface("JsBridge") instanceof JsBridge);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" gface/1.0.0"));

        // Loads another page first, so the button must return to the start URL rather than reload
        // the current page.
        webView.loadUrl("https://example.org/elsewhere");
        fab.performClick();
        assertEquals("https://example.org/start", web.getLastLoadedUrl());
    }

    @Test
    public void withoutUrlTheUrlBarLoadsTypedAddressesOverHttps() {
        start(null);
        assertNull(web.getLastLoadedUrl());
        // With no URL, the activity loads inline data prompting for a URL instead of loading a
        // URL.
        assertTrue(web.getLastLoadData().data.contains("copy url and paste here"));
        assertEquals(View.VISIBLE, view(R.id.gfacelib_url_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.gfacelib_go_root_fab).getVisibility());

        EditText input = (EditText) view(R.id.gfacelib_url_input);
        input.setText("example.org");
        view(R.id.gfacelib_go_button).performClick();
        assertEquals("https://example.org", web.getLastLoadedUrl());

        input.setText("http://example.org/a?b=1");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // An http address is rewritten to https, keeping its path and query.
        assertEquals("https://example.org/a?b=1", web.getLastLoadedUrl());
    }

    /**
     * Sends one touch event at x = 50 and the given y; the down and event times are the same
     * because only positions matter here.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeRefreshReloadsAndBackGoesBackOrAsksToExit() throws Exception {
        start("https://example.org/start");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.gfacelib_swipe_refresh_layout);
        // A down, a small move, then a long pull to y = 400 and a release, which together trigger
        // the refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 60);
        touch(swipe, MotionEvent.ACTION_MOVE, 400);
        touch(swipe, MotionEvent.ACTION_UP, 400);
        // Robolectric draws no frame to end the spinner's animation
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Assumes the layout has two children, the WebView and the spinner, so 1 minus the
        // WebView's index picks the spinner.
        animationEnd.invoke(swipe.getChildAt(1 - swipe.indexOfChild(webView)));
        assertEquals(1, web.getReloadInvocations());
        assertTrue(swipe.isRefreshing());
        // Reporting the page as finished through the WebViewClient is what stops the refresh
        // indicator.
        web.getWebViewClient().onPageFinished(webView, "https://example.org/start");
        assertFalse(swipe.isRefreshing());

        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit App", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work posted by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
