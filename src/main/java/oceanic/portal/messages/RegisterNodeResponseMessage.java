/*
 * Decodes the registration reply into the node id and password that later requests authenticate
 * with.
 */
package oceanic.portal.messages;

import org.json.simple.JSONObject;

/**
 * The node id and password issued at registration.
 */
public class RegisterNodeResponseMessage extends ResponseMessage {
   private String nodeId;
   private String password;

   @Override
   public void set(JSONObject json) {
      Object id = json.get("nodeId");
      // The id may arrive as a JSON number or a string; toString turns a number 1 into "1", and a
      // missing id stays null, which isNodeIdSet treats like an empty one.
      nodeId = id == null ? null : id.toString();
      password = (String) json.get("password");
   }

   public boolean isNodeIdSet() {
      return nodeId != null && !nodeId.isEmpty();
   }

   public String getNodeIdString() {
      return nodeId;
   }

   public String getPassword() {
      return password;
   }
}
