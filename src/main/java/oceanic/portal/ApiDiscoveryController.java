/*
 * Adapts the events transporter to the API discovery transport interface. Each batch of discovery
 * messages is passed through unchanged, and any IOException from the transporter reaches the
 * caller.
 */
package oceanic.portal;

import java.io.IOException;
import java.util.Collection;

import oceanic.apip.ApiDiscoveryTransport;
import oceanic.connectivity.EventsTransporter;

/**
 * Delivers API discovery messages through the events transporter.
 */
class ApiDiscoveryController implements ApiDiscoveryTransport {

    private final EventsTransporter eventsTransporter;

    ApiDiscoveryController(EventsTransporter eventsTransporter) {
        this.eventsTransporter = eventsTransporter;
    }

    @Override
    public void sendApiDiscoveryMessage(Collection<String> messages) throws IOException {
        eventsTransporter.sendApiDiscoveryMessage(messages);
    }
}
