/** Stand-in for the AppsFlyer SDK's callback for one logged event. */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
