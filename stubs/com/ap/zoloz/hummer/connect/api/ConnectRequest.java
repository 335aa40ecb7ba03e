/** Stand-in for the ZOLOZ Hummer SDK's connect request. */
package com.ap.zoloz.hummer.connect.api;

import java.util.Map;

public class ConnectRequest {
    public Map<String, Object> bizConfig;
    public String connectConfig;
    public String connectId;
}
