package oceanic.portal;

/**
 * A background job on its own daemon thread: after each period it runs one round, until a round
 * says it is done or the thread is interrupted.
 */
abstract class DaemonJob implements Runnable {

    private final String threadName;
    private final long periodMillis;

    DaemonJob(String threadName, long periodMillis) {
        this.threadName = threadName;
        this.periodMillis = periodMillis;
    }

    void runAsDaemon() {
        Thread thread = new Thread(this, threadName);
        // A daemon thread never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return false when the job is done
     */
    abstract boolean runOnce();

    @Override
    public final void run() {
        do {
            try {
                // Sleeps before the first round too, so nothing runs until one period after start.
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                // Interruption ends the job silently, and is only noticed during the sleep.
                return;
            }
        } while (runOnce());
    }
}
