/*
 * Immutable bundle of per-agent settings built by make: identity, product, fingerprint, ARMR info,
 * portal mode and the events dispatcher configuration. The constructor derives the node status job
 * configuration from the discovery request status and a fixed period, so that status can be
 * reached only through getNodeStatusJobConfiguration. The one mutable part is the shared events
 * dispatcher configuration, whose node id updateNodeId sets once registration has produced it.
 */
package oceanic.configuration;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.portal.ApplicationFingerprint;
import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;

/**
 * The per-agent settings of the controller flow; only the node id changes, after registration.
 */
public final class AgentConfiguration {

    /**
     * Period of the node status job: 5000 ms, so one status exchange every five seconds.
     */
    private static final long NODE_STATUS_PERIOD_MILLIS = 5000;

    private final ApplicationFingerprint applicationFingerprint;
    private final Product product;
    private final ArmrInfo armrInfo;
    private final String replicodeVersion;
    private final SimpleAgentIdentity identity;
    private final PortalMode portalMode;
    private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
    private final NodeStatusJobConfiguration nodeStatusJobConfiguration;

    private AgentConfiguration(SimpleDiscoveryRequestStatus apiDiscoveryStatus, ApplicationFingerprint applicationFingerprint,
            Product product, ArmrInfo armrInfo, String replicodeVersion, SimpleAgentIdentity identity,
            PortalMode portalMode, EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        this.applicationFingerprint = applicationFingerprint;
        this.product = product;
        this.armrInfo = armrInfo;
        this.replicodeVersion = replicodeVersion;
        this.identity = identity;
        this.portalMode = portalMode;
        this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        // The discovery request status is not stored on its own; the node status job configuration
        // holds it, so a status reply can raise a request.
        this.nodeStatusJobConfiguration = new NodeStatusJobConfiguration(apiDiscoveryStatus, NODE_STATUS_PERIOD_MILLIS);
    }

    public static AgentConfiguration make(SimpleDiscoveryRequestStatus apiDiscoveryStatus, ApplicationFingerprint applicationFingerprint,
            Product product, ArmrInfo armrInfo, String replicodeVersion, SimpleAgentIdentity identity,
            PortalMode portalMode, EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        return new AgentConfiguration(apiDiscoveryStatus, applicationFingerprint, product, armrInfo, replicodeVersion,
                identity, portalMode, eventsDispatcherConfiguration);
    }

    /**
     * The discovery sender tags what it delivers with the node id, known only after registration.
     */
    public static void updateNodeId(AgentConfiguration configuration, String nodeId) {
        // Writes only the dispatcher configuration, which RemoteDiscoverySender reads for each
        // message; the identity object is left as it is.
        configuration.eventsDispatcherConfiguration.setNodeId(nodeId);
    }

    public ApplicationFingerprint getApplicationFingerprint() {
        return applicationFingerprint;
    }

    public Product getProduct() {
        return product;
    }

    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public String getReplicodeVersion() {
        return replicodeVersion;
    }

    public SimpleAgentIdentity getIdentity() {
        return identity;
    }

    public PortalMode getPortalMode() {
        return portalMode;
    }

    /**
     * Both portal getters delegate to the portal mode, so their values follow the mode chosen at
     * construction.
     */
    public PortalApi getPortalApi() {
        return portalMode.getPortalApi();
    }

    public String getPortalLabel() {
        return portalMode.portalLabel();
    }

    public EventsDispatcherConfiguration getEventDispatcherConfiguration() {
        return eventsDispatcherConfiguration;
    }

    public NodeStatusJobConfiguration getNodeStatusJobConfiguration() {
        return nodeStatusJobConfiguration;
    }
}
