/*
 * Pairs the names shown to the user with the API version the agent talks to. The web portal
 * factory uses the web portal label for both names with the V2 routes. The dedicated factory
 * labels the agent's side as controller and the other side as portal, with the unversioned routes.
 */
package oceanic.portal;

import oceanic.Messages;
import oceanic.logger.Logger;

/**
 * Web Portal or dedicated Controller: the API used and the names shown to the user.
 */
public final class PortalMode {

    private final String label;
    private final String portalLabel;
    private final PortalApi portalApi;

    private PortalMode(Logger logger, String label, String portalLabel, PortalApi portalApi) {
        this.label = label;
        this.portalLabel = portalLabel;
        this.portalApi = portalApi;
        // Every mode built through either factory logs the chosen label and API once at debug
        // level, at construction.
        logger.debug(Messages.selectedControllerApi(label, portalApi));
    }

    static PortalMode webPortal(Logger logger) {
        return new PortalMode(logger, Messages.LABEL_WEB_PORTAL, Messages.LABEL_WEB_PORTAL, PortalApi.V2);
    }

    static PortalMode portalDedicated(Logger logger) {
        return new PortalMode(logger, Messages.LABEL_CONTROLLER, Messages.LABEL_PORTAL, PortalApi.LEGACY_UNVERSIONED);
    }

    public String label() {
        return label;
    }

    public String portalLabel() {
        return portalLabel;
    }

    public PortalApi getPortalApi() {
        return portalApi;
    }
}
