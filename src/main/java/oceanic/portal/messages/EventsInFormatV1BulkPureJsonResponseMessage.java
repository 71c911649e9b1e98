package oceanic.portal.messages;

import org.json.simple.JSONObject;

/**
 * The reply to posted events; a successful reply carries nothing the agent keeps.
 */
public class EventsInFormatV1BulkPureJsonResponseMessage extends ResponseMessage {
   /**
    * Reads nothing, so any JSON object body, even an empty one, is accepted.
    */
   @Override
   public void set(JSONObject json) {
   }
}
