/*
 * Sends security events and API discovery messages to the portal over a shared AwsHttpTransport,
 * resolving each route to a full URL through the UrlFactory. The two event-posting methods
 * serialize the events into one string with SecurityEventFormats, encode it as UTF-8, and POST it
 * gzip-compressed to the events route with the default JSON headers, each parsing the reply with
 * the parser matching its format. testConnectivity sends a HEAD to that same route. The instance
 * keeps no mutable state, only the references given at construction.
 */
package oceanic.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.api.ApiDiscoveryResponseHandler;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

class PortalEventsTransporter implements EventsTransporter {
    /**
     * Shared by testConnectivity and both event posts, so the connectivity check probes the exact
     * route events are sent to.
     */
    private static final String EVENTS_API_ROUTE = "/events/2";
    private static final String API_DISCOVERY_URL = "/api_discovery/1";
    /**
     * Used for every request body, so the encoding does not depend on the platform default
     * charset.
     */
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final Logger logger;
    private final AwsHttpTransport httpTransport;
    private final UrlFactory urlFactory;

    /**
     * Only stores its collaborators; PortalRemoteApi.makeApi hands this class the same transport
     * and URL factory it gives PortalMessageTransporter.
     */
    PortalEventsTransporter(
            final Logger logger,
            final UrlFactory urlFactory,
            final AwsHttpTransport httpTransport
        ) throws ControllerException 
    {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }
    
    @Override
    public void testConnectivity() throws IOException {
        final URL endpointUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
        this.logger.debug("test events connectivity to portal: " + endpointUrl);
        // A HEAD request has no response body, so only the status and headers reach the handler.
        this.httpTransport.query(
            null, // no basic http auth
            HttpRequestMethod.HEAD, 
            endpointUrl, 
            new HashMap<String, String>(), // No extra headers
            DummyStatusCodeHandler.HTTP_HANDLER
        );
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        // sizeHint goes only to the serializer; the whole batch becomes one string in memory
        // before it is encoded.
        final String request = SecurityEventFormats.makeRequestV1(nodeId, events, sizeHint);
        final URL targetUrl = this.urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        // The transport gzips the bytes, and the JSON_V1 parser turns the reply into the returned
        // message.
        return this.httpTransport.send(
            null, // Use aws auth
            HttpRequestMethod.POST, 
            targetUrl, 
            headers, 
            request.getBytes(IO_CHARSET), 
            ContentEncoder.GZIP,
            SecurityEventFormats.JSON_V1_RESPONSE_PARSER
        );
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(final String indexName, final String nodeId, final Iterable<SecurityEvent> events, final int sizeHint, SecurityEventFormats.EventFormat eventFormat) throws IOException {
        // The legacy request carries both the serialized body and a messageCount that is attached
        // to the response below.
        final SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(this.logger, nodeId, events, eventFormat, indexName);
        final URL targetUrl = this.urlFactory.getUrl(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        final ElasticsearchBulkResponseMessage response = this.httpTransport.send(
            null, // Use aws auth
            HttpRequestMethod.POST, 
            targetUrl, 
            headers, 
            legacyRequest.request.getBytes(IO_CHARSET), 
            ContentEncoder.GZIP,
            SecurityEventFormats.LEGACY_RESPONSE_PARSER
        );
        // The parser sees only the reply, so the count of elements sent is copied onto the
        // response here.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }


    @Override
    public void sendApiDiscoveryMessage(final Collection<String> messages) throws IOException {
        final URL endpointUrl = this.urlFactory.getUrl(API_DISCOVERY_URL);

        final StringBuilder request = new StringBuilder();
        final Iterator<String> messageIterator = messages.iterator();
        // Builds a JSON array by plain concatenation, inserting each message verbatim, so each
        // must already be valid JSON; messages "{a}" and "{b}" give "[{a},{b}]", and an empty
        // collection still sends "[]". The first element is appended outside the loop so commas
        // fall only between elements.
        request.append('[');
        if (messageIterator.hasNext()) {
            request.append(messageIterator.next());
        }
        while (messageIterator.hasNext()) {
            request.append(',').append(messageIterator.next());
        }
        request.append(']');

        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();


        // Unlike the event posts, the discovery body is sent uncompressed.
        this.httpTransport.send(
            null, // Use aws auth
            HttpRequestMethod.POST, 
            endpointUrl, 
            headers, 
            request.toString().getBytes(IO_CHARSET), 
            ContentEncoder.NO_ENCODING,
            ApiDiscoveryResponseHandler.HTTP_HANDLER
        );
    }
}
