// Stands in for CacheType of the CacheWebView library (ren.yale.android.cachewebviewlib), which no
// registry serves; only what this app uses.
package ren.yale.android.cachewebviewlib;

public enum CacheType {
    /**
     * Plain HTTP caching: the server's cache headers decide.
     */
    NORMAL,
    /**
     * A resource already in the disk cache is answered from it, however old.
     */
    FORCE
}
