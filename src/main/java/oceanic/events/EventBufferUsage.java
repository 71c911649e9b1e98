package oceanic.events;

/**
 * How many events wait in the buffer, and when it was last emptied, as reported in node status.
 */
public final class EventBufferUsage {

    /**
     * Shared empty reading: no events and a zero timestamp, as before any drain.
     */
    private static final EventBufferUsage NONE = new EventBufferUsage(0, 0);

    private final int eventBufferSize;
    private final long eventBufferLastFlushTimestamp;

    /**
     * Only this package builds real readings; the timestamp is in epoch milliseconds.
     */
    EventBufferUsage(int eventBufferSize, long eventBufferLastFlushTimestamp) {
        this.eventBufferSize = eventBufferSize;
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
    }

    public static EventBufferUsage none() {
        return NONE;
    }

    public int getEventBufferSize() {
        return eventBufferSize;
    }

    public long getEventBufferLastFlushTimestamp() {
        return eventBufferLastFlushTimestamp;
    }
}
