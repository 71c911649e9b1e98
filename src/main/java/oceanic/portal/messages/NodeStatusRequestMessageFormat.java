/*
 * Selects which optional fingerprint a status message carries; each constant enables at most one
 * of the two.
 */
package oceanic.portal.messages;

public enum NodeStatusRequestMessageFormat {
   MINIMAL, WITH_NODE_FINGERPRINT, WITH_CONTAINER_FINGERPRINT;

   boolean isWithNodeFingerprint() {
      return equals(WITH_NODE_FINGERPRINT);
   }

   boolean isWithContainerFingerprint() {
      return equals(WITH_CONTAINER_FINGERPRINT);
   }
}
