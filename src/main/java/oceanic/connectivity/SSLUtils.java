/*
 * Replaces the JVM-wide defaults used by HttpsURLConnection: an SSL socket factory built on a TLS
 * context whose only trust manager accepts any chain, and a host name verifier that accepts any
 * name. The change reaches connections opened after the call, including those made by other code
 * in the same JVM.
 */
package oceanic.connectivity;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SSLUtils {

    private SSLUtils() {
    }

    /**
     * Makes every HTTPS connection of this JVM accept any certificate and host name
     * (ControllerSSLCertificateValidation=false).
     */
    public static void disableSSLCertificateValidation() throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the trust managers are replaced; null key managers and a null random source leave
        // those to the installed providers' defaults.
        context.init(null, new TrustManager[] {trustAll}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
