/**
 * Stand-in for the ZOLOZ Hummer SDK's connect facade: runs no verification flow, just answers
 * code 1000 when a context was set and the request has a connectId and connectConfig, else 1001.
 */
package com.ap.zoloz.hummer.connect.api;

import android.content.Context;

public final class ConnectFacade {
    private static final ConnectFacade INSTANCE = new ConnectFacade();
    private Context context;

    public static ConnectFacade getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void startConnect(ConnectRequest request, IConnectCallback callback) {
        boolean valid = context != null && request != null
                && !isBlank(request.connectId) && !isBlank(request.connectConfig);
        callback.onCompletion(valid ? new ConnectResponse(1000, "success") : new ConnectResponse(1001, "invalid request"));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
