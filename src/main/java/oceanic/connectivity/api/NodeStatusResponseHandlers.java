/*
 * Provides the node status handler, which looks at the status itself before delegating to the JSON
 * handler.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.net.HttpURLConnection;

import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.portal.messages.NodeStatusResponseMessage;

public final class NodeStatusResponseHandlers {

    /**
     * A 401 or 403 reply means the node's credentials were refused.
     */
    public static final HttpResponseHandler<NodeStatusResponseMessage> DEFAULT_RESPONSE_HANDLER =
            new JsonResponseHandler<NodeStatusResponseMessage>(NodeStatusResponseMessage.class) {
                @Override
                public NodeStatusResponseMessage handle(HttpURLConnection connection) throws IOException {
                    int status = connection.getResponseCode();
                    // Checked first because the inherited handler throws for every non-2xx status;
                    // 401 and 403 become an unauthorized message instead, while other failures
                    // still throw.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                        return NodeStatusResponseMessage.unauthorized();
                    }
                    return super.handle(connection);
                }
            };

    private NodeStatusResponseHandlers() {
    }
}
