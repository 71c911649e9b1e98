package oceanic.apip;

/**
 * Progress of the last API discovery and of its delivery.
 */
public interface ApiDiscoveryAndDeliveryStatus {
    long getDiscoveryTimestamp();

    /**
     * DiscoveryStatus.isFinal tells whether this status may still change.
     */
    DiscoveryStatus getDiscoveryStatus();
}
