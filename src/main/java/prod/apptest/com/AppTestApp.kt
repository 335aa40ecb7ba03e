/*
 * Sets up the app process at startup and keeps a small amount of persisted state.
 * attachBaseContext runs first and gives each non-main process its own WebView data directory.
 * onCreate then sets `instance`, loads the manifest metadata and runs its init steps in a fixed
 * order: initBasicInfo fills the companion fields, initCacheKey derives preference keys from
 * `appnames`, and initCache uses those keys and `VERSION`. Later it configures the WebView
 * resource cache and the push and attribution SDKs. The remaining accessors read and write
 * SharedPreferences under keys suffixed with `appnames`, and other classes read the companion
 * fields as process-wide state.
 */
package prod.apptest.com

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.multidex.MultiDexApplication
import cn.jpush.android.api.JPushInterface
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils
import com.xiasuhuei321.loadingdialog.manager.StyleManager
import com.xiasuhuei321.loadingdialog.view.LoadingDialog
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.Date
import prod.apptest.com.api.RetrofitClient
import prod.apptest.com.api.modal.Domain
import prod.apptest.com.net.Listinfo
import prod.apptest.com.utils.DeviceUuidFactory
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.utils.StringUtil
import prod.apptest.com.utils.SystemUtil
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import ren.yale.android.cachewebviewlib.CacheType
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig

class AppTestApp : MultiDexApplication() {
    private lateinit var appInfo: ApplicationInfo
    private lateinit var mSharedPreferences: SharedPreferences
    /**
     * Wall-clock start of onCreate, used only to log how long startup took.
     */
    private var mStart: Long = 0

    /**
     * Configured in onCreate and then installed as the global LoadingDialog style.
     */
    var styleManager =
        StyleManager()

    var listinfo: Listinfo?=null


    var APIURL = ""

    /**
     * Read by the delayed Adjust callbacks; if it is still null when they fire, the injected
     * script is silently skipped.
     */
    var webView: WebView? = null

    /**
     * WebView.setDataDirectorySuffix exists only from API 28, so older versions return at once.
     * Any failure here is logged and startup continues.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            var processName: String? = getProcessName(base)
            var suffix = ""
            val packageName: String = base.packageName
            // A null process name also lands here, because it never equals the package name, and
            // then the package name itself becomes the suffix. For example, process "pkg:push"
            // uses the directory app_webview_pkg:push.
            if (!TextUtils.equals(packageName, processName)) {
                if (TextUtils.isEmpty(processName)) {
                    processName = packageName
                }
                WebView.setDataDirectorySuffix(processName!!)
                suffix = "_$processName"
            }
            // The main process keeps an empty suffix, so it checks the default app_webview
            // directory's lock file.
            tryLockOrRecreateFile(base, suffix)
        } catch (throwable: Exception) {
            LogUtils.e("webview setDataDirectorySuffix failure", throwable)
        }
    }

    /**
     * Does nothing when the lock file is absent. Otherwise it opens the file read-write, takes and
     * releases a lock, and on any exception deletes the file and tries to recreate it empty.
     */
    private fun tryLockOrRecreateFile(base: Context, suffix: String) {
        val dataFile =
            File("${base.dataDir.absolutePath}/app_webview$suffix/webview_data.lock")
        LogUtils.d("webview dir lock={}", dataFile.absolutePath)
        if (dataFile.exists()) {
            try {
                RandomAccessFile(dataFile, "rw").use { randomAccessFile ->
                    val fileChanel: FileChannel = randomAccessFile.channel
                    // A held lock makes tryLock return null, and assigning that to the non-null
                    // FileLock throws, so a busy lock takes the same path as any other failure:
                    // the file is closed, deleted and recreated.
                    val fileLock: FileLock = fileChanel.tryLock()
                    fileLock.close()
                }
            } catch (throwable: Exception) {
                // The delete result decides the next step: if the file was already gone or could
                // not be deleted, createFile creates nothing.
                val delete = if (dataFile.exists()) dataFile.delete() else false
                createFile(dataFile, delete)
            }
        }
    }

    /**
     * Creates the file only after a successful delete and only if it is still absent; errors are
     * printed, not rethrown.
     */
    private fun createFile(dataFile: File, delete: Boolean) {
        try {
            if (delete) {
                if (!dataFile.exists()) {
                    dataFile.createNewFile()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        // Assigned before super.onCreate so code that reaches the companion `instance` during
        // startup finds it set.
        instance = this
        super.onCreate()
        mStart = System.currentTimeMillis()
        // If the metadata cannot be loaded, onCreate returns here and every later step is skipped,
        // including the mSharedPreferences assignment.
        appInfo = try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e("Load build args failed", e)
            return
        }
        styleManager.Anim(false)
            .repeatTime(0)
            .contentSize(LinearLayout.LayoutParams.MATCH_PARENT)
            .intercept(true)
        LoadingDialog.initStyle(styleManager)

        mSharedPreferences = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE)
        // The order matters: initBasicInfo sets `appnames` and `VERSION`, initCacheKey
        // dereferences `appnames` with !!, and initCache needs both the keys and `VERSION`.
        initBasicInfo()
        initCacheKey()
        initCache()
        initWebView()
        initJPush()
        initAppsFlyer()
        initAdjust()
        initOpenInstall()
        fixOppoAssetManager()
        val usage: Long = System.currentTimeMillis() - mStart
        LogUtils.d("onCreate elapsed: ${usage}ms")
    }

    /**
     * "0" is the default initBasicInfo stores when the metadata key is missing, so it counts as
     * unset here, the same as a blank key.
     */
    private fun initOpenInstall() {
        if (!OPENINSTALL_APPKEY.isBlank() && OPENINSTALL_APPKEY != "0") {
            LogUtils.i("OpenInstall.preInit: {}", OPENINSTALL_APPKEY)
            OpenInstall.preInit(applicationContext)
        }
    }

    /**
     * A blank stored version (first run) or one that differs from the metadata clears the cached
     * domain route to "[]" and the last URL to "". For example, stored "1.2" against metadata
     * "1.3" clears both. The current version is then always stored.
     */
    private fun initCache() {
        val lastVersion: String = getPreferenceAppVersion()!!
        val currVersion: String? = VERSION
        if (StringUtil.isBlank(lastVersion) || VERSION != lastVersion) {
            setDomainRoute(emptyList())
            setLastUrl("", false)
        }
        setPreferenceAppVersion(currVersion)
    }

    private fun initJPush() {
        // A missing key, a blank key or "0" all skip JPush entirely.
        val jPushAppKey: String = appInfo.metaData.getString("JPUSH_APPKEY") ?: return
        if (StringUtil.isBlank(jPushAppKey) || jPushAppKey == "0") return
        JPushInterface.setDebugMode(false)
        /*
        初始化 JPush
        */
        JPushInterface.init(this)
        // Read with get().toString() so a numeric manifest value still yields a tag.
        val jPushTag: String? = appInfo.metaData.get("JPUSH_TAG")?.toString()
        if (StringUtil.isNotBlank(jPushTag) && jPushTag != "0") {
            // The uppercased tag is added 21 seconds later on the main looper, with sequence
            // number 1.
            Handler(Looper.getMainLooper())
                .postDelayed(
                    { JPushInterface.addTags(this, 1, setOf(jPushTag!!.uppercase())) },
                    21000L
                )
        }
    }

    /**
     * Adds the fixed "DEV" tag with the same sequence number as the delayed tag in initJPush.
     */
    @Suppress("unused")
    private fun addDevTag() {
        JPushInterface.addTags(this, 1, setOf("DEV"))
    }

    private fun initAppsFlyer() {
        // Only the exact value "0" skips; the key is trimmed before use, and null is passed as
        // init's second argument.
        if (APPSFLYER_KEY == "0") return
        val dlKey: String? = null
        AppsFlyerLib.getInstance().init(APPSFLYER_KEY.trim(), dlKey, this)
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Starts Adjust in the production environment with warning-level logs. Any exception during
     * setup is logged as a warning rather than thrown.
     */
    private fun initAdjust() {
        if (ADJUST_APP_TOKEN == "0") return
        try {
            val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
            val adjustConfig = AdjustConfig(this, ADJUST_APP_TOKEN.trim(), environment)
            adjustConfig.setLogLevel(LogLevel.WARN)
            // Both this listener and the session listener below do the same thing once a non-blank
            // adid is present: after 5 seconds they dispatch an 'adjust-init' DOM event carrying
            // the untrimmed token and the adid into whatever page `webView` holds.
            adjustConfig.setOnAttributionChangedListener { attribution ->
                if (attribution?.adid != null && !attribution.adid.isBlank()) {
                    Handler(Looper.getMainLooper())
                        .postDelayed(
                            {
                                webView?.loadUrl(
                                    String.format(
                                        "javascript:(function() { var e = new CustomEvent('adjust-init',{detail:{ad_app_token:'%s',ad_id:'%s'}}); document.dispatchEvent(e)})()",
                                        ADJUST_APP_TOKEN,
                                        StringUtil.defaultIfBlank(attribution.adid, "")
                                    )
                                )
                            },
                            5000L
                        )
                }
            }
            adjustConfig.setOnSessionTrackingSucceededListener { success ->
                if (success?.adid != null && !success.adid.isBlank()) {
                    Handler(Looper.getMainLooper())
                        .postDelayed(
                            {
                                webView?.loadUrl(
                                    String.format(
                                        "javascript:(function() { var e = new CustomEvent('adjust-init',{detail:{ad_app_token:'%s',ad_id:'%s'}}); document.dispatchEvent(e)})()",
                                        ADJUST_APP_TOKEN,
                                        StringUtil.defaultIfBlank(success.adid, "")
                                    )
                                )
                            },
                            5000L
                        )
                }
            }
            Adjust.onCreate(adjustConfig)
            // Registered after Adjust.onCreate, so activities started from here on are reported
            // through these callbacks.
            registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        } catch (e: Exception) {
            LogUtils.w("initAdjust failure", e)
        }
    }

    /**
     * When the system model string contains the checked marker, reflection fetches the runtime's
     * FinalizerWatchdogDaemon singleton and invokes `stop` from its superclass. Throwable is
     * caught, so a missing class or blocked reflective access only logs a warning.
     */
    private fun fixOppoAssetManager() {
        val modelId = SystemUtil.getSystemModel()
        if (!TextUtils.isEmpty(modelId) && modelId.contains("OPPO")) {
            try {
                val clazz = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                val method = clazz.superclass.getDeclaredMethod("stop")
                method.isAccessible = true
                val field = clazz.getDeclaredField("INSTANCE")
                field.isAccessible = true
                val obj = field[null]
                method.invoke(obj)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                LogUtils.w("fixOppoAssetManager failure", throwable)
            }
        }
    }

    /**
     * Copies manifest metadata into the companion fields. Missing keys fall back to these
     * defaults: isSingleLine 0 gives false, the three SDK keys become "0", and device becomes 1.
     */
    private fun initBasicInfo() {
        appDesktopName = appInfo.metaData.getString("appName")
        merchantValue = appInfo.metaData.getString("merchant")
        merchant_urlValue = appInfo.metaData.getString("merchant_url")
        VERSION = appInfo.metaData.getString("version")
        BACKUP_DOMAIN = appInfo.metaData.getString("backupDomain")
        IS_SINGLE_LINE = 1 == appInfo.metaData.getInt("isSingleLine", 0)
        AFFILIATE_CODE = StringUtil.lowerCaseAndTrim(appInfo.metaData.getString("affiliateCode", ""))
        APPSFLYER_KEY = appInfo.metaData.getString("APPSFLYER_KEY", "0")
        ADJUST_APP_TOKEN = appInfo.metaData.getString("ADJUST_APP_TOKEN", "0")
        OPENINSTALL_APPKEY = appInfo.metaData.getString("com.openinstall.APP_KEY", "0")
        DEVICE = appInfo.metaData.getInt("device", 1)
        AGENT_NAME = appInfo.metaData.getString("AGENT_NAME")

        // `appnames` mirrors the merchant value and becomes the host prefix of the update URL, so
        // a missing merchant puts "null" into that host.
        appnames = merchantValue
        getupdata = "https://" + appnames + ".www.app-updates.example/api/app/latest?os=android"

        LogUtils.customTagPrefix = "TCG_log"
        LogUtils.i("applicationId={}, packageName={}", "prod.app_luckycaf3.com", applicationContext.packageName)
        LogUtils.i("merchantValue={}", merchantValue)
        LogUtils.i("merchant_urlValue={}", merchant_urlValue)
        LogUtils.i("merchant_appnames={}", appnames)
        LogUtils.i("getupdata={}", getupdata)
        LogUtils.i("backupDomain={}", BACKUP_DOMAIN)
        LogUtils.i("affiliateCode={}", AFFILIATE_CODE)
        LogUtils.i("device={}", DEVICE)
        val deviceUuidFactory = DeviceUuidFactory(this)
        val uuid = deviceUuidFactory.getUuid()
        LogUtils.i("UUID={}", uuid)
        // The device UUID and version are handed to RetrofitClient for its user agent.
        RetrofitClient.setUserAgent(this, VERSION, uuid)
        ToastUtils.init(this)
        // Toasts appear bottom-centred, lifted by the toast_y_offset dimension and drawn with the
        // transient_notification layout.
        ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, resources.getDimensionPixelSize(R.dimen.toast_y_offset))
        ToastUtils.setView(R.layout.transient_notification)
    }

    /**
     * With `appnames` "shop", the keys become "cache_shop_domainRoute", "access_shop_domainRoute",
     * "cache_shop_lastUrl" and "access_shop_lastUrl". A null `appnames` throws here.
     */
    private fun initCacheKey() {
        CACHE_DOMAIN_ROUTE = getKey("cache", appnames!!, "domainRoute")
        ACCESS_DOMAIN_ROUTE = getKey("access", appnames!!, "domainRoute")
        CACHE_LAST_URL = getKey("cache", appnames!!, "lastUrl")
        ACCESS_LAST_URL = getKey("access", appnames!!, "lastUrl")
    }

    private fun initWebView() {
        val configurator = CacheExtensionConfig()
        // JSON responses become cacheable, while html, htm and swf files are excluded from the
        // cache.
        configurator.addExtension("json").removeExtension("html").removeExtension("htm")
        configurator.removeExtension("swf")
        // The cache lives under cacheDir/web_view_cache with a 100 MiB cap (104,857,600 bytes) and
        // 15-second timeouts. It is built once and handed to the shared interceptor instance.
        WebViewCacheInterceptor.Builder(this)
            .setCachePath(File(cacheDir, CACHE_NAME))
            .setCacheSize(100 * 1024 * 1024L)
            .setConnectTimeoutSecond(15)
            .setReadTimeoutSecond(15)
            .setCacheExtensionConfig(configurator)
            .setCacheType(CacheType.FORCE)
            .setDebug(true)
            .let { WebViewCacheInterceptorInst.getInstance().init(it) }
    }

    /**
     * Finds the running process whose pid matches this one and returns its name, or null when none
     * matches.
     */
    private fun getProcessName(cxt: Context): String? {
        val am = cxt.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (procInfo in am.runningAppProcesses) {
            if (procInfo.pid == Process.myPid()) {
                return procInfo.processName
            }
        }
        return null
    }

    /**
     * Returns "" when nothing is stored. This setter and the other commit-based setters write
     * synchronously, while the apply-based ones write in the background.
     */
    fun getUUID(): String {
        return mSharedPreferences.getString("UUID_$appnames", "")!!
    }

    fun setUUID(uuid: String?) {
        mSharedPreferences.edit().putString("UUID_$appnames", uuid).commit()
    }

    @Deprecated("")
    fun setserverURL(urls: String?) {
        mSharedPreferences.edit()
            .putString("serverURL_$appnames", urls)
            .commit()
    }

    @Deprecated("")
    fun getServerURL(): String {
        return mSharedPreferences.getString("serverURL_$appnames", "")!!
    }

    private fun getPreferenceAppVersion(): String? {
        return mSharedPreferences.getString(VERSION_KEY, "")
    }

    private fun setPreferenceAppVersion(version: String?) {
        mSharedPreferences.edit().putString(VERSION_KEY, version).apply()
    }

    fun getTimes(): String {
        return mSharedPreferences.getString("time_$appnames", "")!!
    }

    fun setTimes(time: String) {
        mSharedPreferences.edit().putString("time_$appnames", time).commit()
    }

    /**
     * Holds the time of the last domain-route write in epoch milliseconds, or -1 when none has
     * been recorded.
     */
    fun getAccessDomainRoute(): Long = mSharedPreferences.getLong(ACCESS_DOMAIN_ROUTE, -1L)

    private fun setAccessDomainRoute(time: Long) {
        mSharedPreferences.edit().putLong(ACCESS_DOMAIN_ROUTE, time).apply()
    }

    /**
     * An absent entry reads as "[]", so callers get an empty list rather than null.
     */
    fun getDomainRoute(): List<Domain> {
        val json = mSharedPreferences.getString(CACHE_DOMAIN_ROUTE, "[]")
        return Gson().fromJson(json, object : TypeToken<List<Domain>>() {}.type)
    }

    /**
     * The access time is stamped even when an empty list is stored, as initCache does.
     */
    fun setDomainRoute(domainList: List<Domain>) {
        mSharedPreferences.edit().putString(CACHE_DOMAIN_ROUTE, Gson().toJson(domainList)).apply()
        setAccessDomainRoute(Date().time)
    }

    fun getAccessLastUrl(): Long = mSharedPreferences.getLong(ACCESS_LAST_URL, -1L)

    private fun setAccessLastUrl(time: Long) {
        mSharedPreferences.edit().putLong(ACCESS_LAST_URL, time).apply()
    }

    fun getLastUrl(): String? {
        return mSharedPreferences.getString(CACHE_LAST_URL, "")
    }

    /**
     * The blank check runs after the stamp, so it wins: setLastUrl("", true) leaves the access
     * time at -1.
     */
    fun setLastUrl(lastUrl: String?, updateAccessTime: Boolean) {
        if (updateAccessTime) setAccessLastUrl(Date().time)
        if (StringUtil.isBlank(lastUrl)) setAccessLastUrl(-1L)
        mSharedPreferences.edit().putString(CACHE_LAST_URL, lastUrl).apply()
    }

    /**
     * URLs are normalised by RetrofitClient.getCleanURL before entering the shared set, so
     * variants that clean to the same string count once.
     */
    fun addBlackLine(url: String) {
        val cleanURL = RetrofitClient.getCleanURL(url)
        blackLines.add(cleanURL)
    }

    /**
     * Joins the parts with "_" and adds no trailing separator: ("cache", "shop", "lastUrl") gives
     * "cache_shop_lastUrl".
     */
    private fun getKey(vararg key: String): String {
        val keyBuilder = StringBuilder()
        key.withIndex().forEach { (itemIndex, value) ->
            keyBuilder.append(value)
            if (itemIndex != key.size - 1) keyBuilder.append("_")
        }
        return keyBuilder.toString()
    }

    fun getProxylinkurl(): String {
        return mSharedPreferences.getString("Proxylinkurl_$appnames", "")!!
    }

    fun setProxylinkurl(urls: String?) {
        mSharedPreferences.edit()
            .putString("Proxylinkurl_$appnames", urls)
            .commit()
    }

    /**
     * Process-wide values, mostly filled by initBasicInfo and initCacheKey during onCreate. The
     * lateinit keys throw if a preference accessor runs before initCacheKey.
     */
    companion object {
        private const val CACHE_NAME = "web_view_cache"
        private const val REQUEST_READ_PHONE_STATE = 1
        lateinit var instance: AppTestApp
        @JvmField
        var appDesktopName: String? = null
        @JvmField
        var merchantValue: String? = null
        @JvmField
        var merchant_urlValue: String? = null

        @JvmField
        var AFFILIATE_CODE: String? = null

        @JvmField
        var appnames: String? = null
        @JvmField
        var IS_SINGLE_LINE = false
        var getupdata: String? = null

        private const val VERSION_KEY = "VERSION"

        @JvmField
        var APPSFLYER_KEY = "0"
        @JvmField
        var ADJUST_APP_TOKEN = "0"
        @JvmField
        var OPENINSTALL_APPKEY = "0"
        @JvmField
        var VERSION: String? = null
        @JvmField
        var BACKUP_DOMAIN: String? = null

        private lateinit var CACHE_DOMAIN_ROUTE: String
        private lateinit var ACCESS_DOMAIN_ROUTE: String

        private lateinit var CACHE_LAST_URL: String
        private lateinit var ACCESS_LAST_URL: String
        @JvmField
        var blackLines: MutableSet<String> = HashSet()
        @JvmField
        var AGENT_NAME: String? = null

        @JvmField
        var DEVICE = 1
    }
}
