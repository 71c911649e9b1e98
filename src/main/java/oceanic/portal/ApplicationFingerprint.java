/*
 * Records the JVM's launch command and the agent's arguments, joined by single spaces, when the
 * object is constructed. The JVM input arguments are read only when the fingerprint is printed.
 */
package oceanic.portal;

import java.lang.management.ManagementFactory;

import oceanic.Messages;

/**
 * The monitored application: the command it was started with and the agent's arguments.
 */
public class ApplicationFingerprint {

    private final String applicationPath;
    private final String applicationArgs;

    ApplicationFingerprint(String[] args) {
        // Common JVM launchers set sun.java.command but it is not guaranteed, so a missing
        // property becomes an empty path.
        this.applicationPath = System.getProperty("sun.java.command", "");
        StringBuilder text = new StringBuilder();
        for (String arg : args) {
            if (arg != null) {
                // Null entries are skipped and a space goes only between kept arguments, so {"a",
                // null, "b"} gives "a b".
                text.append(text.length() > 0 ? " " : "").append(arg);
            }
        }
        this.applicationArgs = text.toString();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    /**
     * The JVM arguments, or the failure to read them.
     */
    @Override
    public String toString() {
        String jvmArguments;
        try {
            jvmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
        } catch (Exception e) {
            // Failures such as a security manager refusal are put into the text instead of being
            // thrown, so printing does not fail because of this step.
            jvmArguments = Messages.failedToGetVMArguments(e);
        }
        return "applicationPath:" + applicationPath + ", applicationArgs:" + applicationArgs + ", jvmArguments:" + jvmArguments;
    }
}
