// Stands in for CacheExtensionConfig of the CacheWebView library
// (ren.yale.android.cachewebviewlib), which no registry serves; only what this app uses.
package ren.yale.android.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CacheExtensionConfig {

    private static final Set<String> STATIC = new HashSet<>(Arrays.asList(
            "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "bmp", "webp", "svg", "ico",
            "woff", "woff2", "ttf", "otf", "eot", "swf", "json"));

    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "mp4", "mp3", "ogg", "avi", "wmv", "flv", "rmvb", "3gp", "m3u8", "ts", "webm", "wav",
            "aac", "m4a", "mov", "mkv"));

    private final Set<String> extensions = new HashSet<>(STATIC);

    /**
     * "JS" and ".js" both mean "js".
     */
    private static String normalize(String ext) {
        if (ext == null) {
            return "";
        }
        String e = ext.trim().toLowerCase(Locale.ROOT);
        return e.startsWith(".") ? e.substring(1) : e;
    }

    public CacheExtensionConfig addExtension(String ext) {
        String e = normalize(ext);
        if (!e.isEmpty()) {
            extensions.add(e);
        }
        return this;
    }

    public CacheExtensionConfig removeExtension(String ext) {
        extensions.remove(normalize(ext));
        return this;
    }

    /**
     * A media extension is never cacheable, even if it was added.
     */
    public boolean canCache(String ext) {
        String e = normalize(ext);
        return !e.isEmpty() && !MEDIA.contains(e) && extensions.contains(e);
    }

    public boolean isMedia(String ext) {
        return MEDIA.contains(normalize(ext));
    }
}
