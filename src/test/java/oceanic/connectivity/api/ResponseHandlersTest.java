/*
 * Unit tests for the handlers that turn HTTP replies into message objects, fed from a fake
 * HttpURLConnection with a fixed status and body, so no network is used. They check node-status
 * decoding and that 401 or 403 marks the node unauthorized, that bad JSON or a failing status
 * becomes an IOException, and how bulk replies are counted.
 */
package oceanic.connectivity.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import oceanic.portal.messages.ElasticsearchBulkResponseMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;

class ResponseHandlersTest {

    /**
     * The URL is never opened: connect and disconnect do nothing, and each getInputStream call
     * returns a new stream over the body's UTF-8 bytes. Only these methods are overridden; the
     * rest keep HttpURLConnection's behaviour.
     */
    static HttpURLConnection reply(int status, String body) throws IOException {
        return new HttpURLConnection(new URL("http://127.0.0.1/route")) {
            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    @Test
    void nodeStatusReplyIsDecodedAndRefusedCredentialsMarkTheNodeUnauthorized() throws Exception {
        NodeStatusResponseMessage status = NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER.handle(reply(200,
                "{\"registered\":true,\"assigned\":true,\"deleted\":false,\"rulesMd5\":\"ab\",\"apiDiscoveryRequested\":true}"));
        assertTrue(status.isAssigned() && status.isApiDiscoveryRequested() && !status.isUnauthorized());
        assertEquals("ab", status.getRulesMd5());
        // An empty body with 401 or 403 does not throw; both statuses yield an unauthorized
        // status.
        assertTrue(NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER.handle(reply(401, "")).isUnauthorized());
        assertTrue(NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER.handle(reply(403, "")).isUnauthorized());
    }

    @Test
    void badRepliesAreIOExceptions() throws Exception {
        IOException decoding = assertThrows(IOException.class,
                () -> RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER.handle(reply(200, "{\"nodeId\":")));
        assertTrue(decoding.getMessage().startsWith("JSON decoding failed."), decoding.getMessage());
        IOException status = assertThrows(IOException.class, () -> DummyStatusCodeHandler.HTTP_HANDLER.handle(reply(500, "")));
        assertTrue(status.getMessage().startsWith("HTTP 500"), status.getMessage());
        // An empty object decodes without error but leaves the node id unset.
        RegisterNodeResponseMessage noId = RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER.handle(reply(200, "{}"));
        assertTrue(!noId.isNodeIdSet());
    }

    @Test
    void bulkReplyCountsTheStoredDocuments() throws Exception {
        // Three items with statuses 201, 429 and 200 give a count of 2: the two success statuses
        // count whether the item is index or create, 429 does not, and the errors flag does not
        // stop the count.
        ElasticsearchBulkResponseMessage bulk = SecurityEventFormats.LEGACY_RESPONSE_PARSER.handle(reply(200,
                "{\"errors\":true,\"items\":[{\"index\":{\"status\":201}},{\"index\":{\"status\":429}},{\"create\":{\"status\":200}}]}"));
        assertEquals(2, bulk.getReceivedElementCount());
    }
}
