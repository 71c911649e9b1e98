package oceanic.apip;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A pending API discovery request; the core takes it and runs the discovery.
 */
public class SimpleDiscoveryRequestStatus {

    private final AtomicBoolean requested = new AtomicBoolean();

    public void requestDiscovery() {
        requested.set(true);
    }

    /**
     * True once per request.
     */
    public boolean takeRequest() {
        // Atomic swap, so several requests made before one take still yield a single discovery.
        return requested.getAndSet(false);
    }
}
