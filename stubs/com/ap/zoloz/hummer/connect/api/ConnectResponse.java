/** Stand-in for the ZOLOZ Hummer SDK's connect result: a code and a message. */
package com.ap.zoloz.hummer.connect.api;

public class ConnectResponse {
    public final int code;
    public final String message;

    public ConnectResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ConnectResponse{code = " + code + ", message = " + message + "}";
    }
}
