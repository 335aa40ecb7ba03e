/*
 * Ignores every broadcast except JPush's custom-message action, logs the message text, and
 * re-sends the message and extras as a local broadcast, which LocalBroadcastManager delivers only
 * inside this app's process.
 */
package prod.apptest.com.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.utils.LogUtils;

/**
 * Receives JPush's custom messages and forwards them as the local broadcast that
 * X5_Activity.MessageReceiver turns into a notification.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent with no extras is dropped as well, even when its action is the right one.
        if (bundle == null || !JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        LogUtils.d("JPush custom message: {}", message);
        Intent msgIntent = new Intent(X5_Activity.MESSAGE_RECEIVED_ACTION);
        msgIntent.putExtra(X5_Activity.KEY_MESSAGE, message);
        // Blank extras are left out, so the receiver finds the key absent rather than empty.
        if (!ExampleUtil.isEmpty(extras)) {
            msgIntent.putExtra(X5_Activity.KEY_EXTRAS, extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }
}
