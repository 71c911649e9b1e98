package oceanic.connectivity.http;

import java.io.IOException;
import java.net.URL;

/**
 * Builds the URL of a route on the current destination.
 */
public interface UrlFactory {
    /**
     * The route is appended to the destination current at call time.
     */
    URL getUrl(String route) throws IOException;
}
