/*
 * Picks a working API base URL, a "line", and stores it as the app's API URL. execute shows a
 * toast and then runs in the background: it waits for the latch, seeds the domain list from the
 * merchant URLs if no route is stored, and runs chooseLine. The consumer gets the result on the
 * main thread: a URL, "NA" when nothing works, or null on interruption or runtime error.
 * chooseLine reuses a day-old-or-newer last URL still listed by its route; otherwise it probes
 * shuffled domains in parallel, keeping the first that lists itself. Failing that, it retries once
 * with a backup route.
 */
package prod.apptest.com.service;

import android.app.Activity;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.common.util.concurrent.HandlerExecutor;
import com.hjq.toast.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Consumer;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.SystemService;
import prod.apptest.com.api.modal.Domain;
import prod.apptest.com.api.modal.DomainRoute;
import prod.apptest.com.api.modal.JsonResponse;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

import retrofit2.Call;
import retrofit2.Response;

public class ChooseLineTask {
    /**
     * A weak reference, so a pending task does not keep a closed activity alive; getActivity also
     * rejects activities that are finishing or destroyed.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * The caller's gate: the background work starts choosing a line only after this latch reaches
     * zero.
     */
    private final CountDownLatch latch;
    /**
     * Starts as the stored route and can be replaced by the seeded merchant list or a backup
     * route; it is changed only on the background thread.
     */
    private List<Domain> domainList;
    private final String baseURL;
    /**
     * Upper bound on parallel probes per round, so a long route list is sampled rather than tested
     * in full.
     */
    private static final int MAX_LINES = 20;

    /**
     * A cached pool shared by every instance, used for the task itself and for each probe request.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    /**
     * Runs the completion consumer on the main looper so it can touch the UI.
     */
    private static final HandlerExecutor THREAD_MAIN = new HandlerExecutor(Looper.getMainLooper());

    public ChooseLineTask(Activity activity, CountDownLatch latch) {
        this.activityRef = new WeakReference<>(activity);
        this.latch = latch;
        this.baseURL = AppTestApp.merchant_urlValue;
        this.domainList = AppTestApp.instance.getDomainRoute();
    }

    private Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public void execute(Consumer<String> action) {
        onPreExecute();
        // Exceptions from doInBackground are caught inside the lambda, so the consumer still runs
        // and receives null in those cases.
        CompletableFuture.supplyAsync(() -> {
            String result;
            try {
                result = doInBackground();
            } catch (InterruptedException | RuntimeException e) {
                LogUtils.e("Choose line failed", e);
                result = null;
            }
            return result;
        }, THREAD_POOL).thenAcceptAsync(action, THREAD_MAIN);
    }

    protected void onPreExecute() {
        Activity activity = getActivity();
        if (activity != null) {
            // The toast is skipped when the activity is gone; the task still runs.
            ToastUtils.show(activity.getResources().getText(R.string.tip_speed_test));
        }
    }

    protected String doInBackground() throws InterruptedException {
        // Blocks a pool thread, never the UI thread.
        latch.await();

        // init domain route list
        LogUtils.i("Fetch domain route");
        initDomainRoute();

        String url = chooseLine(true);
        // A blank or null result from chooseLine becomes "NA".
        return StringUtil.defaultIfBlank(url, "NA");
    }

    private void initDomainRoute() {
        // Seeding happens only when no route is stored yet; the seeded list is also persisted as
        // the route.
        if (CollectionUtils.isEmpty(domainList)) {
            // The pattern swallows whitespace and repeated commas between entries; for example,
            // "a.com , ,b.com" splits into "a.com" and "b.com".
            String[] domains = baseURL.split("\\s*,[,\\s]*");
            List<Domain> defaultDomainList = new ArrayList<>(domains.length);
            for (String domain: domains) {
                Domain obj = new Domain();
                obj.setDomainName(domain.trim());
                defaultDomainList.add(obj);
            }
            domainList = defaultDomainList;
            AppTestApp.instance.setDomainRoute(defaultDomainList);
        }
    }

    private String getLastUrl() {
        String lastUrl = AppTestApp.instance.getLastUrl();
        if (StringUtil.isNotBlank(lastUrl)) {
            // An access time of -1 is treated as no recorded access, which sends the cached URL
            // down the expired branch.
            long accessTime = AppTestApp.instance.getAccessLastUrl();
            long currentTime = new Date().getTime();
            // last url stays valid for one day
            if (accessTime != -1 && currentTime - accessTime < DateUtils.DAY_IN_MILLIS) {
                // The short-timeout client lets a dead cached line fail fast before the full speed
                // test starts.
                SystemService service = RetrofitClient.getRetrofitShortTimeoutInstance(lastUrl).create(SystemService.class);
                LogUtils.i("Ready speed test last url: {}", lastUrl);
                Call<JsonResponse<DomainRoute>> call = service.getDomainRoute(AppTestApp.DEVICE, AppTestApp.AGENT_NAME);
                try {
                    Response<JsonResponse<DomainRoute>> response = call.execute();
                    if (!response.isSuccessful() || response.body() == null) {
                        LogUtils.e("Domain route failed: " + lastUrl + " response: " + getErrorBody(response));
                    }
                    else {
                        // The fetched route is saved even when the last URL turns out to be
                        // missing from it.
                        saveDomainRoute(response.body().getValue().getDomainList());
                        // The last URL is returned only while the server's own route still lists
                        // it.
                        if (isRouteContains(response.body().getValue().getDomainList(), lastUrl)) {
                            return lastUrl;
                        }
                        else {
                            LogUtils.w("Domain: " + lastUrl + " already be removed from API");
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("Domain route failed: " + lastUrl, e);
                    // ignore this api error
                }
            }
            else {
                LogUtils.d("Last url: {} expired", lastUrl);
            }
        }

        // Null covers four cases: no stored URL, an expired one, a failed request, or a URL that
        // is no longer listed.
        return null;
    }

    private boolean isRouteContains(List<Domain> domainRouteList, String url) {
        // Both sides are normalized by getCleanURL and trimmed, then compared ignoring case.
        String urlClean = RetrofitClient.getCleanURL(url).trim();
        for (Domain d: domainRouteList) {
            if (urlClean.equalsIgnoreCase(RetrofitClient.getCleanURL(d.getDomainName()).trim())) {
                return true;
            }
        }
        return false;
    }

    private String chooseLine(boolean useBackup) {
        String fastUrl;

        // The assignment keeps the cached result in fastUrl; when it is blank, only the speed test
        // below can fill it.
        if (StringUtil.isNotBlank((fastUrl = getLastUrl()))) {
            LogUtils.i("Fast domain: {}", fastUrl);
            AppTestApp.instance.setAPIURL(fastUrl);
            AppTestApp.instance.setLastUrl(fastUrl, false);
            return fastUrl;
        }
        else {
            // The stored last URL is cleared before testing, so a round that finds nothing leaves
            // no old URL behind.
            AppTestApp.instance.setLastUrl("", false);
        }

        if (domainList == null || domainList.size() == 0) {
            LogUtils.e("Domain route empty");
            return null;
        }

        // choice speed test line count
        List<Domain> tmpLineList = new ArrayList<>(domainList);
        // Shuffling a copy and cutting it to MAX_LINES spreads the probes across domains without
        // reordering domainList; 35 domains yield 20 random probes, 8 domains all 8.
        Collections.shuffle(tmpLineList);
        tmpLineList = tmpLineList.subList(0, Math.min(MAX_LINES, tmpLineList.size()));

        List<CompletableFuture<JsonResponse<DomainRoute>>> futureList = new ArrayList<>(tmpLineList.size());
        // lines actually tested, index-aligned with futureList
        List<Domain> testLineList = new ArrayList<>(tmpLineList.size());
        for (Domain domain: tmpLineList) {
            String domainUrl = RetrofitClient.getCleanURL(domain.getDomainName());
            // Blacklisted domains are skipped before any request, so they never enter futureList
            // or testLineList, and the two lists stay index-aligned.
            if (AppTestApp.blackLines.contains(domainUrl)) {
                continue;
            }
            // The Call is built on the current thread; only its blocking execute runs on the pool.
            SystemService service = RetrofitClient.getRetrofitInstance(domain.getDomainName()).create(SystemService.class);
            LogUtils.i("Ready speed test: {}", domain.getDomainName());
            Call<JsonResponse<DomainRoute>> call = service.getDomainRoute(AppTestApp.DEVICE, AppTestApp.AGENT_NAME);
            CompletableFuture<JsonResponse<DomainRoute>> f =
                    CompletableFuture.supplyAsync(() -> {
                        JsonResponse<DomainRoute> body = null;
                        try {
                            Response<JsonResponse<DomainRoute>> response = call.execute();
                            if (!response.isSuccessful()) {
                                LogUtils.e("Domain route failed: " + domain.getDomainName() + " response: " + getErrorBody(response));
                            }
                            // A non-successful response may still carry a body, but a body counts
                            // only when its route lists the probed domain itself.
                            if (response.body() != null) {
                                if (!isRouteContains(response.body().getValue().getDomainList(), domain.getDomainName())) {
                                    LogUtils.w("Domain: " + domain.getDomainName() + " already be removed from API");
                                    body = null;
                                }
                                else {
                                    body = response.body();
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.e("Domain route failed: " + domain.getDomainName(), e);
                            // ignore this api error
                            body = null;
                        }
                        return body;
                    }, THREAD_POOL);

            futureList.add(f);
            testLineList.add(domain);
        }

        // wait speed test result
        Set<Integer> failureSet = new HashSet<>(tmpLineList.size());
        boolean finished = false;
        // Polls until one probe succeeds or every started probe has failed; with no probes
        // started, because all were blacklisted, the loop is skipped. It does not sleep between
        // scans.
        while (futureList.size() > 0 && !finished && failureSet.size() != futureList.size()) {
            for (int i = 0, futureListSize = futureList.size(); i < futureListSize; i++) {
                CompletableFuture<JsonResponse<DomainRoute>> future = futureList.get(i);
                // Indices already marked failed are skipped, and futures still running are
                // revisited on the next scan.
                if (!failureSet.contains(i) && future.isDone()) {
                    try {
                        JsonResponse<DomainRoute> domainRouteJsonResponse = future.get();
                        if (domainRouteJsonResponse == null) {
                            LogUtils.e("Speed test failure: " + testLineList.get(i).getDomainName());
                            failureSet.add(i);
                            // Recording a failure restarts the scan from index 0, so when several
                            // probes have finished, the lowest index with a good answer wins
                            // rather than strictly the first to complete.
                            break;
                        }
                        finished = true;
                        List<Domain> domainList = domainRouteJsonResponse.getValue().getDomainList();
                        saveDomainRoute(domainList);
                        // The winner's cleaned URL becomes the chosen line, and its returned route
                        // has just replaced the stored one.
                        fastUrl = RetrofitClient.getCleanURL(testLineList.get(i).getDomainName());

                        LogUtils.i("Save new domain route");
                        break;
                    } catch (Exception e) {
                        LogUtils.e("Speed test failure: " + testLineList.get(i).getDomainName(), e);
                        failureSet.add(i);
                    }
                }
            }
        }

        for (CompletableFuture<JsonResponse<DomainRoute>> f: futureList){
            // Remaining probes are cancelled once a winner is found or all have failed, so their
            // later results are discarded.
            f.cancel(true);
        }

        LogUtils.i("Speed test finished");
        if (StringUtil.isBlank(fastUrl)) {
            // no domain can use
            LogUtils.w("Domain route is empty, no line can use");
            // useBackup is true only on the outer call, so the backup route is tried at most once
            // per task and the nested chooseLine cannot recurse again.
            if (useBackup) {
                // get domain route from backup domain api
                List<Domain> backupDomainRoute = backupDomainGetDomainRoute();
                // The backup route is adopted only if it adds a domain not in the current list;
                // otherwise a retest would repeat the same failing set.
                if (hasNewDomainRoute(backupDomainRoute)) {
                    domainList = backupDomainRoute;
                    AppTestApp.instance.setDomainRoute(backupDomainRoute);
                    return chooseLine(false);
                }
            }
            return null;
        }

        // save fast url
        LogUtils.i("Fast domain: {}", fastUrl);
        // The winner is stored as the API URL and as the last URL, which getLastUrl checks on the
        // next run.
        AppTestApp.instance.setAPIURL(fastUrl);
        AppTestApp.instance.setLastUrl(fastUrl, true);

        return fastUrl;
    }

    private boolean hasNewDomainRoute(List<Domain> backupDomainRoute) {
        if (CollectionUtils.isEmpty(backupDomainRoute)) {
            return false;
        }
        Set<String> routeDomainSet = new HashSet<>(domainList.size());
        for (Domain domain: domainList) {
            routeDomainSet.add(RetrofitClient.getCleanURL(domain.getDomainName()));
        }
        Set<String> backupRouteDomainSet = new HashSet<>(backupDomainRoute.size());
        for (Domain domain: backupDomainRoute) {
            backupRouteDomainSet.add(RetrofitClient.getCleanURL(domain.getDomainName()));
        }
        // True when the backup holds at least one cleaned URL missing from the current route; for
        // example, current {a, b} with backup {b, c} gives true, and backup {a} gives false.
        return !routeDomainSet.containsAll(backupRouteDomainSet);
    }

    private List<Domain> backupDomainGetDomainRoute() {
        // The backup domains are split with the same pattern as the merchant list.
        String[] domains = AppTestApp.BACKUP_DOMAIN.split("\\s*,[,\\s]*");
        List<Domain> backupDomainList = new ArrayList<>(domains.length);
        for (String domain: domains) {
            Domain obj = new Domain();
            obj.setDomainName(domain.trim());
            backupDomainList.add(obj);
        }
        List<CompletableFuture<JsonResponse<DomainRoute>>> futureList = new ArrayList<>(backupDomainList.size());
        for (Domain domain: backupDomainList) {
            SystemService service = RetrofitClient.getRetrofitInstance(domain.getDomainName()).create(SystemService.class);
            LogUtils.i("Ready fetch domain route from backup domain: {}", domain.getDomainName());
            Call<JsonResponse<DomainRoute>> call = service.getDomainRoute(AppTestApp.DEVICE, AppTestApp.AGENT_NAME);
            CompletableFuture<JsonResponse<DomainRoute>> f =
                    CompletableFuture.supplyAsync(() -> {
                        JsonResponse<DomainRoute> body = null;
                        try {
                            Response<JsonResponse<DomainRoute>> response = call.execute();
                            if (!response.isSuccessful()) {
                                LogUtils.e("Domain route failed: " + domain.getDomainName() + " response: " + getErrorBody(response));
                            }
                            // Unlike the speed test, any non-null body is accepted here, without
                            // checking that it lists the backup domain.
                            body = response.body();
                        } catch (Exception e) {
                            LogUtils.e("Domain route failed: " + domain.getDomainName(), e);
                            body = null;
                        }

                        return body;
                    }, THREAD_POOL);

            futureList.add(f);
        }

        // wait get domain route result
        Set<Integer> failureSet = new HashSet<>(backupDomainList.size());
        List<Domain> domainList = null;
        boolean finished = false;
        // Uses the same polling as chooseLine, counting failures against the backup list size; it
        // ends on the first non-null answer or when every backup domain has failed.
        while (!finished && failureSet.size() != backupDomainList.size()) {
            for (int i = 0, futureListSize = futureList.size(); i < futureListSize; i++) {
                CompletableFuture<JsonResponse<DomainRoute>> future = futureList.get(i);
                if (!failureSet.contains(i) && future.isDone()) {
                    try {
                        JsonResponse<DomainRoute> domainRouteJsonResponse = future.get();

                        String domainName = backupDomainList.get(i).getDomainName();
                        if (domainRouteJsonResponse == null) {
                            LogUtils.e("Speed test failure: " + domainName);
                            failureSet.add(i);
                            break;
                        }
                        finished = true;
                        // The route from the winning answer may itself be null or empty, which
                        // hasNewDomainRoute treats as nothing new.
                        domainList = domainRouteJsonResponse.getValue().getDomainList();

                        LogUtils.i("Get new domain route from backup domain: {}", domainName);
                        break;
                    } catch (Exception e) {
                        LogUtils.e("Speed test failure: " + backupDomainList.get(i).getDomainName(), e);
                        failureSet.add(i);
                    }
                }
            }
        }
        for (CompletableFuture<JsonResponse<DomainRoute>> f: futureList){
            f.cancel(true);
        }
        LogUtils.i("backup domain get domain route done");
        if (CollectionUtils.isEmpty(domainList)) {
            LogUtils.w("backup domain get domain route is empty");
        }

        // Null when every backup domain failed.
        return domainList;
    }

    private void saveDomainRoute(List<Domain> list) {
        AppTestApp.instance.setDomainRoute(list);
    }

    private String getErrorBody(Response<JsonResponse<DomainRoute>> response) {
        try {
            // Yields the status code followed by the error body text, "" when there is no error
            // body, and null if reading the body fails.
            return response != null && response.errorBody() != null ? response.code() + " " + response.errorBody().string() : "";
        } catch (IOException e) {
            return null;
        }
    }
}
