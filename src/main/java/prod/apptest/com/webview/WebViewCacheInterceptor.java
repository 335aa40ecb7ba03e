/*
 * Builder fixes the client, disk cache, timeouts and extension rules once. loadUrl records the
 * page context, which every later request sends as headers. Each intercepted request passes the
 * scheme and extension checks and takes those headers plus the WebView's own, minus
 * DROPPED_HEADERS. It runs synchronously on the calling thread, and its response becomes a
 * WebResourceResponse whose body is left open. Failures give null.
 */
package prod.apptest.com.webview;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Answers WebView requests through OkHttp. Pages (html, htm) always come from the network; static
 * resources the config allows go through a disk cache. Anything else returns null, which leaves
 * the request to the WebView.
 */
public class WebViewCacheInterceptor {

    // The WebView's own cache, range and compression headers would bring 304s, 206s or bodies
    // OkHttp does not decode.
    private static final Set<String> DROPPED_HEADERS = new HashSet<>(Arrays.asList(
            "accept-encoding", "if-none-match", "if-modified-since", "if-range", "range",
            "cache-control", "pragma"));

    // Pages are neither answered from the disk cache nor stored in it.
    private static final CacheControl PAGE = new CacheControl.Builder().noCache().noStore().build();

    private final OkHttpClient client;
    private final CacheExtensionConfig config;
    private final CacheType cacheType;
    private final boolean debug;

    /**
     * These are volatile, so a loadUrl on one thread is seen by requests intercepted on another; a
     * null or empty value leaves that header out.
     */
    private volatile String referer;
    private volatile String origin;
    private volatile String userAgent;

    private WebViewCacheInterceptor(Builder builder) {
        File path = builder.cachePath != null
                ? builder.cachePath : new File(builder.context.getCacheDir(), "web_view_cache");
        client = new OkHttpClient.Builder()
                .cache(new Cache(path, builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .build();
        config = builder.cacheExtensionConfig;
        cacheType = builder.cacheType;
        debug = builder.debug;
    }

    /**
     * Later requests carry the page as Referer, its scheme://host[:port] as Origin, and userAgent.
     */
    public void loadUrl(String url, String userAgent) {
        // An unparsable or non-http(s) url clears Referer and Origin, but userAgent is still
        // replaced.
        HttpUrl page = url == null ? null : HttpUrl.parse(url);
        if (page == null) {
            referer = null;
            origin = null;
        } else {
            referer = url;
            String root = new HttpUrl.Builder().scheme(page.scheme()).host(page.host())
                    .port(page.port()).build().toString();
            origin = root.substring(0, root.length() - 1);
        }
        this.userAgent = userAgent;
    }

    public WebResourceResponse interceptRequest(String url) {
        // No method or headers are known here, so the URL is fetched as a GET with only the stored
        // headers.
        return intercept(url, null);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Only GET goes through OkHttp; other methods return null, since this request object does
        // not carry their bodies.
        if (request == null || request.getUrl() == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return intercept(request.getUrl().toString(), request.getRequestHeaders());
    }

    private WebResourceResponse intercept(String url, Map<String, String> headers) {
        // HttpUrl only parses http and https.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        String ext = extension(httpUrl);
        // Pages are recognised by extension alone, so a path like "/" or "/app/home" gives "" and
        // is handled as a resource.
        boolean page = "html".equals(ext) || "htm".equals(ext);
        // Media is never intercepted, even when canCache allows its extension; pages skip the
        // canCache test.
        if (config.isMedia(ext) || (!page && !config.canCache(ext))) {
            return null;
        }
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder().url(httpUrl);
            // The stored values go in first, and a WebView header of the same name then replaces
            // them, because header() overwrites rather than adds.
            addHeader(builder, "User-Agent", userAgent);
            addHeader(builder, "Referer", referer);
            addHeader(builder, "Origin", origin);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    String name = header.getKey();
                    if (name != null && !DROPPED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                        addHeader(builder, name, header.getValue());
                    }
                }
            }
            Request request = builder.build();
            if (page) {
                response = client.newCall(request.newBuilder().cacheControl(PAGE).build()).execute();
            } else if (cacheType == CacheType.FORCE) {
                // 504 is OkHttp's answer when only-if-cached finds nothing.
                response = client.newCall(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()).execute();
                // On a miss, the plain request goes to the network and, if the response's headers
                // allow it, stores the answer for the next FORCE lookup.
                if (response.code() == 504) {
                    response.close();
                    response = client.newCall(request).execute();
                }
            } else {
                response = client.newCall(request).execute();
            }
            CacheWebViewLog.i(url + " " + response.code()
                    + (response.networkResponse() == null ? " (cache)" : ""), debug);
            // The response stays open on success because its body stream is what the WebView
            // reads.
            return toWebResourceResponse(response, ext);
        } catch (IOException | RuntimeException e) {
            CacheWebViewLog.i(url + " failed: " + e, debug);
            if (response != null) {
                response.close();
            }
            return null;
        }
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        // Empty values count as unset, so before any loadUrl no User-Agent, Referer or Origin is
        // sent.
        if (value != null && !value.isEmpty()) {
            builder.header(name, value);
        }
    }

    // "js" for ".../a.JS?v=1", "" without a dot.
    private static String extension(HttpUrl url) {
        List<String> segments = url.pathSegments();
        String last = segments.get(segments.size() - 1);
        int dot = last.lastIndexOf('.');
        // Only the part after the last dot counts: "jquery.min.js" gives "js", and "file." gives
        // "".
        return dot == -1 ? "" : last.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // WebResourceResponse rejects a 3xx status and an empty or non-ASCII reason phrase.
    private WebResourceResponse toWebResourceResponse(Response response, String ext) {
        int code = response.code();
        // Codes outside 100..599 and any 3xx that OkHttp did not follow, such as 304, return null
        // so the WebView loads the URL itself; the unused response is closed first.
        if (code < 100 || code > 599 || (code >= 300 && code < 400)) {
            response.close();
            return null;
        }
        ResponseBody body = response.body();
        MediaType type = body == null ? null : body.contentType();
        // The extension decides the MIME type before Content-Type does, so a .js served as
        // text/plain still gets the extension's type. If neither gives one, null is passed.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null && type != null) {
            mimeType = type.type() + "/" + type.subtype();
        }
        Charset charset = type == null ? null : type.charset();
        // Without a charset parameter the body is declared UTF-8: "text/css; charset=ISO-8859-1"
        // keeps ISO-8859-1, while plain "text/css" becomes UTF-8.
        String encoding = charset == null ? "UTF-8" : charset.name();
        String reason = response.message();
        // An empty message, which OkHttp reports for HTTP/2, or one with other characters becomes
        // "OK" whatever the status, so even a 404 goes out with "OK".
        if (reason == null || !reason.trim().matches("[\\x20-\\x7E]+")) {
            reason = "OK";
        }
        Map<String, String> headers = new HashMap<>();
        Headers responseHeaders = response.headers();
        // Headers.get returns the last value of a name, so repeated headers such as two Set-Cookie
        // lines reach the WebView as one.
        for (String name : responseHeaders.names()) {
            headers.put(name, responseHeaders.get(name));
        }
        InputStream data = body == null ? new ByteArrayInputStream(new byte[0]) : body.byteStream();
        return new WebResourceResponse(mimeType, encoding, code, reason, headers, data);
    }

    /**
     * Defaults are a 100 MB cache, 20-second connect and read timeouts, a default
     * CacheExtensionConfig and CacheType.NORMAL; each setter returns this for chaining.
     */
    public static class Builder {

        private final Context context;
        private File cachePath;
        private long cacheSize = 100L * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheExtensionConfig cacheExtensionConfig = new CacheExtensionConfig();
        private CacheType cacheType = CacheType.NORMAL;
        private boolean debug;

        // Without setCachePath the cache is "web_view_cache" in context's cache dir.
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig cacheExtensionConfig) {
            this.cacheExtensionConfig = cacheExtensionConfig;
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
