package prod.apptest.com.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an APK into the app's external Download/ folder while updating a ProgressDialog in MB,
 * then dismisses the dialog and opens the package installer on the file. Run it on a worker thread.
 * On failure the dialog is dismissed, a partial file deleted and a "Download failed" toast shown.
 */
public class DownloadApk implements Runnable {
    private static final String AUTHORITY = "prod.app_luckycaf3.com.fileProvider";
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
        File file = null;
        try {
            Request request = new Request.Builder().url(url).build();
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                throw new IOException("No download folder");
            }
            file = new File(dir, fileName(request.url().pathSegments()));
            download(request, file);
            File done = file;
            activity.runOnUiThread(() -> {
                dismiss();
                install(done);
            });
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.e("Download of {} failed", url, e);
            if (file != null) {
                file.delete();
            }
            activity.runOnUiThread(() -> {
                dismiss();
                ToastUtils.show("Download failed");
            });
        }
    }

    private void download(Request request, File file) throws IOException {
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            long total = body.contentLength();
            if (total > 0) {
                activity.runOnUiThread(() -> pd.setMax(toMb(total)));
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                int shownMb = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    int mb = toMb(read);
                    if (mb != shownMb) {
                        shownMb = mb;
                        activity.runOnUiThread(() -> pd.setProgress(mb));
                    }
                }
            }
        }
    }

    /** Hands the APK to the package installer through the app's FileProvider. */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, AUTHORITY, file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void dismiss() {
        if (pd.isShowing() && !activity.isDestroyed()) {
            pd.dismiss();
        }
    }

    /** Whole MB, rounded up so a finished download shows max / max. */
    private static int toMb(long bytes) {
        return (int) ((bytes + MB - 1) / MB);
    }

    /** The URL's last path segment without any folder part, or update.apk when it has none. */
    private static String fileName(List<String> segments) {
        String name = new File(segments.get(segments.size() - 1)).getName();
        return name.isEmpty() || name.startsWith(".") ? DEFAULT_NAME : name;
    }
}
