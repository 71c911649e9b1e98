/*
 * Builds request header maps: Content-Type comes from the given media type, and Accept is always
 * JSON.
 */
package oceanic.connectivity;

import java.util.HashMap;
import java.util.Map;

public final class CommonHttpHeaders {

    private CommonHttpHeaders() {
    }

    public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
        return makeHttpHeaders(MediaType.APPLICATION_JSON);
    }

    public static Map<String, String> makeHttpHeaders(MediaType mediaType) {
        // A new map on each call, so a caller can add headers without affecting other requests.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", mediaType.toString());
        headers.put("Accept", MediaType.APPLICATION_JSON.toString());
        return headers;
    }
}
