// Stands in for the update library's HttpManager (pushlive.lbd.com.updateapp), which no registry serves.
package pushlive.lbd.com.updateapp;

import java.io.File;
import java.util.Map;

/**
 * The network side of {@link UpdateAppManager}; the app supplies it. Callbacks are expected on
 * the main thread.
 */
public interface HttpManager {

    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /** Downloads url into path/fileName. */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        /** progress is the fraction done (0..1), total the size in bytes. */
        void onProgress(float progress, long total);

        void onBefore();

        void onResponse(File file);

        void onError(String msg);
    }
}
