package oceanic.portal;

/**
 * A background job that runs on its own daemon thread.
 */
abstract class DaemonJob implements Runnable {

    private final String threadName;

    DaemonJob(String threadName) {
        this.threadName = threadName;
    }

    void runAsDaemon() {
        Thread thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }
}
