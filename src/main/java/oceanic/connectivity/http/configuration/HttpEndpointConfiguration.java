/*
 * Holds one endpoint's label, host, port and TLS flag, checked once when created. The factory
 * rejects a blank host, logs the resulting URL at debug level and stores the host trimmed. The
 * port is kept as given and its range is not checked here.
 */
package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.logger.Logger;
import oceanic.utils.StringUtils;

/**
 * Label, host, port and scheme of one endpoint.
 */
public final class HttpEndpointConfiguration {

    private final String label;
    private final String host;
    private final int port;
    private final boolean secure;

    private HttpEndpointConfiguration(String label, String host, int port, boolean secure) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /**
     * A missing host is a configuration error.
     */
    public static HttpEndpointConfiguration create(Logger logger, String label, String host, int port, boolean secure)
            throws ConfigurationException {
        if (StringUtils.isBlank(host)) {
            // Thrown before anything is logged, so a blank host never shows up as configured.
            throw new ConfigurationException(label + " is not configured correctly. No host is specified.");
        }
        logger.debug(label + " configured at " + (secure ? "https://" : "http://") + host + ":" + port);
        // The logged host is the raw value, while the stored host is trimmed; for example a host
        // of " h " is logged with its spaces but kept as "h".
        return new HttpEndpointConfiguration(label, host.trim(), port, secure);
    }

    public String getLabel() {
        return label;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }
}
