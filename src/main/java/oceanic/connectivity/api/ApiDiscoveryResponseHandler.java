/*
 * Holds one shared handler that turns a 2xx JSON object reply into an ApiDiscoveryResponseMessage
 * and any other status into an IOException.
 */
package oceanic.connectivity.api;

import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.portal.messages.ApiDiscoveryResponseMessage;

public final class ApiDiscoveryResponseHandler {

    public static final HttpResponseHandler<ApiDiscoveryResponseMessage> HTTP_HANDLER =
            new JsonResponseHandler<ApiDiscoveryResponseMessage>(ApiDiscoveryResponseMessage.class);

    private ApiDiscoveryResponseHandler() {
    }
}
