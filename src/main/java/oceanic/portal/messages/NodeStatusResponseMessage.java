package oceanic.portal.messages;

import org.json.simple.JSONObject;

/**
 * The portal's record of the node: registered, assigned to an application, deleted, the md5 of its
 * rules, and whether it wants an API discovery; unauthorized when the credentials were refused.
 */
public class NodeStatusResponseMessage extends ResponseMessage {
   private boolean unauthorized;
   private boolean registered;
   private boolean assigned;
   private boolean deleted;
   private String rulesMd5;
   private boolean apiDiscoveryRequested;

   /**
    * Has no body: the other flags stay false and rulesMd5 null, so callers must check unauthorized
    * before the rest.
    */
   public static NodeStatusResponseMessage unauthorized() {
      NodeStatusResponseMessage message = new NodeStatusResponseMessage();
      message.unauthorized = true;
      return message;
   }

   @Override
   public void set(JSONObject json) {
      // Only a JSON true sets a flag; a missing key, null or the text "true" all read as false.
      registered = Boolean.TRUE.equals(json.get("registered"));
      assigned = Boolean.TRUE.equals(json.get("assigned"));
      deleted = Boolean.TRUE.equals(json.get("deleted"));
      // Null when the key is absent; a value that is not a string throws ClassCastException.
      rulesMd5 = (String) json.get("rulesMd5");
      apiDiscoveryRequested = Boolean.TRUE.equals(json.get("apiDiscoveryRequested"));
   }

   public boolean isUnauthorized() {
      return unauthorized;
   }

   public boolean isRegistered() {
      return registered;
   }

   public boolean isAssigned() {
      return assigned;
   }

   public boolean isDeleted() {
      return deleted;
   }

   public String getRulesMd5() {
      return rulesMd5;
   }

   public boolean isApiDiscoveryRequested() {
      return apiDiscoveryRequested;
   }
}
