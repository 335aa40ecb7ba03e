/*
 * Builds and shares the HTTP stack for API calls: a cleaned base address, a user-agent string, and
 * an OkHttp client whose interceptor stamps User-Agent, Cache-Control and Merchant headers on each
 * request. setBaseURL and setUserAgent need to run first. getRetrofitInstance() then builds a
 * Retrofit instance once from the stored address and caches it, on one pooled client. The
 * short-timeout variant builds a fresh client and Retrofit on every call and caches neither.
 */
package prod.apptest.com.api;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import prod.apptest.com.AppTestApp;

import prod.apptest.com.utils.SystemUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Stored already cleaned to scheme plus host. It is read only when the cached Retrofit
     * instance is first built, so changing it later leaves that instance unchanged.
     */
    private static String BASE_URL = "";
    private static OkHttpClient client;
    private static Retrofit retrofit;
    private static String ua;

    /**
     * Keeps up to 10 idle connections alive for 15 seconds each, and only the shared client uses
     * it.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool(10, 15, TimeUnit.SECONDS);

    public static void setBaseURL(String url) {
        BASE_URL = RetrofitClient.getCleanURL(url);
    }

    public static void setUserAgent(final Context context
            , String appShellVer, String uuid) {
        String systemUserAgent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                systemUserAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                systemUserAgent = System.getProperty("http.agent");
            }
        } else {
            systemUserAgent = System.getProperty("http.agent");
        }

        StringBuilder userAgent = new StringBuilder();
        for (int i = 0, length = systemUserAgent.length(); i < length; i++) {
            char c = systemUserAgent.charAt(i);
            if (c > 31 && c < 127)
                userAgent.append(c);
            else
                userAgent.append(String.format("\\u%04x", (int) c));
        }

        // The WebView marker "; wv" is replaced, and the device brand, shell version and UUID are
        // appended in a fixed format.
        RetrofitClient.ua =
                String.format("%s/%s AppShellVer:%s UUID/%s",
                        userAgent.toString().replace("; wv", "; xx-xx")
                        , SystemUtil.getDeviceBrand(), appShellVer, uuid);

    }

    public static String getUserAgent() {
        return RetrofitClient.ua;
    }

    public static String getCleanURL(String url) {
        return RetrofitClient.getCleanURL(url, true);
    }

    public static String getCleanURL(String url, boolean removePath) {
        // The scheme is https unless the input contains "http" but not "https": no "http" at all
        // gives https, "http" alone gives http, and "https" gives https.
        String protocol = !url.contains("http") ? "https" : "http";
        protocol = !url.contains("https") ? protocol : "https";

        url = url.replaceAll("(https|http):", "");
        url = String.format("%s://%s", protocol
                , removePath ? url.replaceAll("(//|/.*|\\s)", "") : url);

        url = url.replaceAll("////", "//");

        return url;
    }

    public static Retrofit getRetrofitInstance() {
        if (retrofit == null)
            retrofit = RetrofitClient.getRetrofitInstance(RetrofitClient.BASE_URL);

        return retrofit;
    }

    public static Retrofit getRetrofitInstance(String url) {
        // Unlike the no-argument form, this always builds a new instance and overwrites the cached
        // one. The address is cut to scheme plus host and given the trailing slash that Retrofit
        // requires of a base URL.
        url = RetrofitClient.getCleanURL(url) + "/";

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(RetrofitClient.getOkHttpClient())
                .build();

        return retrofit;
    }

    public static Retrofit getRetrofitShortTimeoutInstance(String url) {

        url = RetrofitClient.getCleanURL(url) + "/";

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Request newRequest = request.newBuilder()
                            .header("User-Agent", RetrofitClient.ua)
                            .header("Cache-Control", "no-cache")
                            .header("Merchant", AppTestApp.merchantValue)
                            .method(request.method(), request.body())
                            .build();
                    return chain.proceed(newRequest);
                })
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        return retrofit;
    }

    public static OkHttpClient getOkHttpClient() {
        // Created lazily on first use and reused after that; no timeouts are set, so OkHttp's
        // defaults apply.
        if (RetrofitClient.client == null) {
            OkHttpClient.Builder builder
                    = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        Request newRequest = request.newBuilder()
                                .header("User-Agent", RetrofitClient.ua)
                                //no-cache just mean we can use cache, but always need service verify
                                .header("Cache-Control", "no-cache")
                                .header("Merchant", AppTestApp.merchantValue)
                                .method(request.method(), request.body())
                                .build();
                        return chain.proceed(newRequest);
                    });
            builder.connectionPool(connectionPool);
            RetrofitClient.client = builder.build();
        }

        return RetrofitClient.client;
    }

}
