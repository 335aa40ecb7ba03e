/** Stand-in for the ZOLOZ Hummer SDK's base facade: reads the flow id from a connect config JSON. */
package com.ap.zoloz.hummer.api;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFacade {
    /** The "flowId" value of the config JSON, or null when it is absent or the JSON is bad. */
    public static String getFlowId(String connectConfig) {
        if (connectConfig == null) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(connectConfig);
            return config.has("flowId") ? config.getString("flowId") : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
