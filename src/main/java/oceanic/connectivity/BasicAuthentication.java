package oceanic.connectivity;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * HTTP Basic credentials; AGENT_NOT_REGISTERED is what an agent registers with.
 */
public final class BasicAuthentication {

    public static final BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication("unregistered", "");

    private final String user;
    private final String password;

    public BasicAuthentication(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * The Authorization header value.
     */
    public String toHeaderValue() {
        // Encoded as UTF-8 before Base64; e.g. user "a" with password "b" gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(Charset.forName("UTF-8")));
    }
}
