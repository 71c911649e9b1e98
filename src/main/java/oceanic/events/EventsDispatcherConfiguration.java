package oceanic.events;

/**
 * Shared by the events dispatcher and the API discovery sender: how many messages go in one
 * request, how many undelivered events are kept for the next round, and the node id they are
 * sent for.
 */
public class EventsDispatcherConfiguration {

    private static final int MAX_EVENTS_PER_REQUEST = 100;
    private static final int MAX_RETAINED_EVENTS = 10000;

    private volatile String nodeId;

    public int getMaxEventsPerRequest() {
        return MAX_EVENTS_PER_REQUEST;
    }

    public int getMaxRetainedEvents() {
        return MAX_RETAINED_EVENTS;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
