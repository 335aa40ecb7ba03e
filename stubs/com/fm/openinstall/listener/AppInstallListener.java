/** Stand-in for the OpenInstall SDK's install-data callback: exactly one of data and error is null. */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

public interface AppInstallListener {
    void onInstallFinish(AppData data, Error error);
}
