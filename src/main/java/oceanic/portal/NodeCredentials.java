/*
 * Holds a node id and password and checks whether each part is present; areValid requires both.
 */
package oceanic.portal;

import oceanic.utils.StringUtils;

/**
 * A node id and password; either may be missing.
 */
public final class NodeCredentials {

    private final String id;
    private final String password;

    public NodeCredentials(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    boolean isNodeIdValid() {
        // Judged by StringUtils.isBlank, so a null or blank id fails the check.
        return !StringUtils.isBlank(id);
    }

    boolean isPasswordValid() {
        return !StringUtils.isBlank(password);
    }

    boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }
}
