/*
 * Hosts the app's web page. On create it picks a server line through a single-line or multi-line
 * task, or reuses a URL visited within the last day, and loads it into the web view with any
 * affiliate code. When no line or network is found it offers a retry dialog. After the first
 * successful load it forwards OpenInstall install data to the page as a DOM event, and a local
 * broadcast receiver turns received messages into notifications. The static loaded flag and the
 * showDialog flag stop loads and dialogs from repeating.
 */
package prod.apptest.com.activity

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fm.openinstall.OpenInstall
import com.google.gson.Gson
import com.hjq.toast.ToastUtils

import java.util.Date
import java.util.concurrent.CountDownLatch

import prod.apptest.com.AppTestApp
import prod.apptest.com.R
import prod.apptest.com.jpush.ExampleUtil
import prod.apptest.com.service.ChooseLineTask
import prod.apptest.com.service.SingleLineTask
import prod.apptest.com.utils.ConnectivityHelper
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.utils.StringUtil

class X5_Activity : BaseVasSonicWebActivity() {
    /**
     * URL remembered from an earlier session. It is compared with the chosen line so an unchanged
     * line is not loaded twice, and it is set to null once it is older than a day.
     */
    private var lastUrl: String? = null
    override fun isAutoCloseSplash(): Boolean {
        return AppTestApp.IS_SINGLE_LINE
    }

    private var messageReceiver: MessageReceiver? = null
    /**
     * True while the retry dialog is open, so failures that arrive together open only one dialog.
     */
    private var showDialog = false
    override fun onWebViewDidLoad(success: Boolean) {
        mLoadingDialog.close()
        // When offline, loaded is reset so the next successful load runs the success path again.
        // CountDownLatch(0) is already at zero, so any await on it returns at once.
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {
            loaded = false
            showSplash()
            retryDialog(CountDownLatch(0))
            return
        }
        // loaded lives in the companion object, so once any instance has loaded, later callbacks
        // in this process skip the toast, the success dialog and OpenInstall.
        if (loaded) {
            return
        }

        //successs
        if (success) {
            loaded = true
            ToastUtils.show(resources.getText(R.string.find_fastest_route))
            mLoadingDialog.setShowTime(2).setSuccessText(resources.getText(R.string.mloading_dialog_succeed) as String)
                .loadSuccess()
            window.setBackgroundDrawableResource(R.color.white)
            openInstallGetInstall()
        } else {
            showSplash()
            retryDialog(CountDownLatch(0))
        }
    }

    private fun openInstallGetInstall() {
        // An app key of "0" turns OpenInstall off; openInstallInit uses the same check.
        if ("0" == AppTestApp.OPENINSTALL_APPKEY) {
            return
        }
        OpenInstall.getInstall { data, error ->
            LogUtils.d("OpenInstall getInstall: data={} error={}", data, error)
            if (error != null) {
                return@getInstall
            }
            if (data == null) {
                return@getInstall
            }
            val gson = Gson()
            // data.data is a JSON object string; it is parsed and written back with Gson before
            // being placed inside script text.
            val typeMap: Map<Any?, Any?>? = gson.fromJson<Map<Any?, Any?>>(
                data.data,
                X5ActivityOpenInstallGetInstallType().type
            )
            val detail = gson.toJson(typeMap).replace("%", "\\u0025")
            val handler = Handler(Looper.getMainLooper())
            // Runs five seconds later on the main looper, as WebView calls belong on the UI
            // thread.
            handler.postDelayed(
                { webView.loadUrl("javascript:(function() { var e = new CustomEvent('openinstall-init',{detail:" + detail + "}); document.dispatchEvent(e)})()") },
                5000
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Line selection starts before super.onCreate; the latch handed to the line task is
        // released only after super.onCreate returns.
        val latch = CountDownLatch(1)
        lastUrl = AppTestApp.instance.getLastUrl()
        chooseLine(latch)
        super.onCreate(savedInstanceState)
        latch.countDown()
        // Runs after super.onCreate because it calls initSonicSession and initView, so a fresh
        // last URL can be loaded before line selection finishes.
        loadLastTimeUrl()
        registerMessageReceiver()
        openInstallInit()
    }

    private fun openInstallInit() {
        if ("0" != AppTestApp.OPENINSTALL_APPKEY) {
            LogUtils.i("OpenInstall.init")
            OpenInstall.init(applicationContext)
        }
    }

    private fun loadLastTimeUrl() {
        if (StringUtil.isNotBlank(lastUrl)) {
            val lastAccessTime: Long = AppTestApp.instance.getAccessLastUrl()
            val now = Date().time
            // A value of -1 means no access time was stored. Example: a last access 23 h ago
            // reuses lastUrl + "/m/index.html" + affiliate query; one 25 h ago clears lastUrl so
            // the chosen line is not skipped as a repeat.
            if (lastAccessTime != -1L &&
                now - lastAccessTime < DateUtils.DAY_IN_MILLIS
            ) {
                initSonicSession(lastUrl + "/m/index.html" + getAffQuery())
                initView()
            } else {
                LogUtils.d("Last url: {} expired", lastUrl)
                lastUrl = null
            }
        }
    }

    private fun getAffQuery(): String {
        val affCode = AppTestApp.AFFILIATE_CODE
        if (StringUtil.isNotBlank(affCode)) {
            return "?affiliateCode=$affCode"
        }
        return ""
    }

    private fun getAffDomain(oldDomain: String): String {
        var newDomain = oldDomain
        val affCode = AppTestApp.AFFILIATE_CODE
        if (StringUtil.isNotBlank(affCode)) {
            val names = oldDomain.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (names.size == 2) {
                newDomain = oldDomain.replace("//", "//" + affCode + ".")
            } else if (names.size > 2) {
                val scheme = names[0].replace("(https|http):".toRegex(), "")
                newDomain = oldDomain.replace(scheme.toRegex(), "//$affCode")
            }
        }
        return newDomain
    }

    private fun chooseLine(latch: CountDownLatch) {
        // "NA" and null are mapped to blank, so the callback treats them as no line and shows
        // the retry dialog.
        if (AppTestApp.IS_SINGLE_LINE) {
            // Both branches pass the same latch on; only the task type differs.
            SingleLineTask(this, latch).execute { line ->
                chooseLineCallback(
                    if ("NA" == line || line == null) "" else line, latch
                )
            }
        } else {
            ChooseLineTask(this, latch).execute { line ->
                chooseLineCallback(
                    if ("NA" == line || line == null) "" else line, latch
                )
            }
        }
    }

    private fun chooseLineCallback(line: String, latch: CountDownLatch) {
        if (StringUtil.isBlank(line)) {
            retryDialog(latch)
            return
        }
        // The raw line, before any path or parameter is added, is compared with lastUrl; if they
        // are equal, the page already started by loadLastTimeUrl is kept.
        if (line == lastUrl) {
            LogUtils.d("URL same, skip")
            return
        }
        var newLine: String
        if (AppTestApp.IS_SINGLE_LINE) {
            newLine = line
        } else {
            newLine = "$line/m/index.html"
        }
        val affCode = AppTestApp.AFFILIATE_CODE
        if (affCode != null && !affCode.isBlank()) {
            // Uses addUriParameter rather than getAffQuery, so an existing query is kept and an
            // existing affiliateCode value is overwritten.
            newLine =
                addUriParameter(Uri.parse(newLine), "affiliateCode", AppTestApp.AFFILIATE_CODE!!).toString()
        }
        initSonicSession(newLine)
        initView()
    }

    private fun retryDialog(latch: CountDownLatch) {
        // The dialog is never shown on a finishing activity, nor a second time while one is
        // already open.
        if (isFinishing || showDialog) {
            return
        }
        showDialog = true
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_delete)
            .setTitle(resources.getString(R.string.no_network))
            .setMessage(resources.getString(R.string.domain_route_not_found))
            .setCancelable(false)
            .setPositiveButton(R.string.retry) { _, _ ->
                val handler = Handler()
                // After 500 ms, lastUrl is cleared first so the next line is not skipped as a
                // repeat, then line selection runs again with the same latch.
                handler.postDelayed({
                    showDialog = false
                    cleanLastUrl()
                    chooseLine(latch)
                    mLoadingDialog.show()
                }, 500)
            }
        builder.create().show()
    }

    private fun cleanLastUrl() {
        // Clears both the stored value and the field.
        AppTestApp.instance.setLastUrl("", false)
        lastUrl = ""
    }

    fun registerMessageReceiver() {
        messageReceiver = MessageReceiver()
        val filter = IntentFilter()
        filter.setPriority(1000)
        filter.addAction(MESSAGE_RECEIVED_ACTION)
        // Unregistered in onDestroy; only broadcasts sent through LocalBroadcastManager in this
        // process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver!!, filter)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkOrientation(newConfig)
        resize()
    }

    /**
     * Landscape sets FLAG_FULLSCREEN to hide the status bar; portrait clears it again.
     */
    private fun checkOrientation(newConfig: Configuration) {
        //横屏
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            //竖屏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    private fun addUriParameter(source: Uri, key: String, newValue: String): Uri {
        val uri = source.buildUpon()
        val params = source.queryParameterNames
        // Check key exists
        var isExistParam = false
        // The builder's query is cleared before the loop, while source still holds the old values
        // read inside it.
        uri.clearQuery()
        for (param in params) {
            uri.appendQueryParameter(
                param,
                if (param == key) newValue else source.getQueryParameter(param)
            )
            if (param == key) {
                isExistParam = true
            }
        }
        if (!isExistParam) {
            uri.appendQueryParameter(key, newValue)
        }
        return uri.build()
    }

    override fun onDestroy() {
        messageReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    inner class MessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogUtils.d("onReceive")
            try {
                if (MESSAGE_RECEIVED_ACTION == intent.action) {
                    val message = intent.getStringExtra(KEY_MESSAGE)
                    val extrasJson = intent.getStringExtra(KEY_EXTRAS)
                    ExampleUtil.isEmpty(extrasJson)
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Tapping the notification reopens this activity; SINGLE_TOP reuses it when it
                    // is already on top.
                    val contentIntent = Intent(this@X5_Activity, X5_Activity::class.java)
                    contentIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    val pIntent = PendingIntent.getActivity(
                        this@X5_Activity, 0, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    val n = Notification.Builder(this@X5_Activity)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(AppTestApp.appDesktopName)
                        .setContentText(message)
                        .setContentIntent(pIntent)
                        .build()
                    // Adds the default sound to the builder's defaults.
                    n.defaults = n.defaults or Notification.DEFAULT_SOUND
                    // This assignment replaces any flags the builder set, leaving auto-cancel
                    // only.
                    n.flags = Notification.FLAG_AUTO_CANCEL
                    // The fixed id 1 means each message replaces the previous notification.
                    notificationManager.notify(1, n)
                }
            } catch (e: Exception) {
                // Errors are logged and not rethrown to the broadcast sender.
                LogUtils.e("error", e)
            }
        }
    }

    /**
     * The remaining overrides give fixed answers to the base activity's hooks: layout and view
     * ids, the class used for opened windows, and feature switches.
     */
    override fun getTag(): String {
        return TAG
    }

    override fun getContentViewId(): Int {
        return R.layout.activtiy_vassonic
    }

    override fun getWebViewId(): Int {
        return R.id.twv_test
    }

    override fun getFrameLayoutId(): Int {
        return R.id.frameLayout
    }

    override fun getOpenWindowClass(): Class<*> {
        return OpenWebActivity::class.java
    }

    override fun isSupportZoom(): Boolean {
        return false
    }

    override fun isIndexNoCache(): Boolean {
        return true
    }

    override fun isFullyOpenVideo(): Boolean {
        return true
    }

    override fun isSupportStaticAssets(): Boolean {
        return true
    }

    override fun shouldInterceptRequest(): Boolean {
        return true
    }

    override fun forceOpenBrowser(): Boolean {
        return false
    }

    override fun screenNoSleep(): Boolean {
        return false
    }

    override fun usingLoading(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "X5_Activity"
        /**
         * Being in the companion, it is shared by every instance and outlives activity recreation
         * within the process; only the offline branch of onWebViewDidLoad sets it back to false.
         */
        private var loaded = false

        //JPush
        const val MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION"
        private const val KEY_TITLE = "title"
        /**
         * Intent extra keys that MessageReceiver reads for the notification text.
         */
        const val KEY_MESSAGE = "message"
        const val KEY_EXTRAS = "extras"
    }
}
