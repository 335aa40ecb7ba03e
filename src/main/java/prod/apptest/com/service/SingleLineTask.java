/*
 * Picks the API domain for the app once a shared latch opens, then hands it to a callback the
 * caller supplies. execute first shows a speed-test toast on the calling thread. It then waits on
 * the latch and chooses the domain on a shared cached thread pool, and delivers the result on the
 * main looper. The chosen domain is also written to the application instance through setAPIURL.
 * The activity is held only weakly and is used only for the toast.
 */
package prod.apptest.com.service;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.util.concurrent.HandlerExecutor;
import com.hjq.toast.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Consumer;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

import retrofit2.Response;

public class SingleLineTask {
    private final String baseURL;
    /**
     * A weak reference does not keep the activity from being garbage collected while the
     * background work runs.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * doInBackground blocks until this latch counts down to zero, so line choice waits for
     * whatever other work holds it.
     */
    private final CountDownLatch latch;
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * Posts work to the main thread's message queue, so doAfter can touch UI.
     */
    private static final HandlerExecutor THREAD_MAIN = new HandlerExecutor(Looper.getMainLooper());

    public SingleLineTask(Activity activity, CountDownLatch latch) {
        this.activityRef = new WeakReference<>(activity);
        this.latch = latch;
        this.baseURL = AppTestApp.merchant_urlValue;
    }

    private Activity getActivity() {
        Activity a = this.activityRef.get();
        // An activity that is collected, finishing or destroyed counts as absent, and the toast is
        // then skipped.
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /**
     * doAfter always runs on the main looper and receives null if the wait is interrupted, the
     * choice fails or no usable domain is found.
     */
    public void execute(Consumer<String> doAfter) {
        onPreExecute();
        // Interruption and runtime errors become a null result, so doAfter still runs instead of
        // the future completing exceptionally.
        CompletableFuture.supplyAsync(() -> {
            try {
                return doInBackground();
            } catch (InterruptedException | RuntimeException e) {
                LogUtils.e("Choose line failed", e);
                return null;
            }
        }, THREAD_POOL).thenAcceptAsync(doAfter, THREAD_MAIN);
    }

    protected void onPreExecute() {
        Activity a = getActivity();
        if (a != null) {
            ToastUtils.show(a.getResources().getText(R.string.tip_speed_test));
        }
    }

    protected String doInBackground() throws InterruptedException {
        latch.await();
        return chooseLine();
    }

    private String checkURLCanAccess() {
        return RetrofitClient.getCleanURL(this.baseURL, false);
    }

    private String chooseLine() {
        // Base URLs containing "apptesting" take the one-argument cleaning call, and its result is
        // stored and returned without a blank check.
        if (this.baseURL.contains("apptesting")) {
            String domain = RetrofitClient.getCleanURL(this.baseURL);
            AppTestApp.instance.setAPIURL(domain);
            return domain;
        } else {
            String fastDomain = checkURLCanAccess();
            // Only a non-blank result from the other path is stored; otherwise nothing is set and
            // the method falls through to null.
            if (StringUtil.isNotBlank(fastDomain)) {
                LogUtils.i("Fast domain: {}", fastDomain);
                AppTestApp.instance.setAPIURL(fastDomain);
                return fastDomain;
            }
        }
        return null;
    }

    private String getErrorBody(Response response) {
        try {
            return response != null && response.errorBody() != null ?
                    response.code() + " " + response.errorBody().string() : "";
        } catch (IOException ignore) {
            return null;
        }
    }
}
