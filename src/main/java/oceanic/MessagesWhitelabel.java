/*
 * Holds the agent's display name, support text, the system-property hint for more startup detail
 * and the default properties file name.
 */
package oceanic;

public final class MessagesWhitelabel {

    public static final String AGENT_NAME = "Acme Agent";

    public static final String PLEASE_CONTACT = "Please contact the Acme Support team for assistance.";
    public static final String ENABLE_SHOW_START = "Enable -Dcom.waratek.ShowStart=true for more details.";

    public static final String DEFAULT_PROPERTIES_FILENAME = "waratek.properties";

    private MessagesWhitelabel() {
    }
}
