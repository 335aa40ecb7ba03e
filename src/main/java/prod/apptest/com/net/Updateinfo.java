/*
 * Gson fills these fields by reflection because there are no setters; a key missing from the JSON
 * leaves its getter returning null.
 */
package prod.apptest.com.net;

/** The update server's answer: {"version":"2.0.0","url":"http://…/app.apk","description":"…"}. */
public class Updateinfo {
    private String version;
    private String url;
    private String description;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
