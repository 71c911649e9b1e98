/*
 * Common contract for the event sinks: a connectivity check, two security event formats and API
 * discovery messages.
 */
package oceanic.connectivity;

import java.io.IOException;
import java.util.Collection;

import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.events.SecurityEvent;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/**
 * Delivers security events and API discovery messages.
 */
public interface EventsTransporter {
    void testConnectivity() throws IOException;

    /**
     * ElasticsearchTransporter throws UnsupportedOperationException here, so the format chosen
     * must match the sink.
     */
    EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException;

    ElasticsearchBulkResponseMessage postLegacyEvents(String indexName, String nodeId, Iterable<SecurityEvent> events, int sizeHint,
            SecurityEventFormats.EventFormat eventFormat) throws IOException;

    /**
     * Same signature as ApiDiscoveryTransport.sendApiDiscoveryMessage.
     */
    void sendApiDiscoveryMessage(Collection<String> messages) throws IOException;
}
