/*
 * Shows a single WebView screen that loads either a URL passed in the launching intent or a short
 * instruction page. onCreate finds the views and attaches a client and a script bridge, then wires
 * the URL bar, back handling, pull-to-refresh and user agent. swipeRefreshLayout is assigned
 * during that setup and cleared by MyWebViewClient whenever a page finishes. Typed addresses go
 * through ensureHttps before loading.
 */
package elraro.dev.gfacelib

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class GfaceActivity : AppCompatActivity() {

    private val TAG = "GfaceActivity"

    private lateinit var webView: WebView
    private lateinit var urlLayout: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gfacelib_activity_main)

        webView = findViewById(R.id.gfacelib_webview)
        urlLayout = findViewById(R.id.gfacelib_url_layout)
        // MyWebViewClient reads swipeRefreshLayout, which is assigned only later in
        // webViewRefreshAble; page callbacks arrive after onCreate returns, so the lateinit is set
        // by then.
        webView.webViewClient = MyWebViewClient()

        // Add JavaScript interface
        webView.addJavascriptInterface(JsBridge(this, webView), "JsBridge")
        // JavaScript has to be enabled for page scripts to reach the object registered above as
        // "JsBridge".
        webView.settings.javaScriptEnabled = true

        webViewURLBar()
        webViewBackHandle()
        webViewRefreshAble()
        webViewUserAgent()

        // A non-null "url" extra switches to fixed-site mode: the URL bar is hidden and the
        // floating button is shown instead.
        val targetUrl = intent.getStringExtra("url")
        if (targetUrl != null) {
            urlLayout.visibility = View.GONE
            val gotorootfab = findViewById<FloatingActionButton>(R.id.gfacelib_go_root_fab)
            gotorootfab.visibility = View.VISIBLE

            // The button always reloads the original targetUrl, not the page currently shown.
            gotorootfab.setOnClickListener {
                webView.loadUrl(targetUrl)
            }

            webView.loadUrl(targetUrl)
        } else {
            val data = "<html><body><div align=\"center\">Go back to the website and copy url and paste here" +
                    "<br><br> Bumalik sa website at kopyahin ang url at i-paste dito</div></body></html>"
            webView.loadData(data, "text/html; charset=utf-8", "UTF-8")
        }

        WebView.setWebContentsDebuggingEnabled(true)
    }

    private fun webViewURLBar() {
        val editText = findViewById<EditText>(R.id.gfacelib_url_input)
        val goButton = findViewById<Button>(R.id.gfacelib_go_button)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Only the keyboard's Go action loads the URL and returns true to consume the event; any
        // other action returns false so default handling continues. The Go button below follows
        // the same path: normalize, load, drop focus, hide the keyboard.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                webView.loadUrl(ensureHttps(v.text.toString()))
                v.clearFocus()
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                true
            } else {
                false
            }
        }


        goButton.setOnClickListener {
            webView.loadUrl(ensureHttps(editText.text.toString()))
            editText.clearFocus()
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    private fun webViewUserAgent() {
        val packageInfo = packageManager.getPackageInfoCompat(packageName)
        val versionName: String = packageInfo.versionName
        // The version name is appended to the platform default, e.g. a default agent plus "
        // gface/1.2" when versionName is "1.2".
        val userAgent = WebSettings.getDefaultUserAgent(this) + " gface/${versionName}"
        webView.settings.userAgentString = userAgent
    }

    private fun webViewBackHandle() {
        // Passing true keeps the callback enabled, so it handles every back press: WebView history
        // first, then the exit dialog once history is empty.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    showExitConfirmationDialog()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun webViewRefreshAble() {
        swipeRefreshLayout = findViewById(R.id.gfacelib_swipe_refresh_layout)
        // The spinner started by the swipe is stopped in MyWebViewClient.onPageFinished, not here.
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
        }
    }

    private fun showExitConfirmationDialog() {
        // "Yes" finishes the activity; "No" has a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Exit App")
            .setMessage("Do you want to leave？")
            .setPositiveButton("Yes") { _, _ ->
                finish()
            }
            .setNegativeButton("No", null)
            .show()
    }


    /**
     * On API 33 and above the PackageInfoFlags overload is used, with the Int flags widened to
     * Long; older versions use the Int overload. flags defaults to 0.
     */
    fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            getPackageInfo(packageName, flags)
        }
    }


    private fun ensureHttps(url: String): String {
        if (!URLUtil.isNetworkUrl(url)) {
            return "https://$url"
        }
        val uri = Uri.parse(url)
        if (uri.scheme != null && uri.scheme.equals("http", ignoreCase = true)) {
            val secureUri = uri.buildUpon().scheme("https").build()
            return secureUri.toString()
        }
        return url
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // This runs after every page load, including loads not started by a swipe, so the
            // refresh indicator never stays on once a page has finished.
            swipeRefreshLayout.isRefreshing = false
        }
    }

}
