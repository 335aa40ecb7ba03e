/** Stand-in for the Adjust SDK's entry point: records the config and answers with ids it generates once; no network. */
package com.adjust.sdk;

import android.content.Context;

import java.util.UUID;

public final class Adjust {
    /** The config given to onCreate. */
    public static AdjustConfig config;
    /** True between onResume and onPause. */
    public static boolean resumed;
    private static String adid;
    private static String googleAdId;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        if (adjustConfig.sessionListener != null) {
            AdjustSessionSuccess success = new AdjustSessionSuccess();
            success.adid = adid;
            adjustConfig.sessionListener.onFinishedSessionTrackingSucceeded(success);
        }
        if (adjustConfig.attributionListener != null) {
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.adid = adid;
            adjustConfig.attributionListener.onAttributionChanged(attribution);
        }
    }

    /** Null until onCreate. */
    public static String getAdid() {
        return adid;
    }

    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        if (googleAdId == null) {
            // A random id made once per process, not the device's advertising id.
            googleAdId = UUID.randomUUID().toString();
        }
        listener.onGoogleAdIdRead(googleAdId);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
