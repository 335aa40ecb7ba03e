package prod.apptest.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.X5_Activity;

/**
 * The README's start: the host (Robolectric) has created AppTestApp; this launches X5_Activity,
 * waits for the line it chooses and asks the page through the activity's WebViewClient, as the
 * WebView would. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        X5_Activity activity = Robolectric.buildActivity(X5_Activity.class).setup().get();
        WebView webView = activity.findViewById(R.id.twv_test);
        ShadowWebView web = shadowOf(webView);
        // Waits up to 300 × 100 ms = 30 s for the first load and goes on without failing.
        for (int i = 0; i < 300 && web.getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("merchant_url: " + AppTestApp.merchant_urlValue);
        System.out.println("chosen line:  " + AppTestApp.instance.getAPIURL());
        System.out.println("loaded:       " + web.getLastLoadedUrl());
        if (web.getLastLoadedUrl() != null) {
            WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(webView, web.getLastLoadedUrl());
            // null means the page check rejected the page; whitespace is collapsed to print it on
            // one line.
            System.out.println("page:         " + (page == null ? "not available" : page.getStatusCode() + " "
                    + new String(page.getData().readAllBytes(), "UTF-8").replaceAll("\\s+", " ")));
        }
    }
}
