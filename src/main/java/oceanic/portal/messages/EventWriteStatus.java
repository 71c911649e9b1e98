package oceanic.portal.messages;

/**
 * Whether the last delivery of security events succeeded, as reported in node status.
 */
public enum EventWriteStatus {
   /**
    * AgentStatus starts at SUCCESS, so no failure is reported before the first delivery.
    */
   SUCCESS, FAILED
}
