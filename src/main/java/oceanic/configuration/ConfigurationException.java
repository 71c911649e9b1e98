package oceanic.configuration;

/**
 * A configuration mistake that stops the agent's start.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Package-private: only this package wraps an underlying cause.
     */
    ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
