/*
 * Hosts a web front end inside a WebView and links it to native features. Subclasses supply layout
 * ids and feature switches through abstract hooks. onCreate builds the window, views, loading
 * dialog and sign-in clients, and starts a version check. initView then registers the JavaScript
 * bridges and a WebViewClient that can serve bundled offline assets or cached responses, and loads
 * apiURL, so initSonicSession must run before it. Native results go back to the page by running a
 * window function whose name the page supplied, through javascript: URLs. The interceptor and
 * error callbacks share the noNetwork flag, and the splash logic reads it. Pending file-chooser
 * callbacks are set by ChromeClients and answered in onActivityResult or cancelUpload.
 */
package prod.apptest.com.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.ap.zoloz.hummer.api.BaseFacade;
import com.ap.zoloz.hummer.connect.api.ConnectFacade;
import com.ap.zoloz.hummer.connect.api.ConnectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.githang.statusbar.StatusBarCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.hjq.toast.ToastUtils;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import java8.util.Maps;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.base.WebResourceRequestAdapter;
import prod.apptest.com.base.WebResourceResponseAdapter;
import prod.apptest.com.dialog.LoadingIndicatorDialog;
import prod.apptest.com.js.JSAndroid;
import prod.apptest.com.net.HttpVolley;
import prod.apptest.com.net.Updateinfo;
import prod.apptest.com.utils.AndroidBug5497Workaround;
import prod.apptest.com.utils.CProgressDialogUtils;
import prod.apptest.com.utils.DownloadApk;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.NotchScreenCheck;
import prod.apptest.com.utils.OkGoUpdateHttpUtil;
import prod.apptest.com.utils.StringUtil;
import prod.apptest.com.webview.WebViewCacheInterceptorInst;

import pushlive.lbd.com.updateapp.UpdateAppBean;
import pushlive.lbd.com.updateapp.UpdateAppManager;
import pushlive.lbd.com.updateapp.UpdateCallback;
import pushlive.lbd.com.updateapp.listener.IUpdateDialogFragmentListener;
import pushlive.lbd.com.updateapp.utils.AppUpdateUtils;

import elraro.dev.gfacelib.JsBridge;

public abstract class BaseVasSonicWebActivity extends AppCompatActivity {
    /**
     * onReceivedError sets noNetwork only when the error description starts with this prefix;
     * other load errors are logged but leave the flag alone.
     */
    private static final String ERR_NET = "net::";
    private static final String FIREBASE_TWITTER = "twitter.com";
    /**
     * Request code for the runtime camera permission, matched in onRequestPermissionsResult; the
     * album and camera codes below are matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 3;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_ALBUM = 1;
    public static final int MODE_SONIC_WITH_OFFLINE_CACHE = 2;
    private final static int PERMISSION_REQUEST_CODE_STORAGE = 1;
    /**
     * Static, so every instance of the activity in the process shares it. It holds the bare file
     * names found under assets/offline and is filled at most once, because fetchOfflineResources
     * returns early when it is non-empty.
     */
    private static final Set<String> offlineResources = new HashSet<>();
    public static boolean openCheck2 = false;
    protected LoadingIndicatorDialog dialog;
    protected WebView webView;
    protected LoadingDialog mLoadingDialog;
    /**
     * Updated only from onConfigurationChanged and read by resize to choose the full-height
     * landscape case.
     */
    boolean isLandscape;
    /**
     * Pending chooser callback for the single-Uri openFileChooser overloads; uploadMessageAboveL
     * is the Uri[] form from onShowFileChooser. Each is answered once and then set to null.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Absolute path of the file the camera was told to write, set in takePhoto before the camera
     * starts so onActivityResult can turn it into a Uri.
     */
    private String mCurrentPhotoPath;
    /**
     * Set after a camera capture succeeds; while it is non-empty, the next camera choice first
     * deletes that file on a worker thread and then asks mHandler to take the new photo.
     */
    private String mLastPhothPath;
    private Thread mThread;
    private Handler mHandler;
    private AlertDialog alertDialog;
    private HttpVolley mHttpVolley;
    private Activity mactivity;

    private RelativeLayout rl_loading, rl_progressBar;
    private View mView;
    private ViewGroup frameLayout;
    private WebChromeClient.CustomViewCallback callback;
    private WebSettings webSettings;
    /**
     * Set by the entry-page checks in the interceptor and by the error callbacks, and reset by
     * initSonicSession; when it is true at progress 100 the splash stays up and onWebViewDidLoad
     * receives false.
     */
    private boolean noNetwork = false;
    private ProgressBar mProgressBar;
    private TextView tvTest, tv_progress;
    private Button btnTest;
    private GoogleSignInClient googleSignInClient;
    /**
     * Name of the window function that gets the login result. Facebook, Google and the generic
     * OAuth flows all write it, so a result is sent to whichever name was stored last.
     */
    private String oauthCallback;
    private Updateinfo updateInfo;
    /**
     * Start time for the load timing in onPageFinished; reset in onCreate and on every
     * onPageStarted.
     */
    private long mStart = 0;
    private String result = "";
    /**
     * Entry URL stored by initSonicSession; initView loads it, and the interceptor compares
     * requests against it.
     */
    private String apiURL = "";
    private boolean ischeck = false;
    private Handler handlerse = new Handler();
    /**
     * Captured once per instance; clearCache(String) uses it to choose between loadUrl and
     * evaluateJavascript.
     */
    private final int version = Build.VERSION.SDK_INT;

    /**
     * Lists the top level of assets/offline into the shared set. If the folder is missing or
     * empty, the set stays empty and the next activity to start lists it again; an IOException is
     * only printed.
     */
    private void fetchOfflineResources() {
        if (!CollectionUtils.isEmpty(offlineResources)) {
            return;
        }

        final AssetManager assetManager = getAssets();
        try {
            String[] offlineFiles = assetManager.list("offline");
            if (offlineFiles != null) {
                Collections.addAll(offlineResources, offlineFiles);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the inverse of noNetwork, so it is only as current as the last load or error
     * callback that changed the flag.
     */
    protected boolean hasNetwork() {
        return !noNetwork;
    }

    /**
     * The three id hooks are read in onCreate, after setContentView, so they must refer to views
     * in the content layout.
     */
    protected abstract int getWebViewId();

    protected abstract int getFrameLayoutId();

    protected abstract int getContentViewId();

    /**
     * Read once in initView and captured in a local; changing the answer after initView has run
     * does not affect the installed WebViewClient.
     */
    protected abstract boolean shouldInterceptRequest();

    /**
     * Enables answering requests from assets/offline when the last path segment of a URL is in
     * offlineResources.
     */
    protected abstract boolean isSupportStaticAssets();

    protected abstract boolean isSupportZoom();

    protected abstract boolean screenNoSleep();

    /**
     * When false, onShowCustomView declines every fullscreen video request.
     */
    protected abstract boolean isFullyOpenVideo();

    /**
     * Chooses the splash close delay in onProgressChanged: 500 ms when true, 10000 ms when false.
     */
    protected abstract boolean isAutoCloseSplash();

    protected abstract boolean isIndexNoCache();

    /**
     * When true, onCreate shows a LoadingDialog straight away.
     */
    protected abstract boolean usingLoading();

    protected abstract boolean forceOpenBrowser();

    protected abstract Class getOpenWindowClass();

    protected abstract String getTag();

    /**
     * Called from onProgressChanged each time progress reaches 100, with true unless noNetwork is
     * set.
     */
    protected void onWebViewDidLoad(boolean isSuccess) {
    }

    /**
     * Posting through webView runs the change on the UI thread, so callers on other threads can
     * use it; webView must already be bound by onCreate.
     */
    protected void showSplash() {
        webView.post(() -> rl_loading.setVisibility(View.VISIBLE));
    }

    /**
     * Registered as a field initializer, so it exists before onCreate, as the activity result API
     * requires. A denial only shows the explanatory toast.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (Boolean isGranted) -> {
        if (isGranted) {
            LogUtils.i("Get permissions for push");
        } else {
            showNotificationMsg();
        }
    });

    public void requestPushPermission() {
        // Only Android 13 and later need the runtime notification permission. The 3000 ms delay
        // defers the prompt after the call. When the system says a rationale should be shown, the
        // toast is shown instead of a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new Handler(Looper.myLooper()).postDelayed(() -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        showNotificationMsg();
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }, 3000);
        }
    }

    private void showNotificationMsg() {
        // The toast is posted 1000 ms later on the looper of the calling thread, so the caller
        // must be on a thread that has a looper.
        new Handler(Looper.myLooper()).postDelayed(() -> ToastUtils.show(getResources().getString(R.string.request_push_permission)), 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fetchOfflineResources and init run before the window setup. init may call finish, but
        // the rest of onCreate still runs, so the views and clients are still created.
        super.onCreate(savedInstanceState);
        LogUtils.d("onCreate");
        fetchOfflineResources();

        this.init();

        mStart = System.currentTimeMillis();
        mactivity = this;
        mHttpVolley = new HttpVolley(this);
        // The update check is asynchronous. The callback stores the server info for
        // constraintUpdate's parseJson and only starts the forced update when the server version
        // is strictly newer than the local one, by compareVersions.
        mHttpVolley.getUpdateInfo(AppTestApp.Companion.getGetupdata(), info -> {
            updateInfo = info;
            if (compareVersions(updateInfo.getVersion(), AppTestApp.VERSION)) {
                constraintUpdate();
            }
        });
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        LogUtils.d("UserAgent= {}", RetrofitClient.getUserAgent());
        // The layout must be inflated before any findViewById below, or they all return null.
        setContentView(getContentViewId());
        AndroidBug5497Workaround.assistActivity(this);
        dialog = new LoadingIndicatorDialog(this);

        this.webView = this.findViewById(this.getWebViewId());
        this.frameLayout = findViewById(this.getFrameLayoutId());

        //启动屏
        rl_loading = findViewById(R.id.loading);
        btnTest = findViewById(R.id.btnTest);
        tvTest = findViewById(R.id.tvTest);

        // Publishes this WebView to the application object, so other parts of the app reach the
        // page through the most recently created activity.
        AppTestApp.instance.setWebView(webView);

        if (usingLoading()) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setLoadingText((String) getResources().getText(R.string.mloading_dialog)).setLoadStyle(1).show();
        }

        // Created on the main thread here, so the photo handler's messages run takePhoto on the
        // main looper even when they are sent from the delete thread.
        mHandler = new TakePhotoHandler(this);
        bindFacebookEvent();
        bindGoogle();
        this.setScreenSleepOrAwake();
    }

    private void bindGoogle() {
        // Any failure here is swallowed and leaves googleSignInClient null. googleLoginHandler
        // would then throw, and the JavaScript googleLogin wrapper in initView catches and logs
        // that.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.google_web_client_id))
                    .requestProfile()
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
        } catch (Exception ignore) {
        }
    }

    /**
     * 根据 screenNoSleep() 保持或取消屏幕常亮
     */
    public void setScreenSleepOrAwake() {
        // The flag is added or cleared on every call, so calling this again after screenNoSleep
        // changes its answer updates the window.
        try {
            if (screenNoSleep()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            LogUtils.w("setScreenSleepOrAwake", e);
        }
    }

    public static String decodeBase64(String code) {
        // Decodes standard Base64 into UTF-8 text. Malformed input is logged and gives an empty
        // string, which handleDeeplink treats as an invalid cfg.
        try {
            byte[] bytes = Base64.decode(code, Base64.DEFAULT);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.w("decodeBase64 failed", e);
            return "";
        }
    }

    private static void deleteDir(File dir) {
        // Post-order recursion: children are deleted before their parent, because File.delete
        // fails on a non-empty directory. The root passed in is deleted too. Results are not
        // checked.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    public void handleDeeplink(String paramsJson) {
        // Expects a JSON object with a Base64 cfg, domain and orderId, and an optional faceCode.
        // Only JsonSyntaxException is caught, so a missing required key surfaces as an exception
        // to the caller.
        try {
            LogUtils.d("galaxy handleDeeplink: {}", paramsJson);
            Gson gson = new Gson();
            JsonObject config = gson.fromJson(paramsJson, JsonObject.class);
            String connectConfig = decodeBase64(config.get("cfg").getAsString());
            if (StringUtil.isBlank(connectConfig)) {
                ToastUtils.show("Invalid cfg params");
                return;
            }

            startZoloz(connectConfig, config.get("domain").getAsString(), config.get("orderId").getAsString(), config.has("faceCode") ? config.get("faceCode").getAsString() : null);
        } catch (JsonSyntaxException e) {
            LogUtils.d("galaxy handleDeeplink failed: {} ", paramsJson, e);
        }
    }

    public void startZoloz(String connectConfig, String domain, String orderId, String faceCode) {
        // The whole start is posted to the UI thread because the connect SDK receives this
        // activity as its context and may open screens from it.
        this.runOnUiThread(() -> {
            try {
                LogUtils.d("galaxy startZoloz: {}", connectConfig);

                ConnectFacade connectFacade = ConnectFacade.getInstance();
                ConnectRequest request = new ConnectRequest();

                connectFacade.setContext(this);

                Map<String, Object> map = new HashMap<>();
                map.put("public_key", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA21r96JWO/S3J3SzpiyGI3EuCijfxs+acsfzzihKZHssXfhemX7iC3uQ9EsPTBifH/oG9uhNDlQz/JfuCRYLZWm2LWs6SgQEqZcdm7Ga0CUQr2N7Ik7SLN3gqSMn2/Ow9z3mnNYBj4+eNNMKFS13/3/L+a/nOTy7BCCRtP5ATnhI0LKUEKcQgpp8CEMh4ueAOYacP2UCawXc31Lx1kCJQ3/dXospKLjbnvKTqJdDB4ULKQIKSs5NdDOtDYKNE8gzL4P8CkFerOevWlLXNTqSbmnqxs7FemcaAVgv+tQGVXFlsrl60Ei/rAqbtYITpHYWuaj8LGmaw6Od/Y0JYGe8sbwIDAQAB");
                map.put("zlzContext", this);
                // Locale and auth type are fixed; only the connect config and its derived flow id
                // change per call.
                map.put("zlzLocale", "zh_tw_#hant");
                map.put("authType", "CONNECT");

                request.bizConfig = map;
                request.connectConfig = connectConfig;
                request.connectId = BaseFacade.getFlowId(connectConfig);

                // Continues only when the response text contains the exact substring checked
                // below. Any other completion returns silently, with no toast and no payment
                // check.
                connectFacade.startConnect(request, connectResponse -> {
                    String response = connectResponse.toString();
                    LogUtils.d("galaxy startConnect onCompletion: {}", response);

                    String errorCode = "code = 1000";
                    if (!response.contains(errorCode)) {
                        return;
                    }

                    handlePaymentCheck(domain, orderId, faceCode);
                });
            } catch (Exception err) {
                LogUtils.d("galaxy startZoloz failed:", err);
            }
        });
    }

    private void handlePaymentCheck(String domain, String orderId, String faceCode) {
        // A blank domain gives a toast and no request. The domain is used as a prefix with no
        // slash added, so it must end with one: domain "D/", order "42", face code "F" gives
        // "D/api/payment_direct/passface?order=42&face_code=F".
        if (StringUtil.isBlank(domain)) {
            this.runOnUiThread(() -> ToastUtils.show("Payment Check Invalid Params"));
            return;
        }

        String url = String.format("%sapi/payment_direct/passface?order=%s", domain, orderId);

        if (!StringUtil.isBlank(faceCode)) {
            url += "&face_code=" + faceCode;
        }

        LogUtils.d("Galaxy Payment Check URL: {}", url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs these callbacks on an OkHttp worker thread, so every toast is sent through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("galaxy PaymentCheck Call onFailure", e);
                BaseVasSonicWebActivity.this.runOnUiThread(() -> ToastUtils.show("Request Failed"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.d("galaxy Response onSuccess", response.body());

                // A non-2xx status or a missing body closes the response and shows the failure
                // toast.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    BaseVasSonicWebActivity.this.runOnUiThread(() -> ToastUtils.show("Deposit Failed"));
                    return;
                }

                // string() reads the whole body and closes it. A body that is not JSON, or that
                // has no numeric status, throws out of onResponse. A status other than 1 returns
                // with no message at all.
                String result = response.body().string();
                Gson gson = new Gson();
                JsonObject jsonResponse = gson.fromJson(result, JsonObject.class);

                if (jsonResponse.get("status").getAsInt() != 1) {
                    return;
                }

                BaseVasSonicWebActivity.this.runOnUiThread(() -> ToastUtils.show("Deposit Successful"));
            }
        });
    }

    private void bindFacebookEvent() {
        // The CallbackManager is local and is not kept in a field after this method returns.
        // facebookLogin later clicks this same layout button, so it depends on login_button being
        // in the layout.
        CallbackManager mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.login_button);
        if (null != loginButton) {
            loginButton.setPermissions("email", "public_profile");
            // WEB_ONLY makes the SDK log in through a web dialog rather than a native Facebook
            // app.
            loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);
            loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LogUtils.d("facebook:onSuccess: {}", loginResult.getAccessToken());
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    LogUtils.d("facebook:onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    LogUtils.d("facebook:onError", exception);
                }
            });
        }
    }

    private void handleFacebookAccessToken(AccessToken token) {
        LogUtils.d("handleFacebookAccessToken: {}", token);

        // Trades the Facebook token for a Firebase session. Then a forced refresh of the Firebase
        // ID token yields a JWT, sent as window.<oauthCallback>('<jwt>'); for example, callback
        // "onLogin" and token "abc" give javascript:window.onLogin('abc').
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, (task) -> {
                    if (task.isSuccessful()) {
                        LogUtils.d("signInWithCredential:facebook:success");
                        Task<GetTokenResult> idToken = auth.getCurrentUser().getIdToken(/* forceRefresh */ true);
                        idToken.addOnCompleteListener(this, (t) -> {
                                    if (!t.isSuccessful()) {
                                        // Errors are passed as the exception's toString inside a
                                        // "Failure: ..." string, so the page tells failure from
                                        // success by that prefix.
                                        webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, t.getException()));
                                        return;
                                    }
                                    GetTokenResult result = idToken.getResult();
                                    String jwt = result.getToken();
                                    webView.loadUrl(String.format("javascript:window.%s('%s')", oauthCallback, jwt));
                                }
                        );
                    } else {
                        LogUtils.w("signInWithCredential:facebook:failure", task.getException());
                        webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, task.getException()));
                    }
                });
    }

    private void init() {
        // An activity brought to front from an existing task finishes itself at once; onCreate
        // still goes on, so everything after this call must cope with a finishing activity.
        int flags = getIntent().getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    protected void initSonicSession(final String apiUrl) {
        // Clears the failure flag so a new load starts clean; it only stores the URL, and initView
        // does the loading.
        noNetwork = false;
        this.apiURL = apiUrl;
        LogUtils.d("Ready load apiURL={}", apiURL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
    }

    private void checkOrientation(Configuration newConfig) {
        // Any orientation other than landscape, including square or undefined, counts as portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
    }

    protected void resize() {
        // Reads the platform status bar height, leaving 0 if the resource cannot be found. Worked
        // example at 2400 px screen height with a 72 px bar: landscape gives 2400, portrait with a
        // notch gives 2390, portrait without a notch gives 2328. The width is always the full
        // screen width.
        int resourceId = this.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = this.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int phoneWidth = dm.widthPixels;
        int phoneHeight = 0; // 屏幕高度
        int webViewHeight = 0; // web实际高度

        if (isLandscape) {// 横屏使用完整屏幕高度
            phoneHeight = dm.heightPixels;
            webViewHeight = phoneHeight;
        } else {
            // 判断该设备是否带刘海
            boolean isLiuHai = NotchScreenCheck.hasSafeAreaOffset(this);
            if (isLiuHai) {
                phoneHeight = dm.heightPixels - 10;
                webViewHeight = phoneHeight;
            } else {
                // 竖屏不带刘海，减去statusbar高度
                phoneHeight = dm.heightPixels;
                webViewHeight = phoneHeight - statusBarHeight;
            }
        }

        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.width = phoneWidth;
        params.height = webViewHeight;

        webView.setLayoutParams(params);
    }

    private void googleLoginHandler(String callbackName) {
        // The callback name must be stored before launch because the result arrives later, in
        // googleSignInLauncher.
        this.oauthCallback = callbackName;

        Intent signInIntent = googleSignInClient.getSignInIntent();
        googleSignInLauncher.launch(signInIntent);
    }

    /**
     * Registered at construction, like the permission launcher. A failed or cancelled Google task
     * sends nothing to the page. A successful one goes through the same Firebase sign-in and token
     * refresh as the Facebook flow, and ends with window.<oauthCallback>(jwt) or a "Failure: ..."
     * string.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                if (task.isSuccessful()) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (null != account) {
                            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            auth.signInWithCredential(credential).addOnCompleteListener(this, (t) -> {
                                        if (t.isSuccessful()) {
                                            LogUtils.d("signInWithCredential:google:success");
                                            Task<GetTokenResult> idToken = auth.getCurrentUser().getIdToken(/* forceRefresh */ true);
                                            idToken.addOnCompleteListener(this, (p) -> {
                                                        if (!p.isSuccessful()) {
                                                            webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, p.getException()));
                                                            return;
                                                        }
                                                        GetTokenResult tokenResult = idToken.getResult();
                                                        String jwt = tokenResult.getToken();
                                                        webView.loadUrl(String.format("javascript:window.%s('%s')", oauthCallback, jwt));
                                                    }
                                            );
                                        } else {
                                            LogUtils.w("signInWithCredential:google:failure", t.getException());
                                            webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, t.getException()));
                                        }
                                    }
                            );
                        }
                    } catch (Exception e) {
                        LogUtils.w("signInWithCredential:google:failure", e);
                        webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, e.getMessage()));
                    }
                }
            });

    /**
     * One client for every payment-check request; it is initialised during construction, before
     * handlePaymentCheck can run.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy, and JavaScript is turned off, so
        // that no bridge call reaches the activity while it is being torn down.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //线程销毁
        mThread = null;
        // Dropping the handler means a delete thread that finishes after this point would hit a
        // null mHandler when it sends its message.
        mHandler = null;
        super.onDestroy();
    }

    //选择照片
    public void uploadPicture() {
        // Offers camera or album for the pending chooser. Only a cancel (back or outside touch)
        // runs cancelUpload. The camera path with a previous photo skips the permission check,
        // because a photo can only exist after a granted capture.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.uploadPicture));
        //取消
        builder.setOnCancelListener(dialog -> cancelUpload());
        //拍照
        builder.setPositiveButton(getResources().getString(R.string.camera), (dialog, which) -> {
            if (!TextUtils.isEmpty(mLastPhothPath)) {
                mThread = new Thread(() -> {
                    //删除上一张
                    File file = new File(mLastPhothPath);
                    file.delete();
                    mHandler.sendEmptyMessage(1);
                });
                mThread.start();
            } else {
                if (ActivityCompat.checkSelfPermission(BaseVasSonicWebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    //请求权限
                    ActivityCompat.requestPermissions(BaseVasSonicWebActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
                }
            }
        });
        //相册
        builder.setNegativeButton(getResources().getString(R.string.album), (dialog, which) -> {
            chooseAlbumPic();
        });
        builder.create().show();
    }

    // The page's pending file chooser receives null.
    private void cancelUpload() {
        // Each callback is nulled after it is answered, so it is never answered twice;
        // onActivityResult checks both for null to see whether anything is still waiting.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    private void chooseAlbumPic() {
        //开启相册
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), REQUEST_CODE_ALBUM);
    }

    private void takePhoto() {
        //请求相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File newFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID() + "_upload.png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(this, "prod.app_luckycaf3.com.fileProvider", newFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));
        }
        mCurrentPhotoPath = newFile.getAbsolutePath();
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    //相机权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array (an interrupted request) is ignored, which leaves the chooser
        // callback pending. A denial cancels the upload, so the page is not left waiting, and
        // offers a dialog that opens this app's system settings page.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // Permission Denied
                cancelUpload();
                new AlertDialog.Builder(BaseVasSonicWebActivity.this)
                        .setTitle(getResources().getString(R.string.PERMISSION1))
                        .setMessage(getResources().getString(R.string.PERMISSION2))
                        .setNegativeButton(getResources().getString(R.string.PERMISSION3), null)
                        .setPositiveButton(getResources().getString(R.string.PERMISSION4),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                    }
                                }).create().show();
            }
        }
    }

    // 回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the album and camera codes; other codes fall through to super. A result
        // that is not OK answers the page with null.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ALBUM ||
                requestCode == REQUEST_CODE_CAMERA) {
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }
            if (resultCode != RESULT_OK) {
                //置空
                cancelUpload();
            }
            if (resultCode == RESULT_OK) {
                // The camera result comes from the saved path, not from data, because EXTRA_OUTPUT
                // tells the camera where to write. The media scan broadcast makes the new file
                // show up in the gallery.
                Uri result = null;
                if (requestCode == REQUEST_CODE_ALBUM && data != null) {
                    result = data.getData();
                } else if (requestCode == REQUEST_CODE_CAMERA && !TextUtils.isEmpty(mCurrentPhotoPath)) {
                    File file = new File(mCurrentPhotoPath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    result = Uri.fromFile(file);
                    mLastPhothPath = mCurrentPhotoPath;
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                if (uploadMessageAboveL != null) {
                    // When no Uri was found (an OK album result with no data, or an empty photo
                    // path), the Uri[] callback still gets a one-element array holding null.
                    uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                    uploadMessageAboveL = null;
                }
            }
        }
    }

    public void facebookLogin(String callbackName) {
        // Clearing the current token makes the layout login button start a fresh login rather than
        // act on an existing session. The click is posted to the UI thread because JavaScript
        // bridge calls arrive on a background thread.
        this.oauthCallback = callbackName;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            AccessToken.setCurrentAccessToken(null);
        }

        this.runOnUiThread(() -> findViewById(R.id.login_button).performClick());
    }


    public void oauthLogin(String provider, String callbackName) {
        // The provider argument is a Firebase provider id such as "twitter.com"; the result
        // returns to the page through oauthCallback.
        this.oauthCallback = callbackName;
        OAuthProvider.Builder builder = OAuthProvider.newBuilder(provider);
        bindOauthEvent(builder);
    }

    private void bindOauthEvent(OAuthProvider.Builder builder) {
        // A pending result exists when an earlier provider flow was still running, for example
        // after the activity was recreated during it. That result is consumed instead of starting
        // a second flow.
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();
        if (pendingResultTask != null) {
            handleSignInResult(pendingResultTask);
        } else {
            startSignInFlow(firebaseAuth, builder);
        }
    }

    private void handleSignInResult(Task<AuthResult> pendingResultTask) {
        // The success path refreshes the ID token and sends it to the page. A token failure and a
        // sign-in failure both send "Failure: " plus the exception text.
        pendingResultTask
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        LogUtils.d("handleSignInResult:onSuccess: {}");
                        Task<GetTokenResult> idTokenTask = authResult.getUser().getIdToken(/* forceRefresh */ true);
                        idTokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(Task<GetTokenResult> task) {
                                if (!task.isSuccessful()) {
                                    webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, task.getException()));
                                    return;
                                }
                                GetTokenResult result = idTokenTask.getResult();
                                String idToken = result.getToken();
                                webView.loadUrl(String.format("javascript:window.%s('%s')", oauthCallback, idToken));
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtils.d("handleSignInResult:onFailure: {}", e);

                        webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, e));
                    }
                });
    }

    private void startSignInFlow(FirebaseAuth firebaseAuth, OAuthProvider.Builder builder) {
        // Firebase opens the provider's sign-in UI over this activity. The result follows the same
        // token-to-page path as handleSignInResult, with a failure reported the same way.
        firebaseAuth
                .startActivityForSignInWithProvider(/* activity= */ this, builder.build())
                .addOnSuccessListener(
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                LogUtils.d("startSignInFlow:onSuccess: {}");
                                Task<GetTokenResult> idTokenTask = authResult.getUser().getIdToken(/* forceRefresh */ true);
                                idTokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(Task<GetTokenResult> task) {
                                        if (!task.isSuccessful()) {
                                            webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, task.getException()));
                                            return;
                                        }
                                        GetTokenResult result = idTokenTask.getResult();
                                        String idToken = result.getToken();
                                        LogUtils.d("onComplete");
                                        webView.loadUrl(String.format("javascript:window.%s('%s')", oauthCallback, idToken));
                                    }
                                });
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtils.d("startSignInFlow:onFailure: {}", e);
                                webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", oauthCallback, e));
                            }
                        });
    }

    protected void initView() {
        // Each object is exposed to page script as window.<name>. The JSAndroid instance
        // registered as "Android" here is replaced below when a Google client id is configured,
        // since a second registration under the same name takes its place.
        webView.addJavascriptInterface(new JavaScriptInterface(mactivity), "JSInterface");//callJS注入
        webView.addJavascriptInterface(new JSAndroid(mactivity), "Android");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_LaunchOpen(mactivity), "LaunchOpen");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_LaunchClose(mactivity), "LaunchClose");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_Color(mactivity), "Color");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_LogOpen(mactivity), "LogOpen");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_LogClose(mactivity), "LogClose");//callJS注入
        webView.addJavascriptInterface(new JavaScriptInterface_LogTest(mactivity), "LogTest");//callJS注入
        JsBridge jsBridge = new JsBridge(this, webView);
        webView.addJavascriptInterface(jsBridge, "FaceJsBridge");//callJS注入
        //下载方法
        webView.setDownloadListener((String url, String userAgent,
                                     String contentDisposition, String mimetype, long contentLength) -> {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setProgressNumberFormat("%1d MB / %2d MB");
            pd.setCancelable(false);
            pd.show();
            new Thread(new DownloadApk(pd, this, url)).start();
        });

        // The check skips the Google wrapper while the resource still holds an unsubstituted "${"
        // placeholder, so pages only get googleLogin once a real client id is built in.
        if (!getString(R.string.google_web_client_id).startsWith("${")) {
            //注入OAuth js回调方法
            webView.addJavascriptInterface(new JSAndroid(mactivity) {
                @JavascriptInterface
                public void googleLogin(String oauthCallbackName) {
                    Log.d("window.Android", "call: window.Android.googleLogin('" + oauthCallbackName + "')");
                    try {
                        googleLoginHandler(oauthCallbackName);
                    } catch (Exception e) {
                        Log.e("window.Android", "window.Android.googleLogin failure", e);
                    }
                }
            }, "Android");//callJS注入
        }

        // Image hits offer to save the image; returning false after them and after text fields
        // keeps the default long-press handling there, while every other hit type is consumed by
        // returning true.
        webView.setOnLongClickListener((View v) -> {
            final WebView.HitTestResult result = webView.getHitTestResult();
            switch (result.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                    final String url = result.getExtra();
                    String[] items = new String[]{getString(R.string.save_image), getString(R.string.cancel)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(items, (di, id) -> {
                        if (0 == id) {
                            new Thread(() -> {
                                // The save runs on a new thread because both paths do blocking
                                // I/O. An http-style URL is downloaded and decoded; anything
                                // URLUtil rejects is treated as Base64 image data, as a data: URL
                                // would be.
                                if (URLUtil.isValidUrl(url)) {
                                    url2bitmap(url);
                                } else {
                                    savePictureBase64(url);
                                }
                            }).start();
                        }
                    });
                    builder.show();
                    break;
                }
                case WebView.HitTestResult.EDIT_TEXT_TYPE:
                    break;
                default:
                    // 其他类型消费长按事件
                    return true;
            }
            return false;
        });

        // Remote WebView debugging is turned on only in builds marked debuggable in the manifest.
        boolean isDebug = 0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        boolean interceptor = this.shouldInterceptRequest();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("http")) {
                    webView.loadUrl(url);
                } else {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ex) {
                        LogUtils.w("webview shouldOverrideUrlLoading failure", ex);
                    }
                    webView.stopLoading();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                mStart = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                super.onPageFinished(webView, url);
                long end = System.currentTimeMillis();
                LogUtils.i("onPageFinished url={} ({}ms)", url, end - mStart);

                CookieManager cookieManager = CookieManager.getInstance();
                // Third-party cookies are turned on again after every finished page, and the
                // orientation is unlocked, which undoes the landscape lock from fullscreen video.
                cookieManager.setAcceptThirdPartyCookies(BaseVasSonicWebActivity.this.webView, true);
                String cookies = cookieManager.getCookie(url);

                LogUtils.d("onPageFinished Cookies= {}", cookies);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
                // The request-based overload passes only the URL, so both overloads share the same
                // rules below.
                String requestUrl = webResourceRequest.getUrl().toString();
                return shouldInterceptRequest(view, requestUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Rules in order: a null result means the WebView loads the request itself.
                // Interception must be on and the URL non-blank. When apiURL is set, only URLs
                // matching it after RetrofitClient.getCleanURL continue, and an apiURL on a 192.,
                // 127. or 10. host turns interception off.
                if (!interceptor) {
                    return null;
                }

                if (StringUtil.isBlank(url)) {
                    return null;
                }

                boolean isRDomainRequest = StringUtil.isNotBlank(apiURL) && RetrofitClient.getCleanURL(apiURL).equals(RetrofitClient.getCleanURL(url));

                if (StringUtil.isNotBlank(apiURL) && !isRDomainRequest) {
                    return null;
                }
                if (apiURL.matches("https?://(192|127|10)\\..*")) {
                    return null;
                }

                // The file name is everything after the last slash, query included, so
                // "app.js?v=2" does not match an asset named "app.js", and a URL ending in "/"
                // gives an empty name.
                int index = url.lastIndexOf("/");

                if (isSupportStaticAssets() && index != -1) {
                    String fileName = url.substring(index + 1);
                    boolean shouldLoadOfflineResource = offlineResources.contains(fileName);

                    if (shouldLoadOfflineResource) {
                        // The MIME type comes from the suffix alone: .js and .css have their own
                        // types, and every other file is served as text/html.
                        String mimeType = "text/html"; // html or others
                        if (fileName.endsWith(".js")) {
                            mimeType = "application/x-javascript";
                        } else if (fileName.endsWith(".css")) {
                            mimeType = "text/css";
                        }
                        try {
                            InputStream inputStream = getAssets().open("offline/" + fileName);
                            LogUtils.i("Use offline resource for: " + url);
                            WebResourceResponse resourceResponse = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The wildcard CORS header lets the page read these asset
                                // responses from its own origin; the status line is a fixed 200
                                // OK.
                                Map<String, String> responseHeaders = Maps.of("Access-Control-Allow-Origin", "*");

                                resourceResponse = new WebResourceResponse(mimeType, StandardCharsets.UTF_8.name(), 200, "OK", responseHeaders, inputStream);
                            } else {
                                resourceResponse = new WebResourceResponse(mimeType, StandardCharsets.UTF_8.name(), inputStream);
                            }

                            return resourceResponse;
                        } catch (IOException e) {
                            LogUtils.e("Use offline resource", e);
                        }
                    }
                }

                // Anything not served from assets goes to the shared cache interceptor, and its
                // result is wrapped for the WebView; a null here means the WebView loads the URL
                // normally.
                WebResourceResponseAdapter response = WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
                // Only the entry page (a request matching apiURL whose URL contains /m/index.html)
                // is validated, and only when the app is not in single-line mode. A failure marks
                // noNetwork, records the URL through addBlackLine, and returns null.
                if (isRDomainRequest && !AppTestApp.IS_SINGLE_LINE && url.contains("/m/index.html")) {
                    if (response == null) {
                        noNetwork = true;
                        AppTestApp.instance.addBlackLine(url);
                        return null;
                    }

                    // Any 2xx or a 304 passes: 200 and 204 give 2 after integer division and are
                    // accepted, while 301 gives 3 and 404 gives 4 and are rejected.
                    boolean isHttpSuccess = response.getStatusCode() / 100 == 2 || response.getStatusCode() == 304;

                    if (!isHttpSuccess) {
                        noNetwork = true;
                        AppTestApp.instance.addBlackLine(url);
                        return null;
                    }

                    String info = getString(response.getCloneData());
                    // The body must contain at least one of three marker strings, compared without
                    // case; a body with none of them fails the check just as an HTTP error would.
                    if (!StringUtil.containsIgnoreCase(info, "\"root\"")
                            && !StringUtil.containsIgnoreCase(info, "ucbet")
                            && !StringUtil.containsIgnoreCase(info, "\"brand=\"")) {
                        noNetwork = true;
                        AppTestApp.instance.addBlackLine(url);
                        return null;
                    }
                }

                return response;
            }

            // Reads the stream as UTF-8 one char at a time and always closes it. It returns null
            // for a null stream or a read error, and an empty string for an empty body.
            private String getString(InputStream in) {
                if (in == null) {
                    return null;
                }
                StringBuilder result = new StringBuilder();
                try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
                    int c = 0;
                    while ((c = reader.read()) != -1) {
                        result.append((char) c);
                    }
                } catch (IOException e) {
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }
                return result.toString();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtils.e("onReceivedError: " + failingUrl + " " + errorCode + " " + description);
                if (StringUtil.isNotBlank(description) && description.startsWith(ERR_NET)) {
                    noNetwork = true;
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(view, webResourceRequest, webResourceResponse);
                String url = webResourceRequest.getUrl().toString();
                LogUtils.e("onReceivedHttpError: " + url + " " + webResourceResponse.getStatusCode());

                int statusCode = webResourceResponse.getStatusCode();
                // This check uses exact string equality with apiURL, unlike the cleaned comparison
                // in the interceptor, and only 404 and 500 set noNetwork.
                boolean isApiError = Objects.equals(url, apiURL);
                if (isApiError && (404 == statusCode || 500 == statusCode)) {
                    noNetwork = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Every SSL error cancels that load; there is no path here that proceeds.
                sslErrorHandler.cancel();
            }

        });
        webView.setWebChromeClient(new ChromeClients());
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.getSettings().setUserAgentString(RetrofitClient.getUserAgent());

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        if (isSupportZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true); // 显示放大缩小
        }
        // 可以操作WebView的放大缩小，不显示放大缩小按钮
        webSettings.setDisplayZoomControls(false);
        // 设置字体大小百分比
        webSettings.setTextZoom(100);
        // Network images stay blocked until onProgressChanged reaches 100, so text and script load
        // first.
        webSettings.setBlockNetworkImage(true); // 加载完成后再加载网络图片
        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);   // 本地存储
        webSettings.setSavePassword(false);      // 不保存密码，避免安全漏洞导致的Bug
        webSettings.setSaveFormData(false);      // 不保存表单数据，避免安全漏洞导致的Bug
        webSettings.setUseWideViewPort(true); // 绘制图片适应WebView大小
        webSettings.setLoadWithOverviewMode(true);  // 缩放至屏幕的大小
        // Together with setSupportMultipleWindows, this routes window.open through
        // ChromeClients.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 是否允许JS自己打开window
        webSettings.setSupportMultipleWindows(true); // 是否支持多窗口

        webSettings.setMediaPlaybackRequiresUserGesture(false);//视频播放

        //缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式
        // A minimum size of 1 leaves the page's own small font sizes as they are; text zoom is
        // fixed at 100 percent above.
        webSettings.setMinimumFontSize(1);
        // 设置 WebView 最小支持的字体大小
        webSettings.setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else {
            try {
                Method method = WebSettings.class.getMethod("setMixedContentMode", int.class);
                method.invoke(webSettings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            } catch (Exception e) {
                Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
            }
        }

        // load url
        webView.loadUrl(apiURL);
        // The cache interceptor gets the same URL and user agent as the WebView, so its requests
        // for this page match the WebView's.
        WebViewCacheInterceptorInst.getInstance().loadUrl(apiURL, webView.getSettings().getUserAgentString());
    }

    public void url2bitmap(String url) {
        // Runs on the worker thread started by the long-press handler. The cast throws for
        // non-HTTP connections, and any failure shows the failure toast. A stream that does not
        // decode to a bitmap returns with no toast at all.
        try {
            URLConnection conn = new URL(url).openConnection();
            int contentLength = ((HttpURLConnection) conn).getContentLength();
            conn.connect();
            try (InputStream is = conn.getInputStream();
                 BufferedInputStream bis = contentLength > 0
                         ? new BufferedInputStream(is, contentLength)
                         : new BufferedInputStream(is)) {
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                if (null != bitmap) {
                    this.save2Album(bitmap);
                }
            }
        } catch (Exception e) {
            this.runOnUiThread(() -> ToastUtils.show(getResources().getText(R.string.save_failed)));
            LogUtils.e("save Bitmap image failed", e);
        }
    }

    private void save2Album(Bitmap image) {
        // Writes <millis>.jpg into DCIM/Camera on shared external storage at JPEG quality 100. If
        // that folder does not exist, the stream constructor throws and the failure toast is
        // shown.
        String savePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        File file = new File(savePath, System.currentTimeMillis() + ".jpg");

        try (FileOutputStream fos = new FileOutputStream(file);) {
            // 通过io流的方式来压缩保存图片
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

            // 保存图片后发送广播通知更新数据库
            this.runOnUiThread(() -> {
                Uri uri = Uri.fromFile(file);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                ToastUtils.show(getResources().getText(R.string.save_success));
            });
        } catch (Exception e) {
            this.runOnUiThread(() -> ToastUtils.show(getResources().getText(R.string.save_failed)));
            LogUtils.e("save Bitmap image failed", e);
        }
    }

    private boolean savePictureBase64(String imgData) {
        // Drops everything up to and including the first comma, so "data:image/png;base64,AAAA"
        // leaves "AAAA". With no comma, indexOf gives -1 and the whole string is kept.
        String base64 = imgData.substring(imgData.indexOf(",") + 1);
        String savePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        // Saved as <millis>.png in DCIM/Camera, with a media scan broadcast so the gallery picks
        // it up.
        File file = new File(savePath, System.currentTimeMillis() + ".png");
        String filePath = file.toString();
        try (OutputStream out = new FileOutputStream(filePath);) {
            byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] <= 0) {
                    buffer[i] += 256;
                }
            }
            out.write(buffer);
            out.flush();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            this.runOnUiThread(() -> {
                sendBroadcast(intent);
                ToastUtils.show(getResources().getText(R.string.save_success));
            });
            return true;
        } catch (Exception e) {
            LogUtils.e("save base64 image failed", e);
            this.runOnUiThread(() -> ToastUtils.show(getResources().getText(R.string.save_failed)));
            return false;
        }
    }

    @Override
    protected void onResume() {
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one, so
        // they must stay paired with the activity lifecycle.
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers(); //恢复pauseTimers ,恢复所有 pauseTimers之前的状态
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
            webView.pauseTimers(); //暂定所有，用于重要页面，用了会影响其他页面的显示
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The URL is only logged. Back steps through WebView history first; after that, any key
        // other than the volume keys opens a confirmation dialog that cannot be cancelled, and its
        // positive button finishes the activity.
        String url = StringUtil.isBlank(webView.getUrl()) ? "" : webView.getUrl();

        LogUtils.d("onKeyDown url={}", url);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            LogUtils.d("onKeyDown goBack url={}", url);
            this.webView.goBack();
            return true;
        }
        // Once finishing, keys go to the default handling, so no second exit dialog is stacked.
        if (isFinishing()) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onKeyDown(keyCode, event);
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alertDialog1))
                    .setMessage(getResources().getString(R.string.alertDialog2))
                    .setNeutralButton(getResources().getString(R.string.alertDialog3),
                            (dialog, which) -> {
                                dialog.dismiss();
                            })
                    .setPositiveButton(getResources().getString(R.string.alertDialog4),
                            (dialog, which) -> {
                                finish();
                                dialog.dismiss();
                            }).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            return true;
        }
    }

    // 打开系统浏览器
    private void openSystemBrowser(Uri uri) {
        // intent: URIs are parsed into full intents. Adding CATEGORY_BROWSABLE and clearing the
        // component make the system resolve the intent to an app that accepts browsable links, not
        // to a component named in the URI.
        try {
            Intent external = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            external.addCategory(Intent.CATEGORY_BROWSABLE);
            external.setComponent(null);
            startActivity(external);
        } catch (Exception ex) {
            LogUtils.e("openSystemBrowser failure", ex);
        }
    }

    public void generateFcmToken(String callbackName) {
        // The FCM token arrives asynchronously and goes to window.<callbackName>, with a "Failure:
        // ..." string on error; this uses its own callback name, not oauthCallback.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                LogUtils.d("fetching FCM registration token failed", task.getException());
                webView.loadUrl(String.format("javascript:window.%s('Failure: %s')", callbackName, task.getException()));
                return;
            }
            // Get new FCM registration token
            String token = task.getResult();
            LogUtils.d("generate fcm token");
            webView.loadUrl(String.format("javascript:window.%s('%s')", callbackName, token));
        });
    }

    /**
     * 比较两个版本号版本号 a 版本>b 版本返回true
     *
     * @param a 版本1
     * @param b 版本2
     * @return boolean true: a大 false: b大或相等 或错误数据
     */
    public static boolean compareVersions(String a, String b) {
        // Null or empty input returns false. Parts are split on dots and compared as integers.
        // Non-numeric parts throw NumberFormatException. Same length: "1.3" vs "1.2" is true,
        // while "1.2.3" vs "1.2.4" and equal versions are false.
        if (a == null || b == null || TextUtils.equals(a, "") || TextUtils.equals(b, "")) {
            return false;
        }
        String[] versionArr1 = a.split("\\.");
        String[] versionArr2 = b.split("\\.");
        boolean isNewer = false;
        if (versionArr1.length == versionArr2.length) {
            for (int i = 0; i < versionArr1.length; i++) {
                if (Integer.parseInt(versionArr1[i]) > Integer.parseInt(versionArr2[i])) {
                    isNewer = true;
                    break;
                } else if (Integer.parseInt(versionArr1[i]) < Integer.parseInt(versionArr2[i])) {
                    isNewer = false;
                    break;
                }
            }
        } else if (versionArr1.length > versionArr2.length) {
            // 版本有位数差
            isNewer = false;
            for (int i = 0; i < versionArr2.length; i++) {
                if (Integer.parseInt(versionArr1[i]) > Integer.parseInt(versionArr2[i])) {
                    isNewer = true;
                    break;
                } else if (Integer.parseInt(versionArr1[i]) < Integer.parseInt(versionArr2[i])) {
                    isNewer = false;
                    break;
                }

                // 前面都相同，但最后一位没相同
                if (Integer.parseInt(versionArr1[i]) == Integer.parseInt(versionArr2[i])) {
                    if (i == versionArr2.length - 1) {
                        isNewer = true;

                        // 多余
                        for (i++; i < versionArr1.length; i++) {
                            if (Integer.parseInt(versionArr1[i]) != 0) {
                                isNewer = true;
                                break;
                            } else {
                                if (i == versionArr1.length - 1) {
                                    isNewer = false;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            // 版本有位数差
            isNewer = false;
            // a shorter than b: a difference in a's parts decides, so "2" vs "1.9" is true; if all
            // of a's parts are equal, the result stays false, so "1.2" vs "1.2.1" and "1" vs "1.5"
            // both give false.
            for (int i = 0; i < versionArr1.length; i++) {
                if (Integer.parseInt(versionArr1[i]) > Integer.parseInt(versionArr2[i])) {
                    isNewer = true;
                    break;
                } else if (Integer.parseInt(versionArr1[i]) < Integer.parseInt(versionArr2[i])) {
                    isNewer = false;
                    break;
                }

                // 前面都相同，但最后一位没相同
                if (Integer.parseInt(versionArr1[i]) == Integer.parseInt(versionArr2[i])) {
                    if (versionArr1.length != 1) {
                        if (i == versionArr1.length - 1) {
                            isNewer = false;
                            break;
                        }
                    }
                }
            }
        }

        return isNewer;
    }

    public void constraintUpdate() {
        // These request parameters are fixed values; the update manager fetches from the same
        // update URL used by the check in onCreate.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", "YOUR_APP_KEY");
        params.put("appVersion", AppUpdateUtils.getVersionName(this));
        params.put("key1", "value2");
        params.put("key2", "value3");

        new UpdateAppManager.Builder()
                //当前Activity
                .setActivity(this)
                //实现httpManager接口的对象
                .setHttpManager(new OkGoUpdateHttpUtil())
                //更新地址
                .setUpdateUrl(AppTestApp.Companion.getGetupdata())
                .handleException(e -> e.printStackTrace())
                .setPost(false)
                .setParams(params)
                //自定义顶部图片
                .setTopPic(R.mipmap.top_8)
                //波浪的颜色
                .setThemeColor(0xffffac5d)
                .setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {

                    @Override
                    public void onUpdateNotifyDialogCancel(UpdateAppBean updateApp) {
                    }

                })
                .build()
                .checkNewApp(new UpdateCallback() {
                    /**
                     * 解析json,自定义协议
                     *
                     * @param json 服务器返回的json
                     * @return UpdateAppBean
                     */
                    @Override
                    protected UpdateAppBean parseJson(String json) {

                        // The server JSON is only parsed to make sure it is valid; every field
                        // comes from updateInfo fetched in onCreate, so that callback must have
                        // run first. If the body is not JSON, the bean is returned with none of
                        // these fields set.
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        try {
                            new JSONObject(json);
                            updateAppBean
                                    //（必须）是否升级
                                    .setUpdate("Yes")
                                    //（必须）新版本号，
                                    .setNewVersion(updateInfo.getVersion())
                                    //（必须）下载地址
                                    .setApkFileUrl(updateInfo.getUrl())
                                    //（必须）更新内容
                                    .setUpdateLog(updateInfo.getDescription())
                                    //（ 大小，不设置不显示大小，可以不设置）
                                    .setTargetSize("7M")
                                    //强制更新
                                    .setConstraint(true)
                                    //设置md5
                                    .setNewMd5("b97bea014531123f94c3ba7b7afbaad2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return updateAppBean;
                    }

                    @Override
                    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                        // Every parsed response is shown as an update dialog, and
                        // setConstraint(true) above marks the update as forced.
                        updateAppManager.showDialogFragment();
                    }

                    /**
                     * 网络请求之前
                     */
                    @Override
                    public void onBefore() {
                        // The progress dialog opened here is closed in onAfter, which brackets the
                        // network request.
                        CProgressDialogUtils.showProgressDialog(BaseVasSonicWebActivity.this);
                    }

                    /**
                     * 网路请求之后
                     */
                    @Override
                    public void onAfter() {
                        CProgressDialogUtils.cancelProgressDialog(BaseVasSonicWebActivity.this);
                    }

                    /**
                     * 没有新版本
                     */
                    @Override
                    public void noNewApp(String error) {
                        ToastUtils.show("没有新版本");
                    }
                });
    }

    //region static class
    static class TakePhotoHandler extends Handler {
        /**
         * Any message sent to this handler starts takePhoto, whatever its what value. It runs on
         * the looper it was created on, which is the main thread when made in onCreate.
         */
        private BaseVasSonicWebActivity activity;

        TakePhotoHandler(BaseVasSonicWebActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            activity.takePhoto();
        }
    }
    //endregion

    class ChromeClients extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
            // Fullscreen is declined, by hiding the view at once, for pages whose URL matches the
            // lotto h5 pattern or when isFullyOpenVideo is false. Otherwise the screen is locked
            // to landscape and made fullscreen before the check for an existing view.
            if (!webView.getUrl().matches(".*/m/lotto.*?-h5/.*") && BaseVasSonicWebActivity.this.isFullyOpenVideo()) {
                //强制横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                //全屏
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                //如果一个视图已经存在，那么立刻终止
                if (mView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mView = view;
                // Real metrics include system bar areas, so the video view covers the whole
                // physical screen while the WebView is hidden.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int realWidth = dm.widthPixels;
                int realHeight = dm.heightPixels;
                frameLayout.addView(mView, new ViewGroup.LayoutParams(realWidth, realHeight));
                callback = customViewCallback;
                webView.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                customViewCallback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            // The WebView is shown again even when there is no custom view. Afterwards the
            // orientation is forced to portrait; onPageFinished later sets it back to unspecified.
            webView.setVisibility(View.VISIBLE);
            if (mView == null) {
                return;
            }
            frameLayout.setVisibility(View.GONE);
            frameLayout.removeView(mView);
            callback.onCustomViewHidden();
            mView = null;
            super.onHideCustomView();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // The alert is shown natively and result.cancel is called at once, so page script
            // continues without waiting for the user to press OK.
            new AlertDialog.Builder(BaseVasSonicWebActivity.this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                            (dialog, which) -> dialog.dismiss())
                    .show();
            result.cancel();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // 新窗口中的跳转交给系统浏览器打开
            WebView popupWebView = new WebView(BaseVasSonicWebActivity.this);
            popupWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView2, WebResourceRequest webResReq) {
                    openSystemBrowser(webResReq.getUrl());
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView2, String url) {
                    return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView2, WebResourceRequest webResReq) {
                    return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(webResReq)));
                }

                @Override
                public void onReceivedSslError(WebView webView2, SslErrorHandler sslErrorHandler, SslError sslError) {
                    sslErrorHandler.cancel();
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtils.e("webview onProgressChanged: " + newProgress);
            // Runs each time progress reaches 100. It unblocks images, reports the load result,
            // and, only without a network failure, closes the splash after the delay chosen by
            // isAutoCloseSplash.
            if (newProgress >= 100) {
                webSettings.setBlockNetworkImage(false);
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
                int delay = 500;

                if (!isAutoCloseSplash()) {
                    delay = 10000;
                }

                onWebViewDidLoad(!noNetwork);


                // 关闭加载页面
                if (!noNetwork) {
                    new Handler().postDelayed(() -> {
                        // The visibility check makes repeated 100 percent events harmless: only
                        // the first one that finds the splash visible hides it and cancels the
                        // dialog.
                        if (rl_loading.getVisibility() != View.GONE) {
                            rl_loading.setVisibility(View.GONE);
                            dialog.cancel();
                        }
                    }, delay);
                }

                // Unless the app token is "0", the page receives an adjust-init CustomEvent
                // carrying the app token, the Google ad id and the Adjust id, with blank ids sent
                // as empty strings.
                if (!"0".equals(AppTestApp.ADJUST_APP_TOKEN)) {
                    Adjust.getGoogleAdId(mactivity, adid -> webView.loadUrl(String
                            .format("javascript:(function() { var e = new CustomEvent('adjust-init',{detail:{ad_app_token:'%s',gps_adid:'%s',ad_id:'%s'}}); document.dispatchEvent(e)})()",
                                    AppTestApp.ADJUST_APP_TOKEN,
                                    StringUtil.defaultIfBlank(adid, ""),
                                    StringUtil.defaultIfBlank(Adjust.getAdid(), ""))));
                }
            }
        }

        /**
         * Older WebView versions call these openFileChooser overloads through reflection; all
         * three store the single-Uri callback and open the same picker.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.i("test", "openFileChooser 1");
            uploadMessage = uploadMsg;
            uploadPicture();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.i("test", "openFileChooser 2");
            uploadMessage = uploadMsg;
            uploadPicture();
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {
            Log.i("test", "openFileChooser 3");
            uploadMessage = uploadMsg;
            uploadPicture();
        }

        /**
         * Returning true tells the WebView this callback will be answered later, by
         * onActivityResult or cancelUpload.
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.i("test", "openFileChooser 4:" + filePathCallback.toString());
            uploadMessageAboveL = filePathCallback;
            uploadPicture();
            return true;
        }
    }

    //启动屏相关
    public class JavaScriptInterface_LaunchOpen {
        private Activity activity;

        public JavaScriptInterface_LaunchOpen(Activity activity) {
            this.activity = activity;
        }

        /**
         * Bridge methods run on a WebView background thread, so the view changes are posted to the
         * UI thread through webView.
         */
        @JavascriptInterface
        public void Open() {
            LogUtils.d("Open");
            try {
                webView.post(() -> {
                    rl_loading.setVisibility(View.VISIBLE);
                    dialog.show();
                });
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }
    }

    public class JavaScriptInterface_LaunchClose {
        private Activity activity;

        public JavaScriptInterface_LaunchClose(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void Close() {
            LogUtils.d("window.LaunchClose.Close()");
            try {
                webView.postDelayed(() -> {
                    rl_loading.setVisibility(View.GONE);
                    dialog.cancel();
                }, 500);
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }

        @JavascriptInterface
        public void Close(int delay) {
            LogUtils.d("Close " + delay);
            try {
                Thread.sleep(delay);
                webView.post(() -> {
                    rl_loading.setVisibility(View.GONE);
                    dialog.cancel();
                });
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }

        }
    }


    //color 颜色
    public class JavaScriptInterface_Color {
        private Activity activity;

        public JavaScriptInterface_Color(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void setColors(final String value) {
            LogUtils.d("setColors= " + value);
            try {
                int color = Color.parseColor(value);//将颜色字符串转为int类型
                webView.post(() -> {
                    // 设置状态栏颜色
                    StatusBarCompat.setStatusBarColor(BaseVasSonicWebActivity.this, color);
                });
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }
    }

    //日志相关
    public class JavaScriptInterface_LogOpen {
        private Activity activity;

        public JavaScriptInterface_LogOpen(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void Open() {
            Log.e("Web", "LogOpen");
            try {
                webView.post(() -> {
                    btnTest.setVisibility(View.VISIBLE);
                    tvTest.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }
    }

    public class JavaScriptInterface_LogClose {
        private Activity activity;

        public JavaScriptInterface_LogClose(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void Close() {
            LogUtils.d("LogOpen");
            try {
                webView.post(() -> {
                    btnTest.setVisibility(View.GONE);
                    tvTest.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }
    }

    public class JavaScriptInterface_LogTest {
        private Activity activity;

        public JavaScriptInterface_LogTest(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void setText(String value) {
            LogUtils.d("setText= " + value);
            try {
                webView.post(() -> tvTest.setText(tvTest.getText().toString() + "\n" + value));
            } catch (Exception e) {
                LogUtils.e("error= " + e);
            }
        }
    }

    /**
     * js注入通用
     */
    public class JavaScriptInterface {
        /**
         * General bridge exposed to the page as window.JSInterface.
         */
        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        //清除Webview紀錄（全清）
        @JavascriptInterface
        public void clearCache() {
            // The WebView cache, history and form data are cleared in posted tasks on the UI
            // thread. The app cache directory itself is deleted right away on the bridge thread.
            // All cookies are then removed, after CookieSyncManager is created as older platform
            // versions require.
            LogUtils.d("clearCache x5");
            try {
                webView.post(() -> webView.clearCache(true));
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache2");
            try {
                webView.post(() -> webView.clearHistory());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache3");
            try {
                webView.post(() -> webView.clearFormData());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache4");
            try {
                deleteDir(getCacheDir());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache5");
            ToastUtils.show(getResources().getString(R.string.cleanCache));
            LogUtils.d("clearCache6");
            try {
                CookieSyncManager.createInstance(mactivity);
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }
            LogUtils.d("clearCache8");
        }

        //清除Webview紀錄（全清），并执行传入的js
        @JavascriptInterface
        public void clearCache(final String code) {
            // Does the same clearing as the no-argument form, then runs the given script with a
            // "javascript:" prefix. Because post keeps order, the script runs after the clearing
            // tasks queued above.
            LogUtils.d("clearCache x5");
            try {
                webView.post(() -> webView.clearCache(true));
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache2");
            try {
                webView.post(() -> webView.clearHistory());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache3");
            try {
                webView.post(() -> webView.clearFormData());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache4");
            try {
                deleteDir(getCacheDir());
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }

            LogUtils.d("clearCache5");
            ToastUtils.show(getResources().getString(R.string.cleanCache));
            LogUtils.d("clearCache6");
            try {
                CookieSyncManager.createInstance(mactivity);
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                LogUtils.d("error= " + e);
            }
            LogUtils.d("clearCache8");
            try {
                if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.post(() -> webView.loadUrl("javascript:" + code));
                } else {
                    // evaluateJavascript returns the script's result to the callback, which only
                    // logs it.
                    webView.post(() ->
                            webView.evaluateJavascript("javascript:" + code, value -> Log.e("X5_Activitys ", "callJS onReceiveValue= " + value)));
                }
                Log.e("X5_Activitys ", "callJS= " + code);
            } catch (Exception e) {
                Log.e("X5_Activitys ", "callJS error= " + e);
            }
        }
    }

}
