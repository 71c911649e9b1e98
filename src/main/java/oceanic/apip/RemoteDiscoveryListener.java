/*
 * Tracks one API discovery run and passes its results to a background sender once both a transport
 * and a non-empty batch of messages are present, whichever arrives first. setEventTransport and
 * discoveryCompleted each store their part under lock and call startSenderIfReady. That method
 * starts a daemon thread running RemoteDiscoverySender and clears both fields, so each pair is
 * used only once. The status moves from NOT_STARTED to DELIVERY_IN_PROGRESS and then to a result,
 * and the failure and delivery callbacks leave any status that isFinal unchanged.
 */
package oceanic.apip;

import java.util.ArrayList;
import java.util.Collection;

import oceanic.Messages;
import oceanic.events.EventsDispatcherConfiguration;

public class RemoteDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {

    private final Object lock = new Object();
    private Thread sender;

    /**
     * Set once; cleared when handed over to the sender thread.
     */
    private volatile ApiDiscoveryTransport transport;
    private ArrayList<String> messages;
    private volatile long discoveryTimestamp;
    private volatile DiscoveryStatus status;
    private final EventsDispatcherConfiguration eventsDispatcherConfiguration;

    public static RemoteDiscoveryListener newInstance(EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        return new RemoteDiscoveryListener(eventsDispatcherConfiguration);
    }

    private RemoteDiscoveryListener(final EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        this.status = DiscoveryStatus.NOT_STARTED;
    }

    /**
     * A second transport is ignored while one is still held. The field is null again after a
     * hand-over, so a later call is accepted.
     */
    public void setEventTransport(ApiDiscoveryTransport trasport) {
        synchronized (lock) {
            if (this.transport != null) {
                return;
            }
            this.transport = trasport;
            startSenderIfReady();
        }

    }

    public void discoveryStarted(long absoluteTimestamp) {
        synchronized (lock) {
            this.status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
        }
        this.discoveryTimestamp = absoluteTimestamp;
    }

    public void discoveryCompleted(Collection<String> events) {
        synchronized (lock) {
            // An empty batch leaves nothing to deliver, so the run succeeds at once and no sender
            // thread starts.
            if (events.isEmpty()) {
                this.status = DiscoveryStatus.SUCCESS;
                return;
            }

            messages = new ArrayList<String>(events);
            startSenderIfReady();
        }
    }

    /**
     * Called only while holding lock, so the readiness check and the clearing of both fields
     * happen as one step.
     */
    private void startSenderIfReady() {
        if (this.transport == null || this.messages == null) {
            return;
        }
        this.sender = new Thread(new RemoteDiscoverySender(messages, this,
                transport, eventsDispatcherConfiguration));
        this.messages = null;
        this.transport = null;
        sender.setDaemon(true);
        sender.setName(Messages.API_DISCOVERY_THREAD_NAME);
        sender.start();
    }

    public void discoveryFailed(Throwable t) {
        synchronized (lock) {
            if (status.isFinal()) {
                return;
            }
            status = DiscoveryStatus.DISCOVERY_FAILED;
        }
        return;
    }

    @Override
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }

    @Override
    public DiscoveryStatus getDiscoveryStatus() {
        return status;
    }

    /**
     * Package-private callbacks for the sender. Neither of them overwrites a status that is
     * already final.
     */
    void setDeliverySuccessfull() {
        synchronized (lock) {
            if (status.isFinal()) {
                return;
            }
            status = DiscoveryStatus.SUCCESS;
        }
    }

    void setDeliveryFailed() {
        synchronized (lock) {
            if (status.isFinal()) {
                return;
            }
            status = DiscoveryStatus.DELIVERY_FAILED;
        }
    }
}
