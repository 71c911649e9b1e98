/*
 * Tries, once per poll interval on a daemon thread, to register with the controller and then test
 * events connectivity, until both pass in the same round.
 */
package oceanic.portal;

import oceanic.logger.Logger;

/**
 * Retries the portal start-up steps periodically until they succeed.
 */
class ControllerInitializerJob extends DaemonJob {

    private final Logger logger;
    private final ControllerInitializer controllerInitializer;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        super("Acme Agent portal connection", pollInterval.getMillis());
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
    }

    @Override
    boolean runOnce() {
        try {
            // Registration must succeed before the connectivity test runs; a failure in either
            // step repeats both in the next round.
            controllerInitializer.registerWithController();
            controllerInitializer.testEventsConnectivity();
            // False ends the DaemonJob loop.
            return false;
        } catch (ControllerException e) {
            logger.debug("Portal still unavailable: " + e.getMessage());
            return true;
        }
    }
}
