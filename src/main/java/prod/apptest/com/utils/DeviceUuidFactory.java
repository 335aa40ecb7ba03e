package prod.apptest.com.utils;

import android.content.Context;

import java.util.UUID;

import prod.apptest.com.AppTestApp;

/**
 * The device UUID sent in the user agent: made once, then kept in the app's preferences through
 * AppTestApp's getUUID/setUUID.
 */
public class DeviceUuidFactory {
    private final String uuid;

    public DeviceUuidFactory(Context context) {
        AppTestApp app = (AppTestApp) context.getApplicationContext();
        String saved = app.getUUID();
        // Blank counts as missing, so a saved blank value is replaced by a new random UUID and
        // stored.
        if (StringUtil.isBlank(saved)) {
            saved = UUID.randomUUID().toString();
            app.setUUID(saved);
        }
        // Fixed for the life of this object; later calls to setUUID do not change it.
        uuid = saved;
    }

    public String getUuid() {
        return uuid;
    }
}
