/*
 * Maps each portal API version to its display label and its node routes. The registration route is
 * the bare nodes route, and the per-node routes append the node id and a suffix, so V2 with node
 * "7" gives "/api/v2/nodes/7/status" for status and "/api/v2/nodes/7/rules" for rules.
 */
package oceanic.portal;

/**
 * The API version of a portal and its routes.
 */
public enum PortalApi {
    LEGACY_UNVERSIONED("unversioned API", "/nodes"),
    V2("API V2", "/api/v2/nodes");

    private final String label;
    private final String nodesRoute;

    PortalApi(String label, String nodesRoute) {
        this.label = label;
        this.nodesRoute = nodesRoute;
    }

    public String getLabel() {
        return label;
    }

    public String postRegisterNodeRoute() {
        return nodesRoute;
    }

    public String putNodeStatusRoute(String nodeId) {
        return nodesRoute + "/" + nodeId + "/status";
    }

    public String getRulesRoute(String nodeId) {
        return nodesRoute + "/" + nodeId + "/rules";
    }
}
