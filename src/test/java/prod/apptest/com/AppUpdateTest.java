/*
 * Robolectric tests of the update check in BaseVasSonicWebActivity, driven through
 * OpenWebActivity. Each test starts StubServers whose key-value data forms the latest-version
 * answer, points the app's update URL at one, launches the activity and watches the dialogs
 * Robolectric records. One test follows the update dialog from its title through the APK download
 * to the install intent. Another shows that a same version or a failed fetch shows nothing, and
 * the last runs compareVersions over a table of version pairs.
 */
package prod.apptest.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import prod.apptest.com.activity.BaseVasSonicWebActivity;
import prod.apptest.com.activity.OpenWebActivity;
import prod.apptest.com.net.Updateinfo;
import server.StubServer;

/** Job 16: the update check of BaseVasSonicWebActivity and its update dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Every server a test starts, kept so that stopServers can stop all of them even when the test
     * fails midway.
     */
    private final List<StubServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(StubServer::stop);
    }

    /**
     * Starts a server over the shared temporary folder with the given key-value pairs and returns
     * its base URL, so every server in a test serves the same files.
     */
    private String server(String... data) throws Exception {
        StubServer server = TestSupport.startServer(dir.getRoot(), data);
        servers.add(server);
        return TestSupport.url(server);
    }

    private static OpenWebActivity launch(String updateServer) {
        // The update URL is set before the activity is built so that the check started during
        // launch asks this server.
        AppTestApp.Companion.setGetupdata(updateServer + "/api/app/latest?os=android");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenWebActivity.class)
                .putExtra("Url", updateServer + "/m/index.html");
        return Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
    }

    private static Updateinfo updateInfo(OpenWebActivity activity) {
        try {
            // updateInfo is a private field of the base class, read by reflection to see whether
            // the fetch produced a result.
            Field field = BaseVasSonicWebActivity.class.getDeclaredField("updateInfo");
            field.setAccessible(true);
            return (Updateinfo) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean updateShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog || d instanceof ProgressDialog);
    }

    @Test
    public void newerVersionShowsTheUpdateDialogThatDownloadsAndInstallsTheApk() throws Exception {
        TestSupport.forgetFileProviderRoots();
        byte[] apk = {'P', 'K', 3, 4, 42};
        Files.write(new File(dir.getRoot(), "app.apk").toPath(), apk);
        // A second server with no data, used only to serve the APK file from the temporary folder.
        String files = server();
        OpenWebActivity activity = launch(server("update.version", "2.0.0",
                "update.url", files + "/files/app.apk", "update.description", "Fixes"));

        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("new version 2.0.0", title.getText().toString());
        assertFalse("constraint: no cancel", shadowOf(dialog).isCancelable());
        // The negative button exists but is not visible, so the only way out of the dialog is to
        // update.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://prod.app_luckycaf3.com.fileProvider/downloads/app.apk", install.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(
                new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").toPath()));
    }

    @Test
    public void sameVersionOrAFailedFetchShowsNoDialog() throws Exception {
        OpenWebActivity activity = launch(server("update.version", "1.0.0"));
        TestSupport.waitUntil(() -> updateInfo(activity) != null);
        assertEquals("1.0.0", updateInfo(activity).getVersion());
        assertFalse(updateShown());

        OpenWebActivity failed = launch(server());
        // A failed fetch leaves nothing to wait for, so the test idles the main looper for about
        // one second (50 rounds of 20 ms) before asserting.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(updateInfo(failed));
        assertFalse(updateShown());
    }

    @Test
    public void compareVersionsTellsWhetherTheFirstIsNewer() {
        String newer = " 1.0.1>1.0.0 1.0.1>1.0 1.1>1.0.5 1.5>1 ";
        // Each pair is a candidate and a base separated by '>'. The last pair, ">1.0", has an
        // empty candidate.
        String notNewer = "1.0.0>1.0.0 1.2.0>1.10.0 1.0.0>1.0 1.1.0>1.1 0.9.9>1.0 1.0>1.0.1 1.0>1.0.0 1>1.0 >1.0";
        // The newer list ends with a space, so joining gives "... 1.5>1 1.0.0>1.0.0 ...". The
        // surrounding spaces mark pair boundaries, and trim drops the outer ones before the split.
        for (String pair : (newer + notNewer).trim().split(" ")) {
            String[] v = pair.split(">", -1);
            // The expected value is true only when the pair, padded with spaces, occurs in the
            // newer list. For example, " 1.0>1.0.0 " is not found there, so compareVersions("1.0",
            // "1.0.0") must return false.
            assertEquals(pair, newer.contains(" " + pair + " "), BaseVasSonicWebActivity.compareVersions(v[0], v[1]));
        }
    }
}
