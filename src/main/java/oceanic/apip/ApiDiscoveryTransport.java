package oceanic.apip;

import java.io.IOException;
import java.util.Collection;

/**
 * Delivers API discovery messages, each a JSON value.
 */
public interface ApiDiscoveryTransport {
    /**
     * Each string must already be JSON, because senders embed it as it is.
     */
    void sendApiDiscoveryMessage(Collection<String> messages) throws IOException;
}
