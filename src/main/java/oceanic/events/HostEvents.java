package oceanic.events;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The buffer the core raises security events into; while suspended (the node was deleted) new
 * events are dropped.
 */
public class HostEvents {

    private final ArrayDeque<SecurityEvent> events = new ArrayDeque<SecurityEvent>();
    /**
     * Volatile so suspension takes effect at once for adding threads. Events already buffered stay
     * and are still drained.
     */
    private volatile boolean suspended;
    private long lastFlushTimestamp;

    public synchronized void add(SecurityEvent event) {
        if (!suspended) {
            events.add(event);
        }
    }

    public void suspendEvents() {
        suspended = true;
    }

    public void resumeEvents() {
        suspended = false;
    }

    /**
     * Moves every buffered event into target, oldest first.
     */
    synchronized void drainTo(List<SecurityEvent> target) {
        target.addAll(events);
        events.clear();
        // Stamped on every drain, even an empty one, in epoch milliseconds.
        lastFlushTimestamp = System.currentTimeMillis();
    }

    public synchronized EventBufferUsage getUsage() {
        return new EventBufferUsage(events.size(), lastFlushTimestamp);
    }
}
