/*
 * Provides a shared handler for calls whose reply body does not matter, using the same status test
 * as JsonResponseHandler.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.net.HttpURLConnection;

import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.portal.messages.EmptyResponseMessage;

/**
 * Only the status code counts: anything but success is an IOException.
 */
public final class DummyStatusCodeHandler {

    public static final HttpResponseHandler<EmptyResponseMessage> HTTP_HANDLER = new HttpResponseHandler<EmptyResponseMessage>() {
        @Override
        public EmptyResponseMessage handle(HttpURLConnection connection) throws IOException {
            // Any non-2xx status throws here; on a 2xx reply the body is never read.
            JsonResponseHandler.checkSuccess(connection);
            return new EmptyResponseMessage();
        }
    };

    private DummyStatusCodeHandler() {
    }
}
