/*
 * Immutable settings for the dedicated setup. They hold separate HTTP transport settings for the
 * controller and for events, Elasticsearch credentials, trust store and relay settings, the index
 * name and two HTTP client switches. Only the configuration package can construct it.
 */
package oceanic.configuration;

import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;

/**
 * Dedicated Controller and Elasticsearch connection settings.
 */
public final class ConnectionConfigurationPortalDedicated {

    private final HttpTransportConfiguration controllerConnection;
    private final HttpTransportConfiguration eventsConnection;
    private final ElasticsearchCredentials elasticsearchCredentials;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final String indexName;
    private final RelayConfiguration relayConfiguration;
    private final boolean useJavaHttpProxy;
    private final boolean useSunNetHttp;

    ConnectionConfigurationPortalDedicated(HttpTransportConfiguration controllerConnection,
            HttpTransportConfiguration eventsConnection, ElasticsearchCredentials elasticsearchCredentials,
            TrustStoreConfiguration trustStoreConfiguration, String indexName, RelayConfiguration relayConfiguration,
            boolean useJavaHttpProxy, boolean useSunNetHttp) {
        this.controllerConnection = controllerConnection;
        this.eventsConnection = eventsConnection;
        this.elasticsearchCredentials = elasticsearchCredentials;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.indexName = indexName;
        this.relayConfiguration = relayConfiguration;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
    }

    public HttpTransportConfiguration getControllerConnection() {
        return controllerConnection;
    }

    public HttpTransportConfiguration getEventsConnection() {
        return eventsConnection;
    }

    /**
     * toBasicAuthentication on these credentials gives null when no user is set; the password, if
     * absent, falls back to the key.
     */
    public ElasticsearchCredentials getElasticsearchCredentials() {
        return elasticsearchCredentials;
    }

    public TrustStoreConfiguration getTrustStoreConfiguration() {
        return trustStoreConfiguration;
    }

    /**
     * Returned as configured. ElasticsearchTransporter.getValidIndexName turns a blank value into
     * its default and rejects names with invalid characters.
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * Returns the relay configuration despite the getter's name.
     */
    public RelayConfiguration getRelayProperties() {
        return relayConfiguration;
    }

    public boolean useJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean useSunNetHttp() {
        return useSunNetHttp;
    }
}
