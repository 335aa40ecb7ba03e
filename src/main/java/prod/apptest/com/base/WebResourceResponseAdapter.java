package prod.apptest.com.base;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A copy of a WebResourceResponse whose body can be read ahead of the WebView.
 */
public class WebResourceResponseAdapter extends WebResourceResponse {

    private WebResourceResponseAdapter(WebResourceResponse response) {
        // Takes the original's stream itself, so reading either response consumes the same bytes
        // until getCloneData swaps in a buffered copy.
        super(response.getMimeType(), response.getEncoding(), response.getData());
        // A response made without a status (0) keeps none; the setter rejects 0.
        if (response.getStatusCode() != 0) {
            setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        }
        // Headers are copied after the status, and whether or not a status was set.
        setResponseHeaders(response.getResponseHeaders());
    }

    /**
     * null stays null.
     */
    public static WebResourceResponseAdapter adapter(WebResourceResponse response) {
        // An existing adapter comes back as is, so its buffered data is not wrapped again.
        if (response == null || response instanceof WebResourceResponseAdapter) {
            return (WebResourceResponseAdapter) response;
        }
        return new WebResourceResponseAdapter(response);
    }

    /**
     * Reads the body once into memory, gives the WebView a fresh stream of it and returns
     * another. null when there is no body; on a read error the data keeps the bytes read so far
     * and this returns null.
     */
    public InputStream getCloneData() {
        InputStream data = getData();
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        boolean complete = false;
        try {
            int read;
            while ((read = data.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            complete = true;
        } catch (IOException ignore) {
        } finally {
            try {
                // Closed after an error too; the original stream is never read again once its
                // bytes are buffered.
                data.close();
            } catch (IOException ignore) {
            }
        }
        // After a read error this holds only the bytes read so far, so the WebView gets a
        // truncated body while the caller gets null.
        byte[] bytes = out.toByteArray();
        setData(new ByteArrayInputStream(bytes));
        return complete ? new ByteArrayInputStream(bytes) : null;
    }
}
