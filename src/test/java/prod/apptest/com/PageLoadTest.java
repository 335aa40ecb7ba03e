/*
 * Follows a page from the stub server into X5_Activity's WebView. Requests are put through the
 * activity's WebViewClient.shouldInterceptRequest, as the WebView would, and the page-loaded steps
 * are triggered by calling the WebChromeClient's onProgressChanged with 100. Each test calls
 * launch with its own server data; launch restarts the app with the merchant line, OpenInstall and
 * Adjust settings, then waits for the first loaded URL. Tests rewrite files in the served folder
 * between requests, which tells fresh fetches apart from cached answers. AppTestApp.blackLines
 * holds the lines whose page check failed.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.X5_Activity;
import server.StubServer;

/** Jobs 4 and 5: the page check and web cache behind the WebView, and the page-loaded steps. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;
    /**
     * The server's base URL. With no "domains" data the server lists only itself, so this is the
     * one line the app can choose.
     */
    private String line;
    private X5_Activity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * The data is key/value pairs for the server, for example ("page", "maintenance.html") to
     * serve a different page file.
     */
    private void launch(String... data) throws Exception {
        server = TestSupport.startServer(dir.getRoot(), data);
        line = TestSupport.url(server);
        TestSupport.restartApp("merchant_url", line, "com.openinstall.APP_KEY", "oi-key", "ADJUST_APP_TOKEN", "adj-token");
        activity = Robolectric.buildActivity(X5_Activity.class).setup().get();
        webView = activity.findViewById(R.id.twv_test);
        web = shadowOf(webView);
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private WebResourceResponse request(String url) {
        // A null result means the WebClient leaves the request to the WebView itself.
        return web.getWebViewClient().shouldInterceptRequest(webView, url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the response stream to its end, so a response's body can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkedPageReachesTheWebViewWholeAndStaticFilesAreCached() throws Exception {
        launch();
        WebResourceResponse page = request(web.getLastLoadedUrl());
        assertEquals(200, page.getStatusCode());
        assertEquals(TestSupport.PAGE, body(page));

        write("data.json", "{\"v\":1}");
        // "/files/" serves the test folder, because startServer sets "files" to ".".
        assertEquals("{\"v\":1}", body(request(line + "/files/data.json")));
        write("data.json", "{\"v\":2}");
        // The file now holds v2, but the earlier answer is still returned, so static files are
        // served from the web cache.
        assertEquals("answered from the cache", "{\"v\":1}", body(request(line + "/files/data.json")));
        write("index.html", TestSupport.PAGE + "<!-- v2 -->");
        // index.html is changed on disk, and the page request returns the new text.
        assertTrue("pages are fetched fresh", body(request(web.getLastLoadedUrl())).endsWith("v2 -->"));
        assertNull("media is left to the WebView", request(line + "/files/clip.mp4"));
        assertNull("other hosts are left to the WebView", request("http://localhost:1/x.js"));
        assertTrue(AppTestApp.blackLines.isEmpty());
    }

    @Test
    public void aFailingPageBlackListsTheLineAndShowsTheRetryDialog() throws Exception {
        launch("page", "maintenance.html");
        write("maintenance.html", "<html><body>Down for maintenance</body></html>");
        // A page that is answered but does not pass the check is not handed to the WebView, and
        // its line is added to blackLines.
        assertNull(request(web.getLastLoadedUrl()));
        assertEquals(Collections.singleton(line), AppTestApp.blackLines);

        // Cleared so that the next assertion proves the 404 alone adds the line again.
        AppTestApp.blackLines.clear();
        new File(dir.getRoot(), "maintenance.html").delete();
        assertNull("a 404 fails too", request(web.getLastLoadedUrl()));
        assertEquals(Collections.singleton(line), AppTestApp.blackLines);

        // With the page check failed, reaching 100% progress opens the retry dialog and leaves the
        // splash visible.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void pageLoadedClosesTheSplashAndSendsTheInitEvents() throws Exception {
        launch();
        // Full progress counts as page loaded.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fastest line found", ShadowToast.getTextOfLatestToast());
        // The adjust-init event is sent to the page as a javascript: URL that carries a gps_adid
        // value.
        assertTrue(web.getLastLoadedUrl().contains("adjust-init") && web.getLastLoadedUrl().contains("gps_adid"));

        // Ten seconds of looper time later, the splash is hidden and the openinstall-init event
        // has been sent with an empty detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertTrue(web.getLastLoadedUrl().contains("'openinstall-init',{detail:{}}"));
    }

    @Test
    public void offlineShowsTheSplashAndTheRetryDialog() throws Exception {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline when the page finishes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        web.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void linksLoadOnceOtherSchemesAndPopupWindowsOpenOutside() throws Exception {
        launch();
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        // A link on the same line returns true and is loaded by the app itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, get(line + "/m/next.html")));
        assertEquals(line + "/m/next.html", web.getLastLoadedUrl());
        // A non-web scheme is handed to another app as the data of an activity intent.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, get("tel:123")));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow expects a Message whose obj is a WebViewTransport, into which the new
        // WebView is placed.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The arguments are isDialog false and isUserGesture true.
        assertTrue(web.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // A link opened in the popup goes out to a browser as a VIEW intent with
        // CATEGORY_BROWSABLE.
        assertTrue(client.shouldOverrideUrlLoading(popup, get("https://example.org/promo")));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/promo", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(popup == webView);
    }

    /**
     * A minimal main-frame GET request with a user gesture and no headers, as the request form of
     * shouldOverrideUrlLoading needs.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
