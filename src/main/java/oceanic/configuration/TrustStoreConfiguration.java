/*
 * Holds an optional trust store location and its password, read from agent properties. The
 * password is read only when a store is set. isConfigured depends solely on the store, and portal
 * mode in ControllerConfiguration rejects any configured store. Getters also render each value as
 * an "oceanic.<key>=<value>" string.
 */
package oceanic.configuration;

import static oceanic.properties.AgentProperty.TRUST_STORE;
import static oceanic.properties.AgentProperty.TRUST_STORE_PASSWORD;

import oceanic.properties.AgentProperties;

public final class TrustStoreConfiguration {

    private final String trustStore;
    private final String trustStorePassword;

    static TrustStoreConfiguration fromProperties(AgentProperties properties) {
        String trustStore = properties.getValue(TRUST_STORE);
        // A store set to an empty string counts as configured; only null means absent.
        if (trustStore == null) {
            return new TrustStoreConfiguration(null, null);
        }

        String trustStorePassword = properties.getValue(TRUST_STORE_PASSWORD);
        return new TrustStoreConfiguration(trustStore, trustStorePassword);
    }

    private TrustStoreConfiguration(String trustStore, String trustStorePassword) {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public boolean isConfigured() {
        return getTrustStore() != null;
    }

    /**
     * When no store is configured, string concatenation makes the value part read "null".
     */
    public String getTrustStoreProperty() {
        return "oceanic." + TRUST_STORE.key() + "=" + getTrustStore();
    }

    public String getTrustStorePasswordProperty() {
        return "oceanic." + TRUST_STORE_PASSWORD.key() + "=" + getTrustStorePassword();
    }
}
