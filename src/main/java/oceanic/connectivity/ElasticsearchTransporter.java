/*
 * Sends to Elasticsearch through its _bulk endpoint with the given Basic credentials, which are
 * null when ElasticsearchCredentials has no user. SecurityEventFormats turns security events into
 * a bulk request, while API discovery messages are paired with an index action line here. Both
 * paths go through postBulk, which encodes the body as UTF-8, compresses it with gzip and parses
 * the reply with the legacy response parser. The JSON V1 format is refused, and getValidIndexName
 * checks a configured index name before use.
 */
package oceanic.connectivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import oceanic.Messages;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.ControllerException;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import oceanic.utils.StringUtils;

/**
 * Delivers security events and API discovery messages to Elasticsearch through its _bulk API,
 * with the Elasticsearch credentials.
 */
public class ElasticsearchTransporter implements EventsTransporter {

    static final String DEFAULT_INDEX_NAME = "security-events";
    static final String API_DISCOVERY_INDEX_NAME = "api-discovery";
    private static final String BULK_ROUTE = "/_bulk";
    /**
     * Matches any of the following anywhere in the name: an uppercase letter, backslash, slash, *,
     * ?, quote, <, >, |, space, comma, # or colon. It also matches a leading -, _ or +, or a name
     * made only of dots.
     */
    private static final Pattern INVALID_INDEX_NAME = Pattern.compile("[A-Z\\\\/*?\"<>| ,#:]|^[-_+]|^\\.+$");
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final Logger logger;
    private final UrlFactory urlFactory;
    private final AwsHttpTransport httpTransport;
    private final BasicAuthentication credentials;

    public ElasticsearchTransporter(Logger logger, UrlFactory urlFactory, AwsHttpTransport httpTransport,
            BasicAuthentication credentials) {
        this.logger = logger;
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
        this.credentials = credentials;
    }

    /**
     * The configured index name, or the default one when none is configured.
     */
    public static String getValidIndexName(String indexName) throws ControllerException {
        if (StringUtils.isBlank(indexName)) {
            return DEFAULT_INDEX_NAME;
        }
        // find() tests every position. "myEvents" fails on E, "_events" fails on its first
        // character and ".." fails as all dots, while "my-events" passes.
        if (INVALID_INDEX_NAME.matcher(indexName).find()) {
            throw new ControllerException(Messages.invalidCharacterInIndexName(indexName));
        }
        return indexName;
    }

    @Override
    public void testConnectivity() throws IOException {
        // Sends a HEAD request for the root URL with the same credentials; a failure surfaces as
        // an IOException.
        httpTransport.query(credentials, HttpRequestMethod.HEAD, urlFactory.getUrl("/"),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(), DummyStatusCodeHandler.HTTP_HANDLER);
    }

    /**
     * Elasticsearch takes only the _bulk formats.
     */
    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(String nodeId, Iterable<SecurityEvent> events, int sizeHint) {
        // Events for this transporter must go through postLegacyEvents.
        throw new UnsupportedOperationException("JSON V1 events go to the Web Portal only");
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(String indexName, String nodeId, Iterable<SecurityEvent> events,
            int sizeHint, SecurityEventFormats.EventFormat eventFormat) throws IOException {
        SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(logger, nodeId, events, eventFormat, indexName);
        ElasticsearchBulkResponseMessage response = postBulk(legacyRequest.request);
        // The number of messages built into the request is set on the response, beside what
        // Elasticsearch returned.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }

    /**
     * Each message becomes one document of the API discovery index.
     */
    @Override
    public void sendApiDiscoveryMessage(Collection<String> messages) throws IOException {
        StringBuilder request = new StringBuilder();
        for (String message : messages) {
            // Each message becomes an action line naming the api-discovery index, followed by the
            // message itself. Every line, the last included, ends with a newline, as the bulk
            // format needs. Example: two messages give four lines.
            request.append("{\"index\":{\"_index\":\"").append(JSONObject.escape(API_DISCOVERY_INDEX_NAME)).append("\"}}\n")
                    .append(message).append('\n');
        }
        // Only an IOException from the transport reaches the caller; the parsed reply is not
        // returned.
        postBulk(request.toString());
    }

    private ElasticsearchBulkResponseMessage postBulk(String request) throws IOException {
        return httpTransport.send(credentials, HttpRequestMethod.POST, urlFactory.getUrl(BULK_ROUTE),
                CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage(), request.getBytes(IO_CHARSET), ContentEncoder.GZIP,
                SecurityEventFormats.LEGACY_RESPONSE_PARSER);
    }
}
