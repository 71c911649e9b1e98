package oceanic.events;

import java.util.ArrayList;
import java.util.List;

import oceanic.connectivity.event.EventSender;

/**
 * Takes the events raised since the last round and sends them for the node; what a failed round
 * could not deliver is kept for the next one.
 */
public class EventsDispatcher {

    private final EventSender eventSender;
    private final HostEvents hostEvents;
    private final EventsDispatcherConfiguration configuration;
    private final String nodeId;
    /**
     * Events taken from the buffer but not yet delivered. They are kept across rounds, so a failed
     * batch is sent first next time.
     */
    private final List<SecurityEvent> pending = new ArrayList<SecurityEvent>();

    public EventsDispatcher(EventSender eventSender, HostEvents hostEvents,
            EventsDispatcherConfiguration configuration, String nodeId) {
        this.eventSender = eventSender;
        this.hostEvents = hostEvents;
        this.configuration = configuration;
        this.nodeId = nodeId;
    }

    /**
     * @return false when a delivery failed
     */
    public boolean dispatch() {
        hostEvents.drainTo(pending);
        while (!pending.isEmpty()) {
            // A view over the front of pending, e.g. 250 events with a limit of 100 go as 100, 100
            // and 50.
            List<SecurityEvent> batch = pending.subList(0, Math.min(pending.size(), configuration.getMaxEventsPerRequest()));
            // Sent as a copy because clearing the view below would change what the sender holds.
            if (!eventSender.send(nodeId, new ArrayList<SecurityEvent>(batch))) {
                return false;
            }
            // Clearing the view removes the delivered events from pending.
            batch.clear();
        }
        return true;
    }
}
