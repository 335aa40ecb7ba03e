/*
 * Builds an OkHttp client builder whose TLS socket factory uses the platform's default X509 trust
 * manager. When no such manager exists or setup throws, it falls back to a plain builder.
 */
package prod.apptest.com.utils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class OkHttpClientUtil {

    public static OkHttpClient.Builder createSSLSkipBuilder() {
        final SSLContext sslContext;
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            // Both fallbacks return an unconfigured builder, so callers always get a builder
            // rather than an exception.
            if (trustManager == null) {
                return new OkHttpClient.Builder();
            }

            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());

            // OkHttp takes the trust manager alongside the socket factory, and it is the same one
            // the context was initialised with.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ignore) {
            return new OkHttpClient.Builder();
        }
    }

}
