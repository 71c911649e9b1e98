package oceanic.portal.messages;

@Deprecated
public class ContainerFingerprint {
   /**
    * Read once per instance, and null when the agent-name property is unset.
    */
   private final String agentName = System.getProperty("com.waratek.agent.name");

   /**
    * @return the name of the agent as configured in a system property
    */
   public String getAgentName() {
      return agentName;
   }
}
