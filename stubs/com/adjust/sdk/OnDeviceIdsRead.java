/** Stand-in for the Adjust SDK's callback that receives the Google advertising id. */
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
