package prod.apptest.com.net;

/**
 * Holder kept by AppTestApp.listinfo; nothing fills it yet.
 */
public class Listinfo {
}
