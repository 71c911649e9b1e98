package oceanic.events;

/**
 * Shared by the events dispatcher and the API discovery sender: how many messages go in one
 * request, and the node id they are sent for.
 */
public class EventsDispatcherConfiguration {

    private static final int MAX_EVENTS_PER_REQUEST = 100;

    /**
     * Volatile so an id set later is seen by sending threads; null until set.
     */
    private volatile String nodeId;

    public int getMaxEventsPerRequest() {
        return MAX_EVENTS_PER_REQUEST;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
