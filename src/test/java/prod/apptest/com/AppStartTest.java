/*
 * Robolectric tests of app start-up: restarting the app through TestSupport with overridden
 * settings, then checking the static values the app exposes, the user agent, the persisted device
 * UUID and the URL that X5_Activity loads. A second test checks what happens to the cached domain
 * route and last URL across restarts. With the same version they survive a restart, and with a
 * different version they are cleared. A StubServer serves the chosen line and is stopped after
 * each test.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.modal.Domain;
import server.StubServer;

/** Job 1: the app's start, as the host creates AppTestApp and launches X5_Activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Null in tests that start no server, which is why stopServer checks it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startReadsTheManifestAndLoadsTheChosenLine() throws Exception {
        server = TestSupport.startServer(dir.getRoot());
        AppTestApp app = TestSupport.restartApp("merchant_url", TestSupport.url(server), "affiliateCode", " AFF1 ");

        assertEquals("abc", AppTestApp.merchantValue);
        assertEquals("1.0.0", AppTestApp.VERSION);
        // The affiliate code passed in as " AFF1 " comes back trimmed and lower-cased.
        assertEquals("aff1", AppTestApp.AFFILIATE_CODE);
        assertFalse(AppTestApp.IS_SINGLE_LINE);
        String uuid = app.getUUID();
        assertTrue(RetrofitClient.getUserAgent().endsWith("AppShellVer:1.0.0 UUID/" + uuid));
        TestSupport.restartApp();
        assertEquals("the device UUID is kept", uuid, app.getUUID());

        X5_Activity activity = Robolectric.buildActivity(X5_Activity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.twv_test));
        // The load does not happen during setup, so the test polls until a URL appears.
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals(TestSupport.url(server) + "/m/index.html?affiliateCode=aff1", web.getLastLoadedUrl());
        assertEquals(TestSupport.url(server), app.getLastUrl());
    }

    @Test
    public void aNewVersionClearsTheCachedRouteAndLastUrl() throws Exception {
        AppTestApp app = TestSupport.restartApp();
        Domain domain = new Domain();
        domain.setDomainName("http://localhost:8001");
        app.setDomainRoute(Collections.singletonList(domain));
        app.setLastUrl("http://localhost:8001", true);

        TestSupport.restartApp();
        assertEquals("same version keeps the cache", 1, app.getDomainRoute().size());

        // Only the version is overridden, so this restart sees a version different from the one
        // the cached route and last URL were stored under.
        TestSupport.restartApp("version", "1.0.1");
        assertTrue(app.getDomainRoute().isEmpty());
        assertEquals("", app.getLastUrl());
        assertEquals(-1L, app.getAccessLastUrl());
    }
}
