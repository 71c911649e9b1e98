package oceanic.logger;

/**
 * The agent's log, also handed to the core as "console.logging".
 */
public interface Logger {
    void severe(String message);

    /**
     * For a caught failure; the console logger adds the stack trace only in debug mode.
     */
    void severe(Throwable error);

    void warning(String message);

    void info(String message);

    void config(String message);

    void debug(String message);

    /**
     * User-facing start-up progress, always shown.
     */
    void prompt(String message);
}
