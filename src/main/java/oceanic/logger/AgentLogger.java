/*
 * Writes log lines directly to two print streams, picking the stream and prefix by level. Both
 * flags are read from the agent properties once, when the default logger is built, so later
 * property changes do not affect it. Throwables are logged by their message, falling back to
 * toString, and the stack trace is added only in debug mode.
 */
package oceanic.logger;

import java.io.PrintStream;

import oceanic.Messages;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

/**
 * Console logger: errors and warnings go to System.err with their prefixes, prompts, info and
 * config lines to System.out; debug lines only with ShowStart=true, and HideStart=true hides info
 * and config lines.
 */
public final class AgentLogger implements Logger {

    private final PrintStream out;
    private final PrintStream err;
    private final boolean showDebug;
    private final boolean hideStart;

    private AgentLogger(PrintStream out, PrintStream err, boolean showDebug, boolean hideStart) {
        this.out = out;
        this.err = err;
        this.showDebug = showDebug;
        this.hideStart = hideStart;
    }

    public static Logger createDefault(AgentProperties properties, String pid) {
        return new AgentLogger(System.out, System.err,
                properties.getBooleanOrFalse(AgentProperty.SHOW_START),
                properties.getBooleanOrFalse(AgentProperty.HIDE_START));
    }

    @Override
    public void severe(String message) {
        err.println(Messages.ERROR_PREFIX + message);
    }

    @Override
    public void severe(Throwable error) {
        // Delegates to severe(String) so the error prefix is applied once. A null message, as with
        // a bare NullPointerException, is replaced by toString, which names the class.
        severe(error.getMessage() != null ? error.getMessage() : error.toString());
        if (showDebug) {
            // The debug prefix sits on the same line as the first line of the stack trace.
            err.print(Messages.DEBUG_PREFIX);
            error.printStackTrace(err);
        }
    }

    @Override
    public void warning(String message) {
        err.println(Messages.WARNING_PREFIX + message);
    }

    @Override
    public void info(String message) {
        if (!hideStart) {
            out.println(message);
        }
    }

    @Override
    public void config(String message) {
        // Config lines follow the same HideStart rule as info lines.
        info(message);
    }

    @Override
    public void debug(String message) {
        if (showDebug) {
            out.println(message);
        }
    }

    @Override
    public void prompt(String message) {
        // Prompts ignore both flags.
        out.println(message);
    }
}
