package oceanic.portal.messages;

import org.json.simple.JSONObject;

/**
 * A reply decoded from its JSON body.
 */
public abstract class ResponseMessage {
   /**
    * Fills the message from a decoded reply body; keys a subclass does not read are ignored.
    */
   public abstract void set(JSONObject json);
}
