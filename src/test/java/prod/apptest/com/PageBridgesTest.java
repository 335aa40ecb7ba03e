/*
 * Invokes the JavaScript bridges that X5_Activity registers on its WebView through reflection, as
 * page script would, and checks the intents, preferences, analytics records, toasts, dialogs and
 * views that result. Before each test a fresh stub server is started that knows order "A1", the
 * app is restarted with merchant_url pointing at it and the OpenInstall key set to "0", and the
 * test waits for the activity to load its first URL. Values the bridges send back to the page
 * arrive as javascript: URLs loaded into the WebView, and the helpers read them back from the
 * WebView shadow. The server is stopped after every test.
 */
package prod.apptest.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.fm.openinstall.OpenInstall;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import prod.apptest.com.activity.BaseVasSonicWebActivity;
import prod.apptest.com.activity.OpenWebActivity;
import prod.apptest.com.activity.X5_Activity;
import prod.apptest.com.dialog.LoadingIndicatorDialog;
import server.StubServer;

/** Jobs 6 and 7: the bridges X5_Activity registers on its WebView, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    /**
     * Gives each test an empty folder for the stub server's files, and removes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;
    private X5_Activity activity;
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        // The data is read as key/value pairs, so "orders" maps to "A1". The galaxy test relies on
        // A1 being a known order and B2 an unknown one.
        server = TestSupport.startServer(dir.getRoot(), "orders", "A1");
        // The OpenInstall key "0" is what the register-tracking assertion later treats as switched
        // off.
        TestSupport.restartApp("merchant_url", TestSupport.url(server), "com.openinstall.APP_KEY", "0");
        // setup() drives the activity through create, start and resume, so the bridges exist
        // before they are looked up.
        activity = Robolectric.buildActivity(X5_Activity.class).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.twv_test));
        // Waits until the page is loading before any bridge is called. waitUntil fails the test
        // after 15 s.
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Calls window.name.method(args) as the WebView does: only @JavascriptInterface methods. */
    private Object call(String name, String method, Object... args) throws Exception {
        Object bridge = web.getJavascriptInterface(name);
        // getMethods also lists inherited public methods. The annotation check means an
        // unannotated method with the same name is never picked, matching what a real WebView
        // exposes. The first method that matches both name and argument count wins.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Needed when the bridge's class is not public: reflection refuses to call even a
                // public method of such a class from another package.
                m.setAccessible(true);
                // Returns the bridge's result, or null for a void method. An exception thrown by
                // the bridge arrives wrapped in InvocationTargetException.
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no window." + name + "." + method);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock, so work a
        // bridge posts to the UI thread has finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JWT payload of the javascript:window.callback('<jwt>') loaded last. */
    private String jwtPayload(String callback) {
        // Example: a last URL of javascript:window.onFb('h.p.s') yields jwt "h.p.s", and the
        // decoded "p" segment is returned.
        String url = web.getLastLoadedUrl();
        String prefix = "javascript:window." + callback + "('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        // Drops the prefix and the two closing characters "')".
        String jwt = url.substring(prefix.length(), url.length() - 2);
        // The dot is escaped because split takes a regex. Segment 1 is the payload, which is
        // base64url-encoded.
        return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
    }

    @Test
    public void androidSharesOpensLinksAndPagesAndCloses() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        call("Android", "nativeShare", "Subject", "Look");
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the bridge call just before it.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_TITLE));

        call("Android", "openAndroid", "intent://pay/1#Intent;scheme=app;component=evil/.Steal;launchFlags=0x10000043;end");
        Intent link = shadow.getNextStartedActivity();
        assertEquals("app://pay/1", link.getDataString());
        assertNull(link.getComponent());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("grants stripped", Intent.FLAG_ACTIVITY_NEW_TASK, link.getFlags());

        // The page asks for a second screen: OpenWebActivity gets the address in its "Url" extra.
        call("Android", "openWebView", "http://localhost:1/promo");
        Intent page = shadow.getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:1/promo", page.getStringExtra("Url"));

        assertEquals("1.0.0", call("Android", "getVersion"));
        // closeWebView must finish the hosting activity itself, not just the page.
        call("Android", "closeWebView");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void androidStorageAndEventTracking() throws Exception {
        // The bridge stores page keys in the "app_preference" file with a "JS_" prefix, so "token"
        // lives under "JS_token".
        SharedPreferences prefs = activity.getSharedPreferences("app_preference", Context.MODE_PRIVATE);
        call("Android", "storageSetItem", "token", "t1");
        assertEquals("t1", prefs.getString("JS_token", null));
        assertEquals("t1", call("Android", "storageGetItem", "token"));
        call("Android", "storageRemoveItem", "token");
        assertFalse(prefs.contains("JS_token"));
        // A missing key comes back to the page as "", not null.
        assertEquals("", call("Android", "storageGetItem", "token"));

        // The SDK test doubles keep events in static lists that outlive a test, so these are
        // cleared. The OpenInstall counter is snapshotted instead and compared as a difference.
        FirebaseAnalytics.EVENTS.clear();
        AppsFlyerLib.EVENTS.clear();
        int registered = OpenInstall.registerCount;
        // The JSON values keep their types in the Firebase Bundle: 5 is read back with getInt, 1.5
        // with getDouble and "USD" with getString.
        call("Android", "eventTracker", "deposit", "{\"amount\":5,\"rate\":1.5,\"cur\":\"USD\"}");
        Bundle params = FirebaseAnalytics.EVENTS.get(0).getValue();
        assertEquals("deposit", FirebaseAnalytics.EVENTS.get(0).getKey());
        assertEquals(5, params.getInt("amount"));
        assertEquals(1.5, params.getDouble("rate"), 0);
        assertEquals("USD", params.getString("cur"));
        assertEquals("deposit", AppsFlyerLib.EVENTS.get(0).getKey());
        assertEquals("USD", AppsFlyerLib.EVENTS.get(0).getValue().get("cur"));
        // appFlyerLogEvent reaches AppsFlyer only, which puts "purchase" at AppsFlyer index 1
        // after "deposit".
        call("Android", "appFlyerLogEvent", "purchase", "{\"v\":\"1\"}");
        assertEquals("purchase", AppsFlyerLib.EVENTS.get(1).getKey());

        call("Android", "eventTracker", "register", "{}");
        assertEquals("OpenInstall off with key 0", registered, OpenInstall.registerCount);
        // restartApp changes only the keys it is given, so merchant_url stays as launch set it.
        // The open activity's bridge uses the new OpenInstall key, as the next assertion requires.
        TestSupport.restartApp("com.openinstall.APP_KEY", "oi-key");
        call("Android", "eventTracker", "register", "not json");
        assertEquals(registered + 1, OpenInstall.registerCount);
        // The Firebase list now holds deposit at 0, the first register at 1 and this register at
        // 2, whose params are empty because "not json" could not be parsed.
        assertTrue("bad JSON still tracked, without params", FirebaseAnalytics.EVENTS.get(2).getValue().isEmpty());
    }

    @Test
    public void androidFcmTokenThenPushPermission() throws Exception {
        call("Android", "getFcmToken", "onToken");
        idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token is loaded back into the page through the callback name the page passed.
        assertEquals("javascript:window.onToken('" + token + "')", web.getLastLoadedUrl());

        // Advances the looper clock by 3 s, after which the POST_NOTIFICATIONS request must have
        // been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Answers the request as the system would, with a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The denial leads to the request_push_permission toast within the next second of clock.
        assertEquals(activity.getString(R.string.request_push_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void androidSignInsAnswerThePageCallback() throws Exception {
        call("Android", "facebookLogin", "onFb");
        idle();
        // The callback receives a JWT whose payload names the provider and token; jwtPayload
        // decodes it.
        assertEquals("{\"provider\":\"facebook.com\",\"token\":\"fb:email,public_profile\"}", jwtPayload("onFb"));

        call("Android", "googleLogin", "onGoogle");
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // Feeds the sign-in result back as if the Google sign-in screen returned the account
        // "alice".
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("authAccount", "alice"));
        idle();
        assertEquals("{\"provider\":\"google.com\",\"token\":\"local-web-client-id:alice\"}", jwtPayload("onGoogle"));
        call("Android", "googleLogin", "onGoogle2");
        // A cancelled result carries no data Intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        // The last URL still belongs to onGoogle, which shows that nothing was loaded for
        // onGoogle2.
        assertTrue("a cancelled sign-in answers nothing", web.getLastLoadedUrl().startsWith("javascript:window.onGoogle("));

        call("Android", "oauthLogin", "apple.com", "onApple");
        idle();
        assertEquals("{\"provider\":\"apple.com\",\"token\":\"apple.com\"}", jwtPayload("onApple"));
        // An empty provider makes the sign-in fail, and the failure text is passed to the callback
        // as a plain string rather than a JWT.
        call("Android", "oauthLogin", "", "onApple");
        idle();
        assertEquals("javascript:window.onApple('Failure: java.lang.IllegalArgumentException: invalid credential')",
                web.getLastLoadedUrl());
    }

    /**
     * Builds the galaxyStartConnect argument. Example: galaxy("{\"flowId\":\"flow1\"}", "A1",
     * "F9") sends cfg as the Base64 of that config, domain as the server URL plus "/", orderId
     * "A1" and faceCode "F9". Only the first faceCode is used, and with none the key is left out.
     */
    private void galaxy(String connectConfig, String order, String... faceCode) throws Exception {
        String cfg = Base64.getEncoder().encodeToString(connectConfig.getBytes(StandardCharsets.UTF_8));
        call("Android", "galaxyStartConnect", "{\"cfg\":\"" + cfg + "\",\"domain\":\"" + TestSupport.url(server)
                + "/\",\"orderId\":\"" + order + "\"" + (faceCode.length > 0 ? ",\"faceCode\":\"" + faceCode[0] + "\"" : "") + "}");
    }

    @Test
    public void galaxyConnectThenPaymentCheck() throws Exception {
        galaxy("{\"flowId\":\"flow1\"}", "A1", "F9");
        TestSupport.waitUntil(() -> "Deposit Successful".equals(ShadowToast.getTextOfLatestToast()));
        // Reset so that the next wait cannot be satisfied by the toast that is already showing.
        ShadowToast.reset();
        galaxy("{\"flowId\":\"flow1\"}", "A1");
        TestSupport.waitUntil(() -> "Deposit Successful".equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        // These three calls should end without a toast: an order the server does not know, a
        // config without flowId, and an argument that is not JSON.
        galaxy("{\"flowId\":\"flow1\"}", "B2");
        galaxy("{\"noFlow\":1}", "A1");
        call("Android", "galaxyStartConnect", "not json");
        // The connect work runs on the activity's private OkHttp client. The test reads that
        // client so it can wait for its calls to drain before asserting that no toast was shown.
        Field field = BaseVasSonicWebActivity.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(activity);
        TestSupport.waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        assertEquals("unknown order, failed connect, bad JSON: no toast", 0, ShadowToast.shownToastCount());

        // An empty config is rejected straight away with a toast after one idle, with no network
        // wait.
        galaxy("", "A1");
        idle();
        assertEquals("Invalid cfg params", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheSplashStatusBarAndLogPanel() throws Exception {
        call("JSInterface", "clearCache");
        idle();
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // Without an argument, clearCache evaluates no script in the page.
        assertNull(web.getLastEvaluatedJavascript());
        call("JSInterface", "clearCache", "location.reload()");
        idle();
        // A script passed in is evaluated after the clearing, with a "javascript:" prefix.
        assertEquals("javascript:location.reload()", web.getLastEvaluatedJavascript());

        View splash = activity.findViewById(R.id.loading);
        // Open shows both the splash view and a LoadingIndicatorDialog.
        call("LaunchOpen", "Open");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(splash.getVisibility() == View.VISIBLE && dialog instanceof LoadingIndicatorDialog && dialog.isShowing());
        call("LaunchClose", "Close");
        // The one-argument Close hides them once 500 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.getVisibility() == View.GONE && !dialog.isShowing());
        call("LaunchOpen", "Open");
        // call matches on argument count, so this reaches the two-parameter Close. An Integer is
        // unboxed into an int parameter; here both views are hidden after a plain idle.
        call("LaunchClose", "Close", 10);
        idle();
        assertTrue(splash.getVisibility() == View.GONE && !dialog.isShowing());

        call("Color", "setColors", "#123456");
        idle();
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
        call("Color", "setColors", "ocean-blue");
        idle();
        // An unparseable colour leaves the status bar at its previous value, and the bridge call
        // does not fail.
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());

        TextView log = activity.findViewById(R.id.tvTest);
        call("LogOpen", "Open");
        call("LogTest", "setText", "a");
        call("LogTest", "setText", "b");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnTest).getVisibility());
        assertEquals(View.VISIBLE, log.getVisibility());
        // Each setText line is appended after a newline, so "a" then "b" gives "\na\nb".
        assertEquals("\na\nb", log.getText().toString());
        call("LogClose", "Close");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btnTest).getVisibility());
        assertEquals(View.GONE, log.getVisibility());
    }
}
