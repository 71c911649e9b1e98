/*
 * States of an API discovery and its delivery. The two failure states and SUCCESS are final; the
 * other two may still change.
 */
package oceanic.apip;

public enum DiscoveryStatus {
    NOT_STARTED(false),
    DELIVERY_IN_PROGRESS(false),
    DISCOVERY_FAILED(true),
    DELIVERY_FAILED(true),
    SUCCESS(true);

    private final boolean isFinal;

    DiscoveryStatus(boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * A final status is never overwritten.
     */
    boolean isFinal() {
        return isFinal;
    }
}
