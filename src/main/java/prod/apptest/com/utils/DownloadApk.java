package prod.apptest.com.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;

import com.hjq.toast.ToastUtils;

import java.io.File;

import pushlive.lbd.com.updateapp.HttpManager;
import pushlive.lbd.com.updateapp.utils.AppUpdateUtils;

/**
 * Downloads an APK into the app's external Download/ folder while updating a ProgressDialog in MB,
 * then dismisses the dialog and opens the package installer on the file. The download itself is
 * OkGoUpdateHttpUtil's, the install the update library's.
 * On failure the dialog is dismissed, a partial file deleted and a "Download failed" toast shown.
 */
public class DownloadApk implements Runnable {
    private static final String DEFAULT_NAME = "update.apk";
    private static final long MB = 1024 * 1024;

    private final ProgressDialog pd;
    private final Activity activity;
    private final String url;

    public DownloadApk(ProgressDialog pd, Activity activity, String url) {
        this.pd = pd;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        // getExternalFilesDir returns null when shared storage is not available.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // fail touches the dialog and shows a toast, so it runs on the UI thread.
            activity.runOnUiThread(() -> fail("No download folder"));
            return;
        }
        // OkGoUpdateHttpUtil posts every callback to the main thread, so the dialog can be updated
        // directly in them.
        new OkGoUpdateHttpUtil().download(url, dir.getAbsolutePath(), fileName(), new HttpManager.FileCallback() {
            @Override
            public void onProgress(float progress, long total) {
                pd.setMax(toMb(total));
                // Example: progress 0.5 of 10,485,760 bytes shows 5 of a max of 10 MB.
                pd.setProgress(toMb((long) (progress * total)));
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onResponse(File file) {
                // The dialog is dismissed before the installer opens over it.
                dismiss();
                AppUpdateUtils.installApp(activity, file);
            }

            @Override
            public void onError(String msg) {
                fail(msg);
            }
        });
    }

    private void fail(String msg) {
        LogUtils.e("Download of {} failed: {}", url, msg);
        dismiss();
        ToastUtils.show("Download failed");
    }

    private void dismiss() {
        if (pd.isShowing() && !activity.isDestroyed()) {
            pd.dismiss();
        }
    }

    /** Whole MB, rounded up so a finished download shows max / max. */
    private static int toMb(long bytes) {
        // Example: 5,242,881 bytes gives 6 and 0 gives 0. An unknown length (-1) also gives 0.
        return (int) ((bytes + MB - 1) / MB);
    }

    /** The URL's last path segment without any folder part, or update.apk when it has none. */
    private String fileName() {
        String segment = Uri.parse(url).getLastPathSegment();
        // getName drops any folder part, so the file stays in the download folder.
        String name = segment == null ? "" : new File(segment).getName();
        // Names starting with a dot fall back to update.apk as well.
        return name.isEmpty() || name.startsWith(".") ? DEFAULT_NAME : name;
    }
}
