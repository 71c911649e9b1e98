package oceanic.portal;

import oceanic.logger.Logger;

/**
 * Retries the portal start-up steps periodically until they succeed.
 */
class ControllerInitializerJob extends DaemonJob {

    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final PollInterval pollInterval;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        super("Acme Agent portal connection");
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        this.pollInterval = pollInterval;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(pollInterval.getMillis());
                controllerInitializer.registerWithController();
                controllerInitializer.testEventsConnectivity();
                return;
            } catch (InterruptedException e) {
                return;
            } catch (ControllerException e) {
                logger.debug("Portal still unavailable: " + e.getMessage());
            }
        }
    }
}
