/*
 * Builds request bodies for security event batches as strings and exposes the handlers that decode
 * the replies to them. makeRequestV1 writes a single JSON document, while createRequest writes
 * newline-delimited _bulk lines. The chosen EventFormat decides both the action line and the
 * document shape.
 */
package oceanic.connectivity.api;

import org.json.simple.JSONObject;

import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

/**
 * Request bodies for security events: the Web Portal's JSON V1 body, and Elasticsearch _bulk
 * bodies, whose documents are the event with the node id added (legacy, typed "event") or the
 * event wrapped with the node id (V1).
 */
public final class SecurityEventFormats {

    public enum EventFormat {
        LEGACY, V1
    }

    /**
     * Aliases of the enum constants; the code compares against the enum, so either form selects
     * the same branch.
     */
    public static final EventFormat LEGACY_FORMAT = EventFormat.LEGACY;
    public static final EventFormat V1 = EventFormat.V1;

    public static final HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> JSON_V1_RESPONSE_PARSER =
            new JsonResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage>(EventsInFormatV1BulkPureJsonResponseMessage.class);
    public static final HttpResponseHandler<ElasticsearchBulkResponseMessage> LEGACY_RESPONSE_PARSER =
            new JsonResponseHandler<ElasticsearchBulkResponseMessage>(ElasticsearchBulkResponseMessage.class);

    private SecurityEventFormats() {
    }

    /**
     * {"nodeId":"<id>","events":[<event>,...]}
     */
    public static String makeRequestV1(String nodeId, Iterable<SecurityEvent> events, int sizeHint) {
        // sizeHint only sets the initial capacity; 0 is accepted and the builder grows as needed.
        StringBuilder request = new StringBuilder(sizeHint);
        // Only the node id is escaped; each event's JSON is inserted as the event renders it, and
        // an empty batch gives an empty events array.
        request.append("{\"nodeId\":\"").append(JSONObject.escape(nodeId)).append("\",\"events\":[");
        String separator = "";
        for (SecurityEvent event : events) {
            request.append(separator).append(event.toJSONString());
            separator = ",";
        }
        return request.append("]}").toString();
    }

    public static LegacyRequest createRequest(Logger logger, String nodeId, Iterable<SecurityEvent> events, EventFormat eventFormat,
            String indexName) {
        String quotedNodeId = "\"" + JSONObject.escape(nodeId) + "\"";
        // The action line is the same for every document, so it is built once; only the legacy
        // format adds the type.
        String action = "{\"index\":{\"_index\":\"" + JSONObject.escape(indexName) + "\""
                + (eventFormat == EventFormat.LEGACY ? ",\"_type\":\"event\"" : "") + "}}\n";
        StringBuilder request = new StringBuilder();
        int count = 0;
        for (SecurityEvent event : events) {
            String json = event.toJSONString().trim();
            request.append(action);
            if (eventFormat == EventFormat.LEGACY) {
                // Splices the node id into the event's own object: substring(1) drops its opening
                // brace, and the comma is added only when the event has fields, so {"a":1} becomes
                // {"nodeId":"n","a":1} while {} becomes {"nodeId":"n"}.
                request.append("{\"nodeId\":").append(quotedNodeId).append(json.length() > 2 ? "," : "").append(json.substring(1));
            } else {
                request.append("{\"nodeId\":").append(quotedNodeId).append(",\"event\":").append(json).append('}');
            }
            // Every document line ends with a newline, the last one included, as the _bulk format
            // requires.
            request.append('\n');
            count++;
        }
        logger.debug("Prepared " + count + " events for index " + indexName);
        return new LegacyRequest(request.toString(), count);
    }

    /**
     * A _bulk body and the number of documents in it.
     */
    public static final class LegacyRequest {
        public final String request;
        public final int messageCount;

        LegacyRequest(String request, int messageCount) {
            this.request = request;
            this.messageCount = messageCount;
        }
    }
}
