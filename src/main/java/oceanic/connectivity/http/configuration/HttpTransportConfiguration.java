package oceanic.connectivity.http.configuration;

import oceanic.configuration.ConfigurationException;
import oceanic.configuration.EndpointProperties;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.utils.StringUtils;

/**
 * One endpoint of the dedicated setup and, when it is relayed, the loopback relay port the agent
 * talks to instead.
 */
public final class HttpTransportConfiguration {

    /**
     * Relayed endpoints are always reached on IPv4 loopback.
     */
    private static final String RELAY_HOST = "127.0.0.1";

    private final HttpEndpointConfiguration endpoint;
    private final HttpEndpointConfiguration relayEndpoint;

    private HttpTransportConfiguration(HttpEndpointConfiguration endpoint, HttpEndpointConfiguration relayEndpoint) {
        this.endpoint = endpoint;
        this.relayEndpoint = relayEndpoint;
    }

    /**
     * Host, port (defaultPort when unset), secure flag (secure unless false) and relay come from
     * the endpoint's properties; the relay port defaults to the endpoint's port.
     */
    public static HttpTransportConfiguration createTransportFromProperties(Logger logger, AgentProperties properties,
            EndpointProperties endpointProperties, int defaultPort) throws ConfigurationException {
        // The port is parsed first because the relay port defaults to it.
        int port = parsePort(endpointProperties, properties.getValue(endpointProperties.port()), defaultPort);
        HttpEndpointConfiguration endpoint = HttpEndpointConfiguration.create(logger, endpointProperties.label(),
                properties.getValue(endpointProperties.host()), port, properties.getBooleanOrTrue(endpointProperties.secure()));
        HttpEndpointConfiguration relayEndpoint = null;
        // Relaying is off unless the property is true.
        if (properties.getBooleanOrFalse(endpointProperties.relay())) {
            int relayPort = parsePort(endpointProperties, properties.getValue(endpointProperties.relayPort()), port);
            // The relay keeps the endpoint's label and is never secure, whatever the endpoint's
            // secure flag.
            relayEndpoint = HttpEndpointConfiguration.create(logger, endpointProperties.label(), RELAY_HOST, relayPort, false);
        }
        return new HttpTransportConfiguration(endpoint, relayEndpoint);
    }

    private static int parsePort(EndpointProperties endpointProperties, String value, int defaultPort) throws ConfigurationException {
        if (StringUtils.isBlank(value)) {
            return defaultPort;
        }
        try {
            // Surrounding spaces are allowed, e.g. " 8443 " gives 8443. A non-number such as "84a"
            // is a configuration error naming the endpoint's label.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException(endpointProperties.label() + " is not configured correctly. Invalid port is specified.");
        }
    }

    /**
     * The endpoint itself.
     */
    public HttpEndpointConfiguration getEndpoint() {
        return endpoint;
    }

    /**
     * The relay on loopback when relayed, otherwise the endpoint itself.
     */
    public HttpEndpointConfiguration getAgentTargetEndpoint() {
        return relayEndpoint != null ? relayEndpoint : endpoint;
    }

    public boolean isRelayed() {
        return relayEndpoint != null;
    }
}
