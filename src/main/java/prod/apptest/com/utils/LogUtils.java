/*
 * The four level methods all pass through log(), which fills the placeholders and tags the line
 * with the caller's simple class name and method name.
 */
package prod.apptest.com.utils;

import android.util.Log;

/**
 * Logcat with "{}" placeholders: each "{}" takes the next argument, and a Throwable left over
 * after the placeholders is logged with its stack trace.
 */
public class LogUtils {
    public static String customTagPrefix = "";

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private static void log(int priority, String msg, Object... args) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        int start = 0;
        int index;
        // Stops as soon as either the args or the placeholders run out: ("a {} b {}", 1) gives "a
        // 1 b {}". A null msg logs nothing but a possible stack trace.
        while (msg != null && used < args.length && (index = msg.indexOf("{}", start)) != -1) {
            text.append(msg, start, index).append(args[used++]);
            start = index + 2;
        }
        if (msg != null) {
            text.append(msg.substring(start));
        }
        // Only a leftover last argument counts: in ("x {}", err) the Throwable fills the
        // placeholder as text, and no trace is printed.
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            text.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        Log.println(priority, getTag(), text.toString());
    }

    private static String getTag() {
        // Frame 3 skips getTag, log and the level method to reach the code that logged, which
        // gives a tag such as "MyReceiver.onReceive".
        StackTraceElement caller = new Throwable().getStackTrace()[3];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName();
        return StringUtil.isBlank(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
    }
}
