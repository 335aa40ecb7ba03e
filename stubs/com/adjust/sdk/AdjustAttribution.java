/** Stand-in for the Adjust SDK's attribution data: only the device's adid. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
}
