package oceanic.connectivity.event;

import java.util.List;

import oceanic.events.SecurityEvent;

/**
 * Delivers one batch of security events for a node.
 */
public interface EventSender {
    /**
     * @return false when the batch was not delivered; the failure is logged
     */
    boolean send(String nodeId, List<SecurityEvent> events);
}
