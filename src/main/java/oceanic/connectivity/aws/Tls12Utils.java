/*
 * Reports whether the JVM offers a TLSv1.2 SSLContext; the lookup only asks the providers and
 * opens no connection.
 */
package oceanic.connectivity.aws;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class Tls12Utils {

    private Tls12Utils() {
    }

    public static boolean isTls12Supported() {
        try {
            SSLContext.getInstance("TLSv1.2");
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
