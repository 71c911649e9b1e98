/*
 * Debug helper that flags one API discovery request on the given status after a delay. A
 * background thread does the waiting, so the caller returns at once.
 */
package oceanic.apip;

/**
 * Debug aid: asks for one API discovery after a delay.
 */
public final class ApipDebugHelpers {

    private ApipDebugHelpers() {
    }

    public static void scheduleApiDiscovery(final SimpleDiscoveryRequestStatus status, final int delaySeconds) {
        Thread scheduler = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay is multiplied as a long, so large values do not overflow int; an
                    // interrupt during the sleep drops the request without a trace.
                    Thread.sleep(delaySeconds * 1000L);
                    status.requestDiscovery();
                } catch (InterruptedException ignored) {
                }
            }
        }, "API discovery debug schedule");
        // Daemon, so a request still waiting never keeps the JVM running.
        scheduler.setDaemon(true);
        scheduler.start();
    }
}
