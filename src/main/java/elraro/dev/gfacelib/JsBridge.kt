package elraro.dev.gfacelib

import android.app.Activity
import android.webkit.WebView

/**
 * The object a gface page reaches as window.JsBridge (window.FaceJsBridge in the app's screens),
 * holding the screen and web view it belongs to.
 */
class JsBridge(private val activity: Activity, private val webView: WebView)
