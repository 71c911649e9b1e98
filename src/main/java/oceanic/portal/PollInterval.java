/*
 * Poll periods for background jobs, held in milliseconds, so five seconds is stored as 5000.
 */
package oceanic.portal;

enum PollInterval {
    EVERY_FIVE_SECONDS(5000);

    private final long millis;

    PollInterval(long millis) {
        this.millis = millis;
    }

    long getMillis() {
        return millis;
    }
}
