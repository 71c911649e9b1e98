/*
 * Launches a separate JVM that relays local ports to the controller and events endpoints, one
 * route for each relayed connection whose local port does not yet answer. startRelay builds the
 * routes, assembles the java command line and starts the process. It then blocks in awaitListening
 * until every route's port accepts connections. isServed is the one probe used both to skip ports
 * already served and to detect readiness.
 */
package oceanic.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import oceanic.Messages;
import oceanic.configuration.RelayConfiguration;
import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;

/**
 * Starts the relay process for the relayed endpoints: the same Java runs Relay from the agent jar
 * with the relay, trust store and SSL validation settings. Unless ControllerRelayDaemon is set the
 * relay ends with this JVM, as it stops when its standard input closes.
 */
public final class RelayStarter {

    /**
     * Upper bound on how long awaitListening waits for one port; the deadline restarts for each
     * route, so with two routes the whole wait can reach twice this.
     */
    private static final long RELAY_START_TIMEOUT_MILLIS = 20000;

    private RelayStarter() {
    }

    public static void startRelay(Logger logger, TrustStoreConfiguration trustStoreConfiguration, RelayConfiguration relayConfiguration,
            HttpTransportConfiguration controllerConnection, HttpTransportConfiguration eventsConnection, String agentJarFilename)
            throws ControllerException {
        List<String> routes = new ArrayList<String>();
        for (HttpTransportConfiguration connection : new HttpTransportConfiguration[] {controllerConnection, eventsConnection}) {
            if (!connection.isRelayed()) {
                continue;
            }
            int relayPort = connection.getAgentTargetEndpoint().getPort();
            if (isServed(relayPort)) {
                logger.warning(Messages.WARN_RELAY_ALREADY_RUNNING);
                continue;
            }
            HttpEndpointConfiguration target = connection.getEndpoint();
            routes.add(relayPort + "=" + (target.isSecure() ? "https" : "http") + "://" + target.getHost() + ":" + target.getPort());
        }
        // When no connection is relayed, or every relayed port already answers, no process is
        // started.
        if (routes.isEmpty()) {
            return;
        }
        List<String> command = new ArrayList<String>();
        command.add(relayConfiguration.getJavaExecutable());
        command.add("-D" + relayConfiguration.getValidateSSLCertificatesProperty());
        command.add("-D" + relayConfiguration.getRunAsDaemonProperty());
        if (trustStoreConfiguration.isConfigured()) {
            command.add("-D" + trustStoreConfiguration.getTrustStoreProperty());
            command.add("-D" + trustStoreConfiguration.getTrustStorePasswordProperty());
        }
        command.add("-cp");
        command.add(new File(relayConfiguration.getOceanicHome(), agentJarFilename).getPath());
        command.add(Relay.class.getName());
        command.addAll(routes);
        try {
            // Inheriting stdout and stderr sends the relay's output to this process's streams,
            // while its stdin stays the default pipe held by this process.
            Process relay = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            awaitListening(relay, routes);
            logger.info("Relay started for " + routes);
        } catch (IOException e) {
            throw new ControllerException("Unable to start the relay: " + e.getMessage(), e);
        }
    }

    /**
     * Waits until the relay serves its ports, so the first requests do not find them closed.
     */
    private static void awaitListening(Process relay, List<String> routes) throws IOException {
        for (String route : routes) {
            int port = Integer.parseInt(route.substring(0, route.indexOf('=')));
            // Polls every 100 ms and stops with an IOException as soon as the process has exited
            // or the deadline has passed, so a relay that dies at start does not cost the full
            // timeout.
            for (long deadline = System.currentTimeMillis() + RELAY_START_TIMEOUT_MILLIS; !isServed(port); ) {
                if (!relay.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IOException("the relay does not serve port " + port);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Probes only the loopback address, whatever host the agent target endpoint names; any connect
     * failure, including the one-second timeout, counts as not served, and the socket is closed in
     * every case.
     */
    private static boolean isServed(int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
