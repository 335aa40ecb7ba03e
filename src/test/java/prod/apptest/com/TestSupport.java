package prod.apptest.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import prod.apptest.com.activity.X5_Activity;
import server.StubServer;

/** Shared steps of the tests: the stub server, the app's settings, waiting for the app. */
public final class TestSupport {
    public static final String PAGE = "<html><body><div id=\"root\"></div></body></html>";

    private TestSupport() {
    }

    /**
     * Starts the stub server on localhost with the given data (key, value, …) and a page file
     * (the page check skips 192.*, 127.* and 10.* hosts). Without "domains" the server lists itself.
     */
    public static StubServer startServer(File dir, String... data) throws IOException {
        Properties properties = new Properties();
        // Data comes as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            properties.setProperty(data[i], data[i + 1]);
        }
        // index.html is always rewritten to PAGE, even when "page" names another file.
        Files.write(new File(dir, "index.html").toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        properties.putIfAbsent("page", "index.html");
        properties.putIfAbsent("files", ".");
        // Port 0 takes a free port; "domains" can be added only now, because its URL needs that
        // port.
        StubServer server = new StubServer(0, properties, dir);
        properties.putIfAbsent("domains", url(server));
        return server.start();
    }

    public static String url(StubServer server) {
        return "http://localhost:" + server.getPort();
    }

    /**
     * Changes the manifest's meta-data (key, value, …) and starts AppTestApp again, as the host
     * does for a build with those settings. Static state the app keeps across starts is reset.
     */
    public static AppTestApp restartApp(Object... metaData) throws Exception {
        AppTestApp app = (AppTestApp) RuntimeEnvironment.getApplication();
        Bundle bundle = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        for (int i = 0; i < metaData.length; i += 2) {
            Object value = metaData[i + 1];
            // Integers are stored with putInt and all other values as strings; any other type
            // throws ClassCastException.
            if (value instanceof Integer) {
                bundle.putInt((String) metaData[i], (Integer) value);
            } else {
                bundle.putString((String) metaData[i], (String) value);
            }
        }
        // The black list and X5_Activity.loaded are static, so they are reset by hand before
        // onCreate runs again on the same app.
        AppTestApp.blackLines.clear();
        Field loaded = X5_Activity.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        app.onCreate();
        return app;
    }

    /** FileProvider keeps the roots of the first test's folders; Robolectric makes new ones per test. */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of FileProvider, so it is cleared by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, not looper time; a last idle and check follow, so a condition met on
        // the final pass still passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
