package oceanic.portal;

import oceanic.logger.Logger;

/**
 * Retries the portal start-up steps periodically until they succeed.
 */
class ControllerInitializerJob implements Runnable {

    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final PollInterval pollInterval;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        this.pollInterval = pollInterval;
    }

    void runAsDaemon() {
        Thread thread = new Thread(this, "Acme Agent portal connection");
        thread.setDaemon(true);
        thread.start();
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
