// Stands in for the update library's UpdateCallback (pushlive.lbd.com.updateapp), which no registry serves.
package pushlive.lbd.com.updateapp;

/** Steps of {@link UpdateAppManager#checkNewApp}; all are called on the main thread. */
public abstract class UpdateCallback {

    /** Turns the server's answer into a bean; isUpdate() decides between hasNewApp and noNewApp. */
    protected abstract UpdateAppBean parseJson(String json);

    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialogFragment();
    }

    /** Before the request is sent. */
    public void onBefore() {
    }

    /** After the answer (or the error) came back, before hasNewApp / noNewApp. */
    public void onAfter() {
    }

    public void noNewApp(String error) {
    }
}
