/** Stand-in for the JPush SDK's entry point: records init and tags, and plays the push service's custom-message broadcast; no network. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Every tag added so far. */
    public static final Set<String> TAGS = new CopyOnWriteArraySet<>();
    /** The application context given to init; null before init. */
    public static Context appContext;

    public static void setDebugMode(boolean enabled) {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /**
     * Tags are only stored here; JPush reports the outcome to its receiver.
     */
    public static void addTags(Context context, int sequence, Set<String> tags) {
        TAGS.addAll(tags);
    }

    /** Sends the broadcast the push service sends for a custom message; false (nothing sent) before init. */
    public static boolean deliverCustomMessage(Context context, String message, String extrasJson) {
        if (appContext == null) {
            return false;
        }
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED)
                .addCategory(packageName)
                .setPackage(packageName)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_EXTRA, extrasJson));
        return true;
    }
}
