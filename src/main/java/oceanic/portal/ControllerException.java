package oceanic.portal;

/**
 * A failure to work with the Web Portal or the Controller.
 */
public class ControllerException extends Exception {

    public ControllerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
