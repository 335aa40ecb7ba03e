/** Stand-in for the AppsFlyer SDK's entry point: records the dev key and logged events; no network. */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    /** Every logged event as (name, values), in order; values may be null. */
    public static final List<Map.Entry<String, Map<String, Object>>> EVENTS = new CopyOnWriteArrayList<>();

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, String deepLinkKey, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void logEvent(Context context, String name, Map<String, Object> values,
                         AppsFlyerRequestListener listener) {
        EVENTS.add(new AbstractMap.SimpleEntry<>(name, values));
        // The listener is called at once, here; AppsFlyer answers after its request completes.
        if (devKey != null && started) {
            listener.onSuccess();
        } else {
            listener.onError(-1, "not initialized and started");
        }
    }
}
