package prod.apptest.com.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

/** Volley requests of the web shell; answers arrive on the main thread. */
public class HttpVolley {
    private final RequestQueue mQueue;
    private final Gson mGson = new Gson();

    public HttpVolley(Context context) {
        // On a plain JVM (Robolectric) Volley's classes link the Apache HttpClient of its old
        // fallback stack, so tests need org.apache.httpcomponents:httpclient on their classpath.
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /** GETs url and hands the parsed answer to listener; failures are only logged. */
    public void getUpdateInfo(String url, Response.Listener<Updateinfo> listener) {
        if (StringUtil.isBlank(url)) {
            LogUtils.w("update url is blank");
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            Updateinfo info;
            try {
                // Gson gives null for an empty body, hence the null check below.
                info = mGson.fromJson(response, Updateinfo.class);
            } catch (JsonParseException e) {
                LogUtils.e("bad update info from {}: {}", url, response, e);
                return;
            }
            if (info == null) {
                LogUtils.w("empty update info from {}", url);
                return;
            }
            // The listener is called only with a parsed, non-null answer; on any failure it is
            // never called.
            listener.onResponse(info);
        }, error -> LogUtils.e("update info request {} failed", url, error));
        // Caching is off so every check gets the server's current answer.
        request.setShouldCache(false);
        mQueue.add(request);
    }
}
