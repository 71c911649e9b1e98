package oceanic.portal;

import oceanic.Messages;
import oceanic.logger.Logger;

/**
 * What happens when the portal cannot be worked with at start: FAIL stops the start, RETRY reports
 * it and tries again in the background.
 */
public enum ControllerUnavailableAction {
    FAIL {
        @Override
        void apply(Logger logger, PortalMode portalMode, ControllerException error) throws ControllerException {
            // Rethrown unchanged, so the caller sees the original message and cause.
            throw error;
        }
    },
    RETRY {
        @Override
        void apply(Logger logger, PortalMode portalMode, ControllerException error) {
            logger.warning(error.getMessage());
            logger.prompt(Messages.controllerUnavailableRetry(portalMode));
        }
    };

    /**
     * The start fails unless RETRY is configured.
     */
    private static final ControllerUnavailableAction DEFAULT = FAIL;

    abstract void apply(Logger logger, PortalMode portalMode, ControllerException error) throws ControllerException;

    /**
     * The action named by the text, in any case; the default when unset or unknown.
     */
    public static ControllerUnavailableAction fromTextOrDefault(String text) {
        for (ControllerUnavailableAction action : values()) {
            // Matching ignores case and surrounding spaces, e.g. " retry " gives RETRY; null
            // counts as empty and gets the default.
            if (action.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
                return action;
            }
        }
        return DEFAULT;
    }
}
