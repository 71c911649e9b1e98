/*
 * Holds the shared handler that decodes a 2xx node registration reply into a
 * RegisterNodeResponseMessage, throwing IOException for other statuses.
 */
package oceanic.connectivity.api;

import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.portal.messages.RegisterNodeResponseMessage;

public final class RegisterNodeResponseHandlers {

    public static final HttpResponseHandler<RegisterNodeResponseMessage> DEFAULT_RESPONSE_HANDLER =
            new JsonResponseHandler<RegisterNodeResponseMessage>(RegisterNodeResponseMessage.class);

    private RegisterNodeResponseHandlers() {
    }
}
