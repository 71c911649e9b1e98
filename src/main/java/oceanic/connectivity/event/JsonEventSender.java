/*
 * Hands the batch to the events transporter's JSON path and reports success whenever no
 * IOException escapes; the size hint is 256 characters per event.
 */
package oceanic.connectivity.event;

import java.io.IOException;
import java.util.List;

import oceanic.Messages;
import oceanic.connectivity.EventsTransporter;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;

/**
 * Sends events to the Web Portal in its JSON V1 format.
 */
public class JsonEventSender implements EventSender {

    private static final int EXPECTED_EVENT_SIZE = 256;

    private final EventsTransporter eventsTransporter;
    private final Logger logger;

    public JsonEventSender(EventsTransporter eventsTransporter, Logger logger) {
        this.eventsTransporter = eventsTransporter;
        this.logger = logger;
    }

    @Override
    public boolean send(String nodeId, List<SecurityEvent> events) {
        try {
            // The reply is not inspected here; a rejection must surface from the transporter as an
            // IOException to count as a failure.
            eventsTransporter.postJsonEvents(nodeId, events, events.size() * EXPECTED_EVENT_SIZE);
            return true;
        } catch (IOException e) {
            logger.warning(Messages.EVENTS_DELIVERY_TO_PORTAL_FAILED + " " + e.getMessage());
            return false;
        }
    }
}
