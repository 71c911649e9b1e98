/*
 * Pairs an API's connection target with a URL factory. Each URL is resolved against the target's
 * current destination at the moment getUrl is called, so switching the destination redirects later
 * requests. Each URL carries a ConnectionHandler that acts when the connection is opened. It
 * reopens the same URL text through the JDK's protocol handler, or the default handler when none
 * was found, chooses between the proxy settings and a direct connection, and puts the custom
 * socket factory on HTTPS connections.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An API's connection target and the factory of URLs on its current destination. The URLs open
 * their connections with the given socket factory, if any, and through the Java proxy settings
 * only when UseJavaHttpProxy is set; with UseSunNetHttp they use the JDK's own HTTP handler where
 * it can be reached.
 */
public final class HttpApiHandle {

    private final ApiConnectionTarget connectionTarget;
    private final UrlFactory urlFactory;

    private HttpApiHandle(final ApiConnectionTarget connectionTarget, final SSLSocketFactory sslSocketFactory,
            final boolean useJavaHttpProxy, final boolean useSunNetHttp) {
        this.connectionTarget = connectionTarget;
        this.urlFactory = new UrlFactory() {
            @Override
            public URL getUrl(String route) throws IOException {
                // The destination is read on every call rather than captured, so a later
                // setCurrentDestination takes effect for new URLs. A malformed base plus route
                // fails here with MalformedURLException, before any handler is attached.
                URL plain = new URL(connectionTarget.getCurrentDestination() + route);
                return new URL(null, plain.toString(), new ConnectionHandler(
                        useSunNetHttp ? jdkHandler(plain.getProtocol()) : null, sslSocketFactory, useJavaHttpProxy));
            }
        };
    }

    /**
     * Secure targets get the JVM's default TLS handling.
     */
    public static HttpApiHandle create(boolean isSecure, ApiConnectionTarget target, boolean useJavaHttpProxy, boolean useSunNetHttp) {
        return new HttpApiHandle(target, null, useJavaHttpProxy, useSunNetHttp);
    }

    public static HttpApiHandle create(ApiConnectionTarget target, SSLSocketFactory sslSocketFactory, boolean useJavaHttpProxy,
            boolean useSunNetHttp) {
        return new HttpApiHandle(target, sslSocketFactory, useJavaHttpProxy, useSunNetHttp);
    }

    public ApiConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    public UrlFactory getUrlFactory() {
        return urlFactory;
    }

    private static URLStreamHandler jdkHandler(String protocol) {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol." + protocol + ".Handler").newInstance();
        } catch (Throwable notAccessible) {
            return null;
        }
    }

    private static final class ConnectionHandler extends URLStreamHandler {
        private final URLStreamHandler jdkHandler;
        private final SSLSocketFactory sslSocketFactory;
        private final boolean useJavaHttpProxy;

        ConnectionHandler(URLStreamHandler jdkHandler, SSLSocketFactory sslSocketFactory, boolean useJavaHttpProxy) {
            this.jdkHandler = jdkHandler;
            this.sslSocketFactory = sslSocketFactory;
            this.useJavaHttpProxy = useJavaHttpProxy;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Rebuilding the URL with jdkHandler, where null means the JVM's default handler,
            // gives a real HTTP or HTTPS connection instead of calling back into this handler.
            URL target = new URL(null, url.toString(), jdkHandler);
            // Proxy.NO_PROXY bypasses the proxy system properties and any ProxySelector, so
            // without UseJavaHttpProxy connections always go direct.
            URLConnection connection = useJavaHttpProxy ? target.openConnection() : target.openConnection(Proxy.NO_PROXY);
            // Only HTTPS connections take the factory; plain HTTP connections are returned
            // unchanged.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            return connection;
        }
    }
}
