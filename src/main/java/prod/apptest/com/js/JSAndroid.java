/*
 * Bridges a web page's JavaScript to native Android features: sharing text, login flows, opening
 * intents or an in-app web screen, closing the screen, reporting the version, key-value storage
 * and analytics events. Page script can call each @JavascriptInterface method. Many of them log
 * the call under the "window.Android" tag and catch exceptions, so a failing native step is only
 * logged. Several forward to the hosting activity and assume it is a BaseVasSonicWebActivity;
 * otherwise the cast throws and the call only logs an error. The storage methods share one private
 * SharedPreferences file.
 */
package prod.apptest.com.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.fm.openinstall.OpenInstall;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.activity.BaseVasSonicWebActivity;
import prod.apptest.com.activity.OpenWebActivity;

public class JSAndroid {
    /**
     * Used to start activities, reach preferences and forward calls to the host screen.
     */
    private final Activity activity;
    private final FirebaseAnalytics mAnalytics;

    /**
     * Log tag matching the JavaScript object name, so log lines read like the page-side call.
     */
    private static final String TAG = "window.Android";

    /**
     * Keeps page-written keys apart from other entries in the same preferences file; for example,
     * key "token" is stored as "JS_token".
     */
    private static final String STORAGE_PREFIX = "JS_";

    public JSAndroid(Activity activity) {
        this.activity = activity;
        mAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @JavascriptInterface
    public void nativeShare(String subject, String text) {
        // Plain-text ACTION_SEND wrapped in a chooser whose title is the subject; the subject also
        // goes into EXTRA_TITLE.
        Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent shareIntent = Intent.createChooser(sendIntent, subject);
        activity.startActivity(shareIntent, null);

    }

    private Bitmap decodeBase64(String input) {
        // Malformed Base64 makes decode throw IllegalArgumentException, and bytes that are not an
        // image make decodeByteArray return null.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private Uri saveImageAndGetUri(Bitmap bitmap){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // insertImage writes the bitmap into the shared image collection and returns its content
        // URI as a string, which is parsed back into a Uri.
        String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    @JavascriptInterface
    public void facebookLogin(String callbackName) {
        Log.d(TAG, "call: window.Android.facebookLogin('" + callbackName + "')");
        // The cast throws ClassCastException when the bridge is attached to another activity type;
        // the catch turns that into a log line.
        try {
            ((BaseVasSonicWebActivity)activity).facebookLogin(callbackName);
        } catch (Exception e) {
            Log.e(TAG, "window.Android.facebookLogin failure", e);
        }
    }

    @JavascriptInterface
    public void oauthLogin(String loginProvider, String callbackName) {
        Log.d(TAG, "call: window.Android.oauthLogin(" + loginProvider + ":" +callbackName + ")");
        try {
            ((BaseVasSonicWebActivity)activity).oauthLogin(loginProvider, callbackName);
        } catch (Exception e) {
            Log.e(TAG, "window.Android.oauthLogin failure", e);
        }
    }

    @JavascriptInterface
    public void openAndroid(String uriInfo) {
        Log.d(TAG, "call: window.Android.openAndroid(" + uriInfo + ")");
        try {
            // URI_INTENT_SCHEME parses "intent:" style strings, which can carry an action, a
            // package, extras and flags.
            Intent intent = Intent.parseUri(uriInfo, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the explicit component and selector and adding CATEGORY_BROWSABLE leaves
            // resolution to the system, limited to activities that accept browsable intents, so a
            // page-supplied string cannot name a specific component.
            intent.setComponent(null);
            intent.setSelector(null);
            // The URI grant flags are masked out, so the started activity receives no read, write,
            // persistable or prefix access to this app's content URIs.
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // When no activity matches, startActivity throws ActivityNotFoundException, which the
            // catch logs.
            activity.startActivity(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "openAndroid failure", e);
        }
    }

    @JavascriptInterface
    public void openWebView(String url) {
        Log.d(TAG, "call: window.Android.openWebView(" + url + ")");
        try {
            Intent intent = new Intent(activity.getApplicationContext(), OpenWebActivity.class);
            // The target address travels under the "Url" extra key.
            intent.putExtra("Url", url);
            activity.startActivity(intent);
        }
        catch (Exception e) {
            Log.e(TAG, "openWebView failure", e);
        }
    }
    @JavascriptInterface
    public void closeWebView() {
        Log.d(TAG, "call: window.Android.closeWebView()");
        try {
            // Finishes the hosting activity, so the whole screen carrying this page closes, not
            // only the web content.
            activity.finish();
        }
        catch (Exception e) {
            Log.e(TAG, "closeWebView failure", e);
        }
    }
    @JavascriptInterface
    public String getVersion() {
        Log.d(TAG, "call: window.Android.getVersion()");
        return AppTestApp.VERSION;
    }
    @JavascriptInterface
    public void galaxyStartConnect(String url) {
        Log.d(TAG, "call: window.Android.galaxyStartConnect:" + url);
        // Hands the URL to the host activity's handleDeeplink, with the same cast rule as
        // facebookLogin.
        try {
            ((BaseVasSonicWebActivity)activity).handleDeeplink(url);
        } catch (Exception e) {
            Log.e(TAG, "galaxyStartConnect failure", e);
        }
    }
    @JavascriptInterface
    public void getFcmToken(String callbackFx) {
        Log.d(TAG, "call: window.Android.getFcmToken('" + callbackFx + "')");
        // Token generation is requested before the push-permission prompt, and a failed cast stops
        // both; the callback name is passed on to generateFcmToken.
        try {
            ((BaseVasSonicWebActivity)activity).generateFcmToken(callbackFx);
            ((BaseVasSonicWebActivity)activity).requestPushPermission();
        } catch (Exception e) {
            Log.e(TAG, "generateFcmToken failure", e);
        }
    }

    @JavascriptInterface
    public void storageSetItem(String key, String value) {
        Log.d(TAG, "call: window.Android.storageSetItem(" + key + ", " + value + ")");
        // apply() updates the in-memory copy at once and writes to disk later, so an immediate
        // storageGetItem already sees the new value.
        getPref().edit().putString(getPrefKey(key), value).apply();
    }
    @JavascriptInterface
    public String storageGetItem(String key) {
        Log.d(TAG, "call: window.Android.storageGetItem(" + key + ")");
        // A missing key returns "" rather than null, so the page cannot tell an absent item from
        // an empty string.
        return getPref().getString(getPrefKey(key), "");
    }

    @JavascriptInterface
    public void storageRemoveItem(String key) {
        Log.d(TAG, "call: window.Android.storageRemoveItem(" + key + ")");
        // Removing a key that does not exist has no effect.
        getPref().edit().remove(getPrefKey(key)).apply();
    }
    @JavascriptInterface
    public void appFlyerLogEvent(String eventName, String eventValue) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        // Gson maps the JSON object to a Map with numbers as Double; null or empty input gives a
        // null map, and malformed JSON throws to the caller.
        Map<String, Object> eventValueMap = gson.fromJson(eventValue, type);
        // Sent asynchronously; the listener only logs the outcome, and the page receives no
        // result.
        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValueMap, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Event sent successfully");
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(TAG, "Event failed to be sent:\n" +
                        "Error code: " + errorCode + "\n"
                        + "Error description: " + errorDesc);
            }
        });
    }

    @JavascriptInterface
    public void eventTracker(String eventName, String eventValue) {

        Log.d(TAG, "call: window.Android.eventTracker('" + eventName + "', '" + eventValue + "')");
        // Firebase and AppsFlyer each sit in their own try, so a failure in one still lets the
        // other send.
        try {
            mAnalytics.logEvent(eventName, bundleFromJson(eventValue));
        } catch (Exception e) {
            Log.w(TAG, "eventTracker firebase failure", e);
        }
        try {
            appFlyerLogEvent(eventName, eventValue);
        } catch (Exception e) {
            Log.w(TAG, "eventTracker AF failure", e);
        }
        // Only the exact event name "register" also reports a registration to OpenInstall, and
        // only when the configured app key is not the string "0".
        if (eventName.equals("register")) {
            if (!"0".equals(AppTestApp.OPENINSTALL_APPKEY)){
                OpenInstall.reportRegister();
            }
        }
    }

    private Bundle bundleFromJson(String json) {
        // Null or empty input gives an empty Bundle, so the event is logged without parameters.
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        }

        Bundle result = new Bundle();
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                // org.json gives Integer for small whole numbers, Long for larger ones and Double
                // for decimals, with Boolean, JSONObject, JSONArray or NULL for the rest; only the
                // three types below are copied.
                Object v = o.get(k);
                if (v instanceof String) {
                    result.putString(k, (String)v);
                }
                else if (v instanceof Integer) {
                    result.putInt(k, (Integer)v);
                }
                else if (v instanceof Double) {
                    result.putDouble(k, (Double)v);
                }
                else {
                    // Skipped values are dropped, not converted; for example,
                    // {"level":3,"price":1.5,"vip":true} gives level as int 3 and price as double
                    // 1.5, while vip is logged and left out.
                    Log.w(TAG, "Value for key " + k + " not one of [String, Integer, Double]");
                }
            }
            return result;
        }
        catch (JSONException e) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
            // A parse error discards any partial result and returns an empty Bundle, so the event
            // name is still logged.
            return new Bundle();
        }

    }

    private String getPrefKey(String key) {
        return STORAGE_PREFIX + key;
    }

    private SharedPreferences getPref() {
        // Reads the preference file name from resources on each call and opens the file in private
        // mode through the application context.
        String preferenceName = activity.getString(R.string.app_preference);
        return activity.getApplicationContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }
}
