package oceanic.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oceanic.logger.Logger;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The canonical host name of this machine, or "localhost" when it cannot be found.
     */
    public static String getFqdn(Logger logger) {
        try {
            // Only UnknownHostException falls back to "localhost"; a failed reverse lookup yields
            // the address text instead.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.debug("Unable to resolve the host name: " + e.getMessage());
            return "localhost";
        }
    }
}
