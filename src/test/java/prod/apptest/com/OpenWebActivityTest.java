/*
 * Robolectric test of OpenWebActivity started with a "Url" extra. It checks the loaded URL, the
 * static isOpened flag and the single floating close button across a rotation. It also checks that
 * clicking the button finishes the activity and that destroying the activity clears the flag.
 * Close buttons are found as ImageView children of the window's decor view.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import prod.apptest.com.activity.OpenWebActivity;

/** Job 12: OpenWebActivity, started with the "Url" extra as window.Android.openWebView starts it. */
@RunWith(RobolectricTestRunner.class)
public class OpenWebActivityTest {

    /** The close buttons floating on the decor view (SonnyJackDragView adds ImageViews there). */
    private static List<View> closeButtons(OpenWebActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<View> buttons = new ArrayList<>();
        // Only direct children of the decor view are scanned.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ImageView) {
                buttons.add(decor.getChildAt(i));
            }
        }
        return buttons;
    }

    @Test
    public void showsTheUrlWithACloseButtonKeptOnRotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenWebActivity.class)
                .putExtra("Url", "http://localhost:1/promo");
        ActivityController<OpenWebActivity> controller = Robolectric.buildActivity(OpenWebActivity.class, intent).setup();
        OpenWebActivity activity = controller.get();
        assertEquals("http://localhost:1/promo",
                shadowOf((WebView) activity.findViewById(R.id.twv_test)).getLastLoadedUrl());
        assertTrue(OpenWebActivity.isOpened);
        List<View> buttons = closeButtons(activity);
        assertEquals(1, buttons.size());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        // Only the orientation differs from the current configuration.
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        List<View> rebuilt = closeButtons(activity);
        assertEquals("the old button is removed", 1, rebuilt.size());
        assertNotSame(buttons.get(0), rebuilt.get(0));

        // Clicking the rebuilt button, not the removed one, must finish the activity.
        rebuilt.get(0).performClick();
        assertTrue(activity.isFinishing());
        // isOpened is checked only after the full teardown through destroy.
        controller.pause().stop().destroy();
        assertFalse(OpenWebActivity.isOpened);
    }
}
