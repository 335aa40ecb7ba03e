/** Stand-in for the ZOLOZ Hummer SDK's connect-completion callback. */
package com.ap.zoloz.hummer.connect.api;

public interface IConnectCallback {
    void onCompletion(ConnectResponse response);
}
