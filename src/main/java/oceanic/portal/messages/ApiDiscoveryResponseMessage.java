/*
 * Response to an API discovery request whose JSON body is ignored.
 */
package oceanic.portal.messages;

import org.json.simple.JSONObject;

public class ApiDiscoveryResponseMessage extends ResponseMessage {

   @Override
   public void set(JSONObject json){
      //no response expected
   }
}
