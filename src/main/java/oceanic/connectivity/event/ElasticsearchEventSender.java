/*
 * Posts an event batch through the events transporter's legacy _bulk path and turns the outcome
 * into a boolean, logging a warning on each failed path.
 */
package oceanic.connectivity.event;

import java.io.IOException;
import java.util.List;

import oceanic.Messages;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;

/**
 * Sends events to an Elasticsearch index; the batch counts as delivered only when Elasticsearch
 * stored every event.
 */
public class ElasticsearchEventSender implements EventSender {

    /**
     * Estimated characters per event; the batch size times this is passed as the request capacity,
     * for example 2560 for ten events.
     */
    private static final int EXPECTED_EVENT_SIZE = 256;

    private final EventsTransporter eventsTransporter;
    private final Logger logger;
    private final String indexName;
    private final SecurityEventFormats.EventFormat eventFormat;

    public ElasticsearchEventSender(EventsTransporter eventsTransporter, Logger logger, String indexName,
            SecurityEventFormats.EventFormat eventFormat) {
        this.eventsTransporter = eventsTransporter;
        this.logger = logger;
        this.indexName = indexName;
        this.eventFormat = eventFormat;
    }

    @Override
    public boolean send(String nodeId, List<SecurityEvent> events) {
        try {
            ElasticsearchBulkResponseMessage response = eventsTransporter.postLegacyEvents(indexName, nodeId, events,
                    events.size() * EXPECTED_EVENT_SIZE, eventFormat);
            // Partial storage counts as failure: with 10 requested and 9 received, the batch is
            // reported as not delivered.
            if (response.getReceivedElementCount() < response.getRequestedElementCount()) {
                logger.warning(Messages.eventsDeliveryFailed(response.getRequestedElementCount(), response.getReceivedElementCount()));
                return false;
            }
            return true;
        } catch (IOException e) {
            // A transport failure logs the batch rendered in the V1 JSON form together with the
            // exception text.
            logger.warning(Messages.eventsDeliveryFailed(SecurityEventFormats.makeRequestV1(nodeId, events, 0), e.getMessage()));
            return false;
        }
    }
}
