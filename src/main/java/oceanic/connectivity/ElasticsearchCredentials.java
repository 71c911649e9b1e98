package oceanic.connectivity;

/**
 * Elasticsearch user and password; the key is the deprecated ElasticsearchKey setting, used as
 * the password when none is given.
 */
public final class ElasticsearchCredentials {

    private final String username;
    private final String password;
    private final String key;

    public ElasticsearchCredentials(String username, String password, String key) {
        this.username = username;
        this.password = password;
        this.key = key;
    }

    /**
     * Null when no user is configured, so requests carry no credentials.
     */
    public BasicAuthentication toBasicAuthentication() {
        // A password without a user is ignored.
        if (username == null) {
            return null;
        }
        // An explicit password wins; otherwise the deprecated key is used, and it may itself be
        // null.
        return new BasicAuthentication(username, password != null ? password : key);
    }
}
