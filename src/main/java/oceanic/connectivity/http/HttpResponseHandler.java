package oceanic.connectivity.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Turns the response of a sent request into a result.
 */
public interface HttpResponseHandler<T> {
    /**
     * Read failures propagate to the caller as IOException.
     */
    T handle(HttpURLConnection connection) throws IOException;
}
