package oceanic.configuration;

import oceanic.apip.SimpleDiscoveryRequestStatus;

/**
 * What the node status job needs beyond the status itself: the discovery request status that a
 * status reply may set, and the job's period.
 */
public final class NodeStatusJobConfiguration {

    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;
    private final long periodMillis;

    /**
     * Package-private; the job gets this very request status instance.
     */
    NodeStatusJobConfiguration(SimpleDiscoveryRequestStatus apiDiscoveryStatus, long periodMillis) {
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.periodMillis = periodMillis;
    }

    public SimpleDiscoveryRequestStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    /**
     * In milliseconds; AgentConfiguration passes 5000.
     */
    public long getPeriodMillis() {
        return periodMillis;
    }
}
