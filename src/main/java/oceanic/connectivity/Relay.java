/*
 * Runs as its own process and forwards local TCP ports to remote endpoints. main loads the agent
 * properties, picks the TLS socket factory from the certificate validation and trust store
 * settings, then opens one loopback listener per route argument. Each listener thread accepts
 * clients one after another. For each client it opens the upstream socket and starts two copying
 * threads, one per direction.
 */
package oceanic.connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertiesLoader;

/**
 * The relay process started by RelayStarter: each argument "port=scheme://host:port" forwards the
 * loopback port to that endpoint, over TLS when it is https (with the trust store and certificate
 * validation settings). Unless it runs as a daemon it ends when its standard input closes, that
 * is when the JVM that started it ends.
 */
public final class Relay {

    private Relay() {
    }

    public static void main(String[] routes) throws Exception {
        AgentProperties properties = PropertiesLoader.load();
        Logger logger = AgentLogger.createDefault(properties, "relay");
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // With validation off, validation is disabled first and the HttpsURLConnection default
        // factory is read after that call, so the relay uses the factory that call leaves in
        // place. Otherwise a configured trust store replaces the JVM default factory.
        if (!properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION)) {
            SSLUtils.disableSSLCertificateValidation();
            sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        } else if (properties.getValue(AgentProperty.TRUST_STORE) != null) {
            sslSocketFactory = CustomTrustSslSocketFactory.create(logger, properties.getValue(AgentProperty.TRUST_STORE),
                    properties.getValue(AgentProperty.TRUST_STORE_PASSWORD));
        }
        for (String route : routes) {
            int separator = route.indexOf('=');
            // The URL needs an explicit port, because getPort() gives -1 when the URL has none.
            listen(Integer.parseInt(route.substring(0, separator)), new URL(route.substring(separator + 1)), sslSocketFactory,
                    properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION), logger);
        }
        // Without the daemon setting, the process reads its standard input until end of file and
        // then exits. In daemon mode main returns, and the non-daemon listener threads keep the
        // process running.
        if (!properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY_DAEMON)) {
            while (System.in.read() != -1) {
                continue;
            }
            System.exit(0);
        }
    }

    private static void listen(int port, final URL target, final SSLSocketFactory sslSocketFactory, final boolean verifyHost,
            final Logger logger) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // Started as a non-daemon thread, so each listener keeps the JVM alive.
        start(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket client = server.accept();
                        // The upstream connection is made on the accept thread, so a slow
                        // handshake delays the next client. A failure is logged and the loop goes
                        // on.
                        Socket upstream = connect(target, sslSocketFactory, verifyHost);
                        pump(client.getInputStream(), upstream.getOutputStream(), upstream);
                        pump(upstream.getInputStream(), client.getOutputStream(), client);
                    } catch (IOException e) {
                        logger.warning("Relay to " + target + ": " + e.getMessage());
                    }
                }
            }
        }, false);
    }

    private static Socket connect(URL target, SSLSocketFactory sslSocketFactory, boolean verifyHost) throws IOException {
        if (!"https".equals(target.getProtocol())) {
            return new Socket(target.getHost(), target.getPort());
        }
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(target.getHost(), target.getPort());
        // Endpoint identification "HTTPS" makes the handshake check the host name against the
        // certificate. It is on only when certificate validation is on.
        if (verifyHost) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
        // Handshaking here makes TLS errors surface in the accept loop, where they are logged.
        socket.startHandshake();
        return socket;
    }

    /**
     * Copies until the input ends, then closes the output side's socket.
     */
    private static void pump(final InputStream in, final OutputStream out, final Socket outSocket) {
        start(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        // Each chunk is flushed so data passes on at once rather than waiting for
                        // a full buffer.
                        out.flush();
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        // Closing the whole socket makes the read in the opposite pump fail, so
                        // that pump ends too and both directions stop together.
                        outSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, true);
    }

    private static void start(Runnable runnable, boolean daemon) {
        Thread thread = new Thread(runnable, "relay");
        // Copy threads are daemons, so they never keep the process alive; listener threads are not
        // daemons.
        thread.setDaemon(daemon);
        thread.start();
    }
}
