/*
 * Checks that pushes reaching the app turn into notifications that open X5_Activity. JPush custom
 * messages are delivered through the JPushInterface test double, and FCM messages are fed to
 * MyFirebaseMessagingService as a MESSAGING_EVENT intent. Notifications are read back by id from
 * Robolectric's shadow NotificationManager. Only the FCM tests start the stub server, to serve the
 * notification picture.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.fcm.MyFirebaseMessagingService;
import server.StubServer;

/** Jobs 13 and 14: JPush custom messages and FCM messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Stays null in the JPush test, which is why stopServer checks it first.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static void assertOpensX5(Notification n) {
        // Follows the notification's PendingIntent to the Intent it wraps and checks its target
        // screen.
        assertEquals(X5_Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void jpushCustomMessageEndsAsTheNotification() throws Exception {
        // TAGS is static in the JPush test double and is cleared so the empty check means this
        // run.
        JPushInterface.TAGS.clear();
        AppTestApp app = TestSupport.restartApp("JPUSH_APPKEY", "key", "JPUSH_TAG", "vip");
        // After 20 s of looper clock no tag is set yet. One more second later "vip" is present
        // upper-cased as "VIP".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(JPushInterface.TAGS.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(JPushInterface.TAGS.contains("VIP"));

        // The screen is created and destroyed, so no X5_Activity is alive for the next message.
        Robolectric.buildActivity(X5_Activity.class).setup().destroy();
        // The double accepts the message, but nothing is posted while no screen is open.
        assertTrue(JPushInterface.deliverCustomMessage(app, "gone", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a closed screen no longer posts", shadowOf(manager()).getAllNotifications().isEmpty());

        Robolectric.buildActivity(X5_Activity.class).setup();
        assertTrue(JPushInterface.deliverCustomMessage(app, "hello", "{}"));
        shadowOf(Looper.getMainLooper()).idle();

        // A JPush message is posted under id 1, with the fixed title "AppTest" and the message as
        // its text.
        Notification n = shadowOf(manager()).getNotification(1);
        assertEquals("AppTest", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertOpensX5(n);
    }

    private static void deliverFcm(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The extras are key/value pairs, so an odd count would fail on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // create then startCommand hands the intent to the service as the system would. The idle
        // that follows runs what the service posted to the main looper.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fcmMessageIsPostedWithItsPictureAndOpensTheMainScreen() throws Exception {
        // Writes the picture file that the server then serves at /files/pic.png.
        Files.write(new File(dir.getRoot(), "pic.png").toPath(), Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        server = TestSupport.startServer(dir.getRoot());
        deliverFcm("gcm.notification.title", "Hi", "gcm.notification.body", "Body",
                "gcm.notification.image", TestSupport.url(server) + "/files/pic.png");

        // FCM notifications are posted under id 0.
        Notification n = shadowOf(manager()).getNotification(0);
        // The message carries no channel, so it goes to "default_channel", which must also have
        // been created.
        assertEquals("default_channel", n.getChannelId());
        assertNotNull(manager().getNotificationChannel("default_channel"));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("big picture", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("not muted", Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());
        assertOpensX5(n);
    }

    @Test
    public void fcmWithoutNotificationPostsNothingAndABadPictureOrMuteStillPosts() throws Exception {
        server = TestSupport.startServer(dir.getRoot());
        // A message without notification fields posts nothing.
        deliverFcm("mute", "1");
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());

        deliverFcm("gcm.notification.title", "Hi", "gcm.notification.body", "Quiet",
                "gcm.notification.image", TestSupport.url(server) + "/files/missing.png", "mute", "1");
        Notification n = shadowOf(manager()).getNotification(0);
        assertEquals("Quiet", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(n.extras.containsKey(Notification.EXTRA_PICTURE));
        // Muting is expressed as GROUP_ALERT_SUMMARY, against GROUP_ALERT_ALL when not muted.
        assertEquals("muted", Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
    }
}
