/** Stand-in for the Adjust SDK's session-tracked result: only the device's adid. */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
}
