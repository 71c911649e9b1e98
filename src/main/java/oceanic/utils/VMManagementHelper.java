/*
 * Reads the process id from the JVM runtime name and never throws, returning "0" together with the
 * error when it fails.
 */
package oceanic.utils;

import java.lang.management.ManagementFactory;

public final class VMManagementHelper {

    private static final String FALLBACK_PID = "0";

    private VMManagementHelper() {
    }

    /**
     * The pid comes from the runtime name "pid@host"; on failure the fallback pid is returned with
     * the error.
     */
    public static PidResult getPidResult() {
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // "12345@host" gives "12345". A name without '@' makes indexOf return -1 and substring
            // throw, which the catch turns into the fallback pid with that exception.
            return new PidResult(name.substring(0, name.indexOf('@')), null);
        } catch (Throwable error) {
            return new PidResult(FALLBACK_PID, error);
        }
    }

    public static final class PidResult {
        private final String pid;
        private final Throwable error;

        PidResult(String pid, Throwable error) {
            this.pid = pid;
            this.error = error;
        }

        public String getPid() {
            return pid;
        }

        public Throwable getError() {
            return error;
        }

        public boolean hasError() {
            return error != null;
        }
    }
}
