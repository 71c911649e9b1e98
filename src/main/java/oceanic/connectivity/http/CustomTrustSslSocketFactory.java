/*
 * Builds a TLS socket factory whose trust anchors are the certificates in a key store file. The
 * store is loaded with the default key store type and passed to a trust manager factory of the
 * default algorithm, which then initializes a TLS context with no key managers. A failure to read
 * or parse the store is logged and rethrown as KeyStoreException, so callers deal with one checked
 * exception type for bad store input.
 */
package oceanic.connectivity.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oceanic.Messages;
import oceanic.logger.Logger;

/**
 * Socket factory that trusts the certificates of the configured trust store.
 */
public final class CustomTrustSslSocketFactory {

    private CustomTrustSslSocketFactory() {
    }

    public static SSLSocketFactory create(Logger logger, String trustStore, String trustStorePassword)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            InputStream in = new FileInputStream(trustStore);
            try {
                // A null password loads the store without checking its integrity, as KeyStore.load
                // allows.
                keyStore.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
            } finally {
                // Closed in finally so the file handle is released even when loading fails.
                in.close();
            }
        } catch (IOException e) {
            logger.severe(Messages.errorPreparingSslSocketFactory(e.getMessage()));
            throw new KeyStoreException(e.getMessage(), e);
        } catch (CertificateException e) {
            logger.severe(Messages.errorPreparingSslSocketFactory(e.getMessage()));
            throw new KeyStoreException(e.getMessage(), e);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom makes
        // the context use its default source.
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
