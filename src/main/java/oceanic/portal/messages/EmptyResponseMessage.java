/*
 * Response type that accepts any JSON body and keeps none of it.
 */
package oceanic.portal.messages;

import org.json.simple.JSONObject;

public final class EmptyResponseMessage extends ResponseMessage {
   @Override
   public void set(JSONObject json) {}
}
