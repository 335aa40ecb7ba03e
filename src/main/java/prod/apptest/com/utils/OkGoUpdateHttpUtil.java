/*
 * Implements the update library's HTTP calls on one static OkHttpClient. asyncGet puts params in
 * the query and asyncPost puts them in a form body, and both hand back the body text. download
 * streams a response into path/fileName and reports progress as it goes. OkHttp runs the calls on
 * its own threads. Results, errors, and even a bad URL caught before any request are all posted
 * through mMainHandler, so every callback runs on the main thread.
 */
package prod.apptest.com.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import pushlive.lbd.com.updateapp.HttpManager;

/** HttpManager of the update dialog on OkHttp; every callback runs on the main thread. */
public class OkGoUpdateHttpUtil implements HttpManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void asyncGet(String url, Map<String, String> params, Callback callBack) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            mMainHandler.post(() -> callBack.onError("bad url: " + url));
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            // Parameters are encoded and appended after any query that url already has.
            params.forEach(builder::addQueryParameter);
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callBack);
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, Callback callBack) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            mMainHandler.post(() -> callBack.onError("bad url: " + url));
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            // A null value is posted as an empty field: {a=null} sends "a=".
            params.forEach((key, value) -> form.add(key, value == null ? "" : value));
        }
        enqueue(new Request.Builder().url(httpUrl).post(form.build()).build(), callBack);
    }

    private void enqueue(Request request, Callback callBack) {
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("request {} failed", request.url(), e);
                mMainHandler.post(() -> callBack.onError(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed on every path, so the connection is released even on errors.
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer is an error even when it has a body; a 404 gives
                    // onError("HTTP 404").
                    if (!response.isSuccessful() || body == null) {
                        mMainHandler.post(() -> callBack.onError("HTTP " + response.code()));
                        return;
                    }
                    String result = body.string();
                    mMainHandler.post(() -> callBack.onResponse(result));
                } catch (IOException e) {
                    // A read error goes through onFailure, so it is logged and reported the same
                    // way as a failed connection.
                    onFailure(call, e);
                }
            }
        });
    }

    @Override
    public void download(String url, String path, String fileName, FileCallback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            mMainHandler.post(() -> callback.onError("bad url: " + url));
            return;
        }
        // onBefore is posted before the call is enqueued, so on the main thread it runs ahead of
        // any progress or result.
        mMainHandler.post(callback::onBefore);
        CLIENT.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("download {} failed", url, e);
                mMainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(path, fileName);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        mMainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        return;
                    }
                    file.getParentFile().mkdirs();
                    // This is -1 when the server sends no length.
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Post only when the whole percent changes (never when the size is unknown).
                            int percent = total > 0 ? (int) (done * 100 / total) : -1;
                            // Because lastPercent starts at -1, the first chunk always posts. With
                            // total 2,000,000: 8,192 bytes give 0 and post, 16,384 still give 0
                            // and skip, and 24,576 give 1. At most 101 posts follow.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mMainHandler.post(() -> callback.onProgress(percent / 100f, total));
                            }
                        }
                    }
                    // The last progress uses the bytes actually written, so onProgress(1f, size)
                    // arrives even when the length was unknown and no progress was posted before.
                    long size = done;
                    mMainHandler.post(() -> {
                        callback.onProgress(1f, size);
                        callback.onResponse(file);
                    });
                } catch (IOException e) {
                    // A partly written file is deleted before reporting, and the error is then
                    // handled like any failed download.
                    file.delete();
                    onFailure(call, e);
                }
            }
        });
    }
}
