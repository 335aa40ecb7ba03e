/*
 * Robolectric tests of two OpenWebActivity features over a StubServer that serves files from the
 * temporary folder. The first is the WebView's download listener, which shows a progress dialog,
 * saves the file and opens it with an install intent through a content URI. The second is the
 * long-press menu, which saves an image from a URL or a data URI into the camera folder. Each test
 * opens the page afresh in openPage, and results are read from shadow dialogs, toasts and started
 * intents.
 */
package prod.apptest.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.OpenWebActivity;
import server.StubServer;

/** Jobs 8 and 9: the WebView's downloads and the long press that saves an image. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndImageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;
    private String files;
    private OpenWebActivity activity;
    private WebView webView;

    @Before
    public void openPage() throws Exception {
        TestSupport.forgetFileProviderRoots();
        server = TestSupport.startServer(dir.getRoot());
        // Includes the trailing slash, so tests append only the file name.
        files = TestSupport.url(server) + "/files/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenWebActivity.class)
                .putExtra("Url", TestSupport.url(server) + "/m/index.html");
        activity = Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.twv_test);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadShowsMbProgressThenOpensTheInstaller() throws Exception {
        // One byte over 3 MB, so the progress text must round up: 3145729 bytes show as 4 MB.
        byte[] apk = new byte[3 * 1024 * 1024 + 1];
        Files.write(new File(dir.getRoot(), "game.apk").toPath(), apk);
        DownloadListener listener = shadowOf(webView).getDownloadListener();

        // The listener is called directly with the file's URL and its length as the content
        // length.
        listener.onDownloadStart(files + "game.apk", "ua", "", "application/octet-stream", apk.length);
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        // The progress dialog is dismissed when the download ends, both on success here and on
        // failure below.
        TestSupport.waitUntil(() -> !pd.isShowing());
        TextView numbers = pd.findViewById(Resources.getSystem().getIdentifier("progress_number", "id", "android"));
        // Runs of spaces are collapsed because the padding of the progress number text is not what
        // is under test.
        assertEquals("4 MB / 4 MB", numbers.getText().toString().replaceAll(" +", " "));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://prod.app_luckycaf3.com.fileProvider/downloads/game.apk", install.getDataString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());

        // gone.apk was never written to the served folder, so the server cannot serve it and the
        // download fails.
        listener.onDownloadStart(files + "gone.apk", "ua", "", "application/octet-stream", 0);
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> !failed.isShowing());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // After the failure, nothing is sent to an installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressSavesUrlAndBase64ImagesToTheCameraFolder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(dir.getRoot(), "pic.png").toPath(), png.toByteArray());
        // The folder is not created yet, so the first two saves fail until mkdirs runs.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

        assertEquals("no folder", "Saving the image failed", saveImage(files + "pic.png"));
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        assertEquals("no folder", "Saving the image failed", saveImage(base64));
        assertTrue(camera.mkdirs());
        String svg = "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' width='9' height='9'/>";
        assertEquals("not base64", "Saving the image failed", saveImage(svg));
        assertEquals("Image saved", saveImage(files + "pic.png"));
        assertEquals("Image saved", saveImage(base64));
        // missing.png is not in the served folder, so this save fails.
        assertEquals("Saving the image failed", saveImage(files + "missing.png"));

        // Exactly the two successful saves left non-empty files; the filter ignores any empty file
        // a failed save might leave behind.
        assertEquals(2, camera.listFiles(file -> file.length() > 0).length);
        // Whichever non-empty .png file is listed first must hold exactly the original PNG bytes.
        File[] savedPng = camera.listFiles(file -> file.getName().endsWith(".png") && file.length() > 0);
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(savedPng[0].toPath()));
    }

    /** Long-presses an image (Robolectric's performLongClick reaches no listener), saves it, returns the toast. */
    private String saveImage(String src) throws InterruptedException {
        // Resets the toasts first, so the wait below sees only the toast of this save.
        ShadowToast.reset();
        // Makes the WebView report an image hit with src, as a long press on that image would.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Save image", items.getAdapter().getItem(0));
        // Clicks the first item, the save action checked above.
        items.performItemClick(null, 0, 0);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
