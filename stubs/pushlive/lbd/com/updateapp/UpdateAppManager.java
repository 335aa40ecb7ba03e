// Stands in for the update library's UpdateAppManager (pushlive.lbd.com.updateapp), which no registry serves.
package pushlive.lbd.com.updateapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;
import pushlive.lbd.com.updateapp.listener.IUpdateDialogFragmentListener;
import pushlive.lbd.com.updateapp.utils.AppUpdateUtils;

/** Asks the server for a new version, shows the update dialog, downloads and installs the apk. */
public class UpdateAppManager {
    private final Builder builder;
    private UpdateAppBean updateApp;
    private AlertDialog dialog;

    private UpdateAppManager(Builder builder) {
        this.builder = builder;
    }

    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        if (builder.httpManager == null || StringUtil.isBlank(builder.updateUrl)) {
            callback.onAfter();
            callback.noNewApp("no http manager or update url");
            return;
        }
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                callback.onAfter();
                try {
                    updateApp = callback.parseJson(result);
                } catch (Exception e) {
                    builder.exceptionHandler.onException(e);
                    callback.noNewApp(String.valueOf(e.getMessage()));
                    return;
                }
                if (updateApp != null && updateApp.isUpdate()) {
                    callback.hasNewApp(updateApp, UpdateAppManager.this);
                } else {
                    callback.noNewApp("no new version");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                callback.noNewApp(error);
            }
        };
        if (builder.post) {
            builder.httpManager.asyncPost(builder.updateUrl, builder.params, answer);
        } else {
            builder.httpManager.asyncGet(builder.updateUrl, builder.params, answer);
        }
    }

    /** Shows the update dialog for the last answer, on the activity's UI thread. */
    public void showDialogFragment() {
        final UpdateAppBean bean = updateApp;
        final Activity activity = builder.activity;
        if (bean == null || activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (builder.topPic != 0) {
                ImageView top = new ImageView(activity);
                top.setImageResource(builder.topPic);
                top.setAdjustViewBounds(true);
                top.setBackgroundColor(builder.themeColor);
                layout.addView(top);
            }
            int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            TextView text = new TextView(activity);
            text.setPadding(pad, pad, pad, 0);
            StringBuilder message = new StringBuilder();
            if (StringUtil.isNotBlank(bean.getTargetSize())) {
                message.append("size: ").append(bean.getTargetSize()).append('\n');
            }
            text.setText(message.append(StringUtil.defaultIfBlank(bean.getUpdateLog(), "")));
            layout.addView(text);
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setVisibility(View.GONE);
            layout.addView(progress);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle("new version " + StringUtil.defaultIfBlank(bean.getNewVersion(), ""))
                    .setView(layout)
                    .setCancelable(!bean.isConstraint())
                    // The click listener is replaced after show() so the dialog stays open.
                    .setPositiveButton("update", null);
            if (!bean.isConstraint()) {
                dialogBuilder.setNegativeButton("cancel", (d, which) -> d.cancel())
                        .setOnCancelListener(d -> {
                            if (builder.listener != null) {
                                builder.listener.onUpdateNotifyDialogCancel(bean);
                            }
                        });
            }
            dialog = dialogBuilder.create();
            dialog.show();
            Button update = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            update.setTextColor(builder.themeColor);
            update.setOnClickListener(v -> download(bean, update, progress));
        });
    }

    private void download(UpdateAppBean bean, Button update, ProgressBar progress) {
        final Activity activity = builder.activity;
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null || StringUtil.isBlank(bean.getApkFileUrl())) {
            LogUtils.e("cannot download {} into {}", bean.getApkFileUrl(), dir);
            return;
        }
        update.setEnabled(false);
        builder.httpManager.download(bean.getApkFileUrl(), dir.getAbsolutePath(),
                fileName(bean.getApkFileUrl()), new HttpManager.FileCallback() {
                    @Override
                    public void onBefore() {
                        progress.setProgress(0);
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onProgress(float fraction, long total) {
                        progress.setProgress(Math.round(fraction * 100));
                    }

                    @Override
                    public void onResponse(File file) {
                        progress.setProgress(100);
                        update.setEnabled(true);
                        // A constraint update keeps the dialog up until the new version is installed.
                        if (!bean.isConstraint()) {
                            dialog.dismiss();
                        }
                        AppUpdateUtils.installApp(activity, file);
                    }

                    @Override
                    public void onError(String msg) {
                        LogUtils.e("download failed: {}", msg);
                        progress.setVisibility(View.GONE);
                        update.setEnabled(true);
                        Toast.makeText(activity, "download failed: " + msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** The last path segment of the url (made file-name safe), or "update.apk". */
    static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return StringUtil.isBlank(name) ? "update.apk" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The dialog shown by the last showDialogFragment(), or null. */
    public AlertDialog getDialog() {
        return dialog;
    }

    public interface ExceptionHandler {
        void onException(Exception e);
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private ExceptionHandler exceptionHandler = e -> LogUtils.e("update check failed", e);
        private boolean post;
        private Map<String, String> params = Collections.emptyMap();
        private int topPic;
        private int themeColor = 0xffe94339;
        private IUpdateDialogFragmentListener listener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler exceptionHandler) {
            if (exceptionHandler != null) {
                this.exceptionHandler = exceptionHandler;
            }
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params == null ? Collections.emptyMap() : params;
            return this;
        }

        public Builder setTopPic(int topPic) {
            this.topPic = topPic;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.listener = listener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
