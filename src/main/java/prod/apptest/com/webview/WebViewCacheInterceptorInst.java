/*
 * Holds one process-wide WebViewCacheInterceptor behind a singleton and forwards URL loads and
 * request interception to it once init has built it. Each forwarding method reads the volatile
 * field into a local once, so a concurrent init cannot swap the interceptor between the null check
 * and the call.
 */
package prod.apptest.com.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The app's one WebViewCacheInterceptor. Before init, loadUrl does nothing and interceptRequest
 * returns null.
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private volatile WebViewCacheInterceptor interceptor;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    /**
     * A null builder leaves the current interceptor as it was, and a later init with a builder
     * replaces it.
     */
    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            interceptor = builder.build();
        }
    }

    public void loadUrl(String url, String userAgent) {
        WebViewCacheInterceptor current = interceptor;
        if (current != null) {
            current.loadUrl(url, userAgent);
        }
    }

    public WebResourceResponse interceptRequest(String url) {
        WebViewCacheInterceptor current = interceptor;
        return current == null ? null : current.interceptRequest(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        WebViewCacheInterceptor current = interceptor;
        return current == null ? null : current.interceptRequest(request);
    }
}
