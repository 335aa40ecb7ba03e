/*
 * The private constructor leaves adapter() as the only way to get an instance, so an adapter never
 * ends up wrapped inside another.
 */
package prod.apptest.com.base;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * Wraps the WebView's request; every call goes to it.
 */
public class WebResourceRequestAdapter implements WebResourceRequest {

    private final WebResourceRequest request;

    private WebResourceRequestAdapter(WebResourceRequest request) {
        this.request = request;
    }

    /**
     * null stays null.
     */
    public static WebResourceRequestAdapter adapter(WebResourceRequest request) {
        // Handing an existing adapter back unchanged makes adapter() idempotent:
        // adapter(adapter(r)) is the same object as adapter(r). The cast on null is allowed and
        // returns null.
        if (request == null || request instanceof WebResourceRequestAdapter) {
            return (WebResourceRequestAdapter) request;
        }
        return new WebResourceRequestAdapter(request);
    }

    @Override
    public Uri getUrl() {
        return request.getUrl();
    }

    @Override
    public boolean isForMainFrame() {
        return request.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        return request.isRedirect();
    }

    @Override
    public boolean hasGesture() {
        return request.hasGesture();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }
}
