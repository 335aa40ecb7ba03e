/** Stand-in for the OpenInstall SDK's entry point: answers install queries with set parameters and counts registrations; no network. */
package com.fm.openinstall;

import android.content.Context;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

public final class OpenInstall {
    /** Number of reportRegister calls. */
    public static int registerCount;
    private static boolean initialized;
    private static String installParams = "{}";

    /** Test hook: the install parameters JSON getInstall answers with. */
    public static void setInstallParams(String json) {
        installParams = json;
    }

    public static void preInit(Context context) {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void getInstall(AppInstallListener listener) {
        if (initialized) {
            // The channel is always empty; OpenInstall reports the real channel code.
            listener.onInstallFinish(new AppData("", installParams), null);
        } else {
            listener.onInstallFinish(null, new Error("not initialized"));
        }
    }

    public static void reportRegister() {
        registerCount++;
    }
}
