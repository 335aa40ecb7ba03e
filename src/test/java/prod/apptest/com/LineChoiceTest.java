/*
 * Robolectric tests of how X5_Activity picks a line (a base URL) and then loads its index page.
 * The line comes from the merchant URLs, the backup domain, the cached last URL and the black
 * list. Each test starts StubServers whose "domains" data is the route list they answer with,
 * restarts the app with overridden settings, launches the activity and reads the loaded URL from
 * the WebView shadow. When no line works, a retry dialog appears, and choosing retry picks a line
 * again.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.X5_Activity;
import server.StubServer;

/** Jobs 2 and 3: X5_Activity chooses a line and loads it. */
@RunWith(RobolectricTestRunner.class)
public class LineChoiceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * All servers started by a test, kept so they can be stopped afterwards however the test ends.
     */
    private final List<StubServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (StubServer server : servers) {
            server.stop();
        }
    }

    private String server(String... data) throws Exception {
        // Each server gets a fresh folder and is recorded for stopping.
        StubServer server = TestSupport.startServer(dir.newFolder(), data);
        servers.add(server);
        return TestSupport.url(server);
    }

    /** A line nothing answers on. */
    private String deadLine() throws Exception {
        StubServer server = TestSupport.startServer(dir.newFolder());
        // Stopped at once, so its URL names a port with nothing listening.
        server.stop();
        return TestSupport.url(server);
    }

    private static ShadowWebView launch() {
        X5_Activity activity = Robolectric.buildActivity(X5_Activity.class).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.twv_test));
    }

    private static String loadedLine(ShadowWebView web) throws InterruptedException {
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
        return web.getLastLoadedUrl().replace("/m/index.html?affiliateCode=aff", "");
    }

    @Test
    public void takesALineThatStillListsItselfAndIsNotBlackListed() throws Exception {
        String listed = server();
        // This server lists the other server's URL instead of its own.
        String unlisted = server("domains", listed);
        String blackListed = server();
        // The list of three lines has a space after one comma and an empty entry between two
        // commas.
        AppTestApp app = TestSupport.restartApp("merchant_url", unlisted + ", " + blackListed + ",," + listed);
        // The black list entry is the full index URL of that line.
        app.addBlackLine(blackListed + "/m/index.html");

        assertEquals(listed, loadedLine(launch()));
        assertEquals("the route the server returns is kept", listed, app.getDomainRoute().get(0).getDomainName());
        assertEquals(listed, app.getLastUrl());
    }

    @Test
    public void fallsBackToTheBackupDomainsRoute() throws Exception {
        String line = server();
        String backup = server("domains", line);
        // The only merchant line is dead, so the line can come only from the route the backup
        // server returns.
        TestSupport.restartApp("merchant_url", deadLine(), "backupDomain", backup);

        assertEquals(line, loadedLine(launch()));
    }

    @Test
    public void reusesTheLastUrlOnlyWithin24Hours() throws Exception {
        String last = server();
        String other = server();
        AppTestApp app = TestSupport.restartApp("merchant_url", other);
        app.setLastUrl(last, true);
        ShadowWebView web = launch();
        assertEquals("loaded at once", last, loadedLine(web));
        // The last URL is loaded before it is checked, and this wait lets the check finish and set
        // the API URL.
        TestSupport.waitUntil(() -> last.equals(app.getAPIURL()));
        assertEquals("the checked line is not loaded twice", last, loadedLine(web));

        app.setDomainRoute(Collections.emptyList());
        app.setLastUrl(last, true);
        app.getSharedPreferences(app.getString(R.string.app_preference), Context.MODE_PRIVATE).edit()
                .putLong("access_abc_lastUrl", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertEquals("expired", other, loadedLine(launch()));
    }

    @Test
    public void noWorkingLineShowsTheRetryDialogAndRetryChoosesAgain() throws Exception {
        File folder = dir.newFolder();
        StubServer stopped = TestSupport.startServer(folder);
        stopped.stop();
        String line = TestSupport.url(stopped);
        TestSupport.restartApp("merchant_url", line, "backupDomain", deadLine());
        ShadowWebView web = launch();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(null, web.getLastLoadedUrl());

        // Starts a server again on the same port and folder with its own URL as the route, so the
        // formerly dead line now answers.
        servers.add(new StubServer(stopped.getPort(), properties(line), folder).start());
        ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the retry 500 ms of main-looper time before polling for the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(line, loadedLine(web));
    }

    private static Properties properties(String line) {
        Properties properties = new Properties();
        properties.setProperty("domains", line);
        return properties;
    }

    @Test
    public void aLineChoiceThatFailsShowsTheRetryDialog() throws Exception {
        TestSupport.restartApp();
        // Clearing the merchant URL after the restart makes the line choice fail.
        AppTestApp.merchant_urlValue = null;
        launch();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void singleLineLoadsMerchantUrlAsItIs() throws Exception {
        String merchantUrl = deadLine() + "/app/home";
        // isSingleLine is set to 1, so the merchant URL is loaded as given even though nothing
        // answers there.
        TestSupport.restartApp("isSingleLine", 1, "merchant_url", merchantUrl);

        ShadowWebView web = launch();
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
        assertEquals(merchantUrl + "?affiliateCode=aff", web.getLastLoadedUrl());
    }
}
