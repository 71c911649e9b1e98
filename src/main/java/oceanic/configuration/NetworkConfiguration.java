/*
 * Holds one of the two connection setups. Each constructor sets its own field and leaves the other
 * one null.
 */
package oceanic.configuration;

/**
 * Holds either the Web Portal or the dedicated Controller connection settings.
 */
public final class NetworkConfiguration {

    private final ConnectionConfigurationPortal portalConfiguration;
    private final ConnectionConfigurationPortalDedicated portalDedicatedConfiguration;

    NetworkConfiguration(ConnectionConfigurationPortal portalConfiguration) {
        this.portalConfiguration = portalConfiguration;
        this.portalDedicatedConfiguration = null;
    }

    NetworkConfiguration(ConnectionConfigurationPortalDedicated portalDedicatedConfiguration) {
        this.portalConfiguration = null;
        this.portalDedicatedConfiguration = portalDedicatedConfiguration;
    }

    /**
     * True only after the portal constructor was given a non-null argument. Check it before
     * choosing a getter, because the getter for the other setup returns null.
     */
    public boolean usesPortal() {
        return portalConfiguration != null;
    }

    public ConnectionConfigurationPortal getPortalConfiguration() {
        return portalConfiguration;
    }

    public ConnectionConfigurationPortalDedicated getPortalDedicatedConfiguration() {
        return portalDedicatedConfiguration;
    }
}
