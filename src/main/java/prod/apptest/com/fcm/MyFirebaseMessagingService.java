/*
 * Turns each incoming push that carries a notification payload into a high-priority system
 * notification that opens X5_Activity when tapped. onMessageReceived reads the title, the body, an
 * optional image URL and a "mute" data flag. It downloads the image through getBitmapfromUrl on
 * the calling thread, then builds the notification with a big-text style, or a big-picture style
 * when the image decoded. Messages without a notification payload produce nothing.
 */
package prod.apptest.com.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import prod.apptest.com.R;
import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.utils.LogUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_NAME = "Push Notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages skip this whole block, so no notification is shown for them.
        if (remoteMessage.getNotification() != null) {
            LogUtils.d("FCM onMessageReceived", remoteMessage.getNotification().getBody());
            String channelId = getString(R.string.default_notification_channel_id);
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            // Only the exact string "1" silences the notification; a missing key or any other
            // value, such as "true", leaves the sound on.
            boolean mute = "1".equals(remoteMessage.getData().get("mute"));
            // The download blocks this callback until the image arrives or fails; a null URL or
            // any error yields null, and the text-only style is kept.
            Bitmap bitmap = getBitmapfromUrl(remoteMessage.getNotification().getImageUrl());
            Intent intent = new Intent(this, X5_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT means the tap intent can be sent once;
            // FLAG_IMMUTABLE stops the holder from filling in or changing the intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setColor(getResources().getColor(R.color.colorbar, null))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setSilent(mute)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(contentIntent);
            if (bitmap != null) {
                // Replaces the BigTextStyle set above, so an expanded notification with an image
                // shows the picture instead of the full body text.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; there the channel's HIGH importance governs
            // alerting, and re-creating an existing channel id does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 means each new push replaces the previous notification instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    public Bitmap getBitmapfromUrl(Uri imageUrl){
        // A null URL returns before any network work.
        if(imageUrl==null)return null;
        try {
            URL url = new URL(imageUrl.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null when the downloaded bytes are not a decodable image;
                // try-with-resources closes the stream and the finally disconnects either way.
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a network error, becomes null, so the caller
            // falls back to the text-only notification.
            return null;
        }
    }
}
