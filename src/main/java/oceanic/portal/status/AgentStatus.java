package oceanic.portal.status;

import oceanic.apip.ApiDiscoveryAndDeliveryStatus;
import oceanic.logger.Logger;
import oceanic.portal.messages.EventWriteStatus;
import oceanic.portal.messages.NodeStatusResponseMessage;

/**
 * What the agent knows of itself for node status: the portal's view of the node and its rules,
 * the last event delivery, and API discovery progress.
 */
public class AgentStatus {

    private final Logger logger;
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus;
    private final InternalNodeStatus internalNodeStatus = new InternalNodeStatus();
    /**
     * Starts at SUCCESS so a status sent before any delivery reports no failure.
     */
    private volatile EventWriteStatus eventWriteStatus = EventWriteStatus.SUCCESS;
    /**
     * Volatile fields let a value written on one thread be read on others without locking.
     */
    private volatile String portalRulesMd5;

    private AgentStatus(Logger logger, ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus) {
        this.logger = logger;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    public static AgentStatus make(Logger logger, ApiDiscoveryAndDeliveryStatus apiDiscoveryStatus) {
        return new AgentStatus(logger, apiDiscoveryStatus);
    }

    public InternalNodeStatus getInternalNodeStatus() {
        return internalNodeStatus;
    }

    public ApiDiscoveryAndDeliveryStatus getApiDiscoveryStatus() {
        return apiDiscoveryStatus;
    }

    public EventWriteStatus getEventWriteStatus() {
        return eventWriteStatus;
    }

    public void setEventWriteStatus(EventWriteStatus eventWriteStatus) {
        this.eventWriteStatus = eventWriteStatus;
    }

    /**
     * The md5 of the portal's rules for this node, null until a status reply gave it.
     */
    public String getPortalRulesMd5() {
        return portalRulesMd5;
    }

    void update(NodeStatusResponseMessage response) {
        // An unauthorized reply has no rules md5, so the last one is kept; every flag but
        // unAuthorized is cleared.
        if (response.isUnauthorized()) {
            logger.debug("Node credentials were refused");
            internalNodeStatus.update(false, false, false, true);
            return;
        }
        portalRulesMd5 = response.getRulesMd5();
        // The portal reports whether the node is registered; the agent keeps the inverse, whether
        // registration is required.
        internalNodeStatus.update(!response.isRegistered(), response.isAssigned(), response.isDeleted(), false);
    }
}
