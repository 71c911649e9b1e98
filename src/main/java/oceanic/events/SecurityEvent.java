package oceanic.events;

import org.json.simple.JSONAware;

/**
 * One security event raised by the core, held as its JSON object text.
 */
public final class SecurityEvent implements JSONAware {

    private final String json;

    public SecurityEvent(String json) {
        this.json = json;
    }

    @Override
    public String toJSONString() {
        // Returned verbatim, so the text must already be a JSON object.
        return json;
    }
}
