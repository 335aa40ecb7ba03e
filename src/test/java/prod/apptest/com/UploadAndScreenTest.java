/*
 * Drives two WebView screens under Robolectric and checks what their chrome client and key
 * handling do. The first test covers the file chooser on OpenWebActivity: the album path, the
 * camera path with permission denied and then granted, and the older chooser overload being
 * cancelled. The second test starts a local server rooted in the temporary folder and opens
 * X5_Activity. On that screen it checks rotation, the fullscreen video view, the JS alert dialog
 * and the back key. Both tests answer dialogs through clickButton, which always acts on the latest
 * dialog, so each step must leave the dialog it expects on top.
 */
package prod.apptest.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import prod.apptest.com.activity.OpenWebActivity;
import prod.apptest.com.activity.X5_Activity;
import server.StubServer;

/** Jobs 10 and 11: file upload, back key, JS alert, fullscreen video and rotation. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndScreenTest {
    /**
     * A fresh folder for each test; only the second test uses it, as the server's root.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fileChooserHandsAlbumOrCameraPictureOrNullToThePage() throws Exception {
        TestSupport.forgetFileProviderRoots();
        OpenWebActivity activity = Robolectric.buildActivity(OpenWebActivity.class,
                new Intent().putExtra("Url", "https://example.com/")).setup().get();
        WebView webView = activity.findViewById(R.id.twv_test);
        // This is the client the activity installed; the test calls its callbacks directly, as the
        // WebView would.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        // Receives each value the page's callback gets: a Uri array on success, or null on denial
        // or cancel. Each step removes what it checked, so the next step starts from an empty
        // list.
        List<Object> page = new ArrayList<>();

        chrome.onShowFileChooser(webView, page::add, null);
        // With null chooser params, the negative button of the chooser dialog picks from the album
        // and the positive one opens the camera.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) page.remove(0));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(webView, page::add, null);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the permission request itself with a denial. That must give the page
        // null at once and leave a second dialog on top, whose positive button opens this app's
        // settings page.
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(page.remove(0));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:prod.apptest.com", settings.getDataString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(webView, page::add, null);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to this content Uri. Its last segment names the file in the app's
        // external Pictures folder, and the page must receive the plain file Uri of that file, so
        // the result intent can be null.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://prod.app_luckycaf3.com.fileProvider/pictures/"));
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, (Uri[]) page.remove(0));

        chrome.openFileChooser(page::add, "image/*", "");
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.size());
        assertNull(page.get(0));
    }

    @Test
    public void backAlertVideoAndRotationOnTheMainScreen() throws Exception {
        // The finally block stops the server even when an assertion fails.
        StubServer server = TestSupport.startServer(dir.getRoot());
        try {
            TestSupport.restartApp("merchant_url", TestSupport.url(server));
            ActivityController<X5_Activity> controller = Robolectric.buildActivity(X5_Activity.class).setup();
            X5_Activity activity = controller.get();
            WebView webView = activity.findViewById(R.id.twv_test);
            // The first page loads asynchronously, so the test waits until the WebView has loaded
            // a URL before it reads the chrome client.
            TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
            WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

            assertFalse(fullscreen(activity));
            // Landscape must set the fullscreen flag and stretch the WebView to the screen height.
            // Portrait must clear the flag and give it the full screen width.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            assertTrue(fullscreen(activity));
            assertEquals(activity.getResources().getDisplayMetrics().heightPixels, webView.getLayoutParams().height);
            RuntimeEnvironment.setQualifiers("+port");
            controller.configurationChange();
            assertFalse(fullscreen(activity));
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels, webView.getLayoutParams().width);

            View video = new View(activity);
            // Slot 0 records the hide callback of the first video view, slot 1 that of the second.
            boolean[] hidden = new boolean[2];
            chrome.onShowCustomView(video, () -> hidden[0] = true);
            ViewGroup frame = activity.findViewById(R.id.frameLayout);
            assertSame(video, frame.getChildAt(0));
            assertEquals(View.GONE, webView.getVisibility());
            assertTrue(fullscreen(activity));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            // Hiding must call the video's callback, empty the frame, show the WebView again and
            // request portrait.
            chrome.onHideCustomView();
            assertTrue(hidden[0]);
            assertEquals(0, frame.getChildCount());
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            webView.loadUrl(TestSupport.url(server) + "/m/lotto5-h5/index.html");
            // On a lotto page the view is refused: its callback runs at once and the frame stays
            // empty.
            chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
            assertTrue("not on lotto pages", hidden[1] && frame.getChildCount() == 0);

            // Returning true means the app shows its own dialog with the alert text; its OK button
            // must dismiss it.
            assertTrue(chrome.onJsAlert(webView, "", "Bet placed", new JsResult(result -> { })));
            assertEquals("Bet placed", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
            clickButton(AlertDialog.BUTTON_POSITIVE);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // With history, back calls goBack once and consumes the key. Without history, goBack
            // is not called again and the activity finishes only after the exit dialog is
            // confirmed.
            shadowOf(webView).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            shadowOf(webView).setCanGoBack(false);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            clickButton(AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    /**
     * True when the window's FLAG_FULLSCREEN bit is set.
     */
    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Clicks a button of the dialog on top, as the user would. */
    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the click handlers and the dismissals that the click posts to the main
        // looper, so that callers can assert on their effects at once.
        ShadowLooper.idleMainLooper();
    }
}
