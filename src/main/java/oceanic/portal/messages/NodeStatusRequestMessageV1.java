/*
 * Status message that create uses for portal API V2, and it differs from its parent only in how
 * toJSONString names the Java runtime fields. It reuses all of the parent's state, setters and
 * toString, so the same null rules decide which sections appear.
 */
package oceanic.portal.messages;

import oceanic.ArmrInfo;
import oceanic.Product;
import org.json.simple.JSONObject;
import oceanic.portal.ApplicationFingerprint;

public class NodeStatusRequestMessageV1 extends NodeStatusRequestMessage {

   public NodeStatusRequestMessageV1(ApplicationFingerprint applicationFingerprint,
                                     NodeFingerprint nodeFingerprint, ContainerFingerprint containerFingerprint,
                                     Product product, ArmrInfo armrInfo,
                                     String replicodeVersion, boolean withArmrVersion,
                                     int eventBufferSize, EventWriteStatus eventWriteStatus, long eventBufferLastFlushTimestamp) {

      // All state lives in the parent, and this class adds no fields.
      super(applicationFingerprint, nodeFingerprint, containerFingerprint, product, armrInfo, replicodeVersion, withArmrVersion, eventBufferSize, eventWriteStatus, eventBufferLastFlushTimestamp);
   }

   @Override
   public String toJSONString() {
      // Builds the whole object again instead of calling super, so a key added to the parent's
      // toJSONString must also be added here by hand.
      JSONObject json = new JSONObject();
      json.put("jvcRulesMd5", jvcRulesMd5);
      json.put("eventBufferSize", eventBufferSize);
      if(eventBufferLastFlushTimestamp>0) json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
      json.put("eventWriteStatus", eventWriteStatus.toString());
      if (product != null) {
         json.put("product", product.getProductName());
         json.put("version", replicodeVersion);
      }
      if (nodeFingerprint != null) {
         json.put("fqdn", nodeFingerprint.getFqdn());
         json.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
         json.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
         json.put("architecture", nodeFingerprint.getArchitecture());
         json.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
         json.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
         json.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
         // In place of the parent's hostJavaHome and hostJavaVersion keys, this sets the language
         // to JAVA and moves home and version to runtimeHome and runtimeVersion. All three are
         // written only when a node fingerprint is present.
         json.put("runtimeLanguage", "JAVA");
         json.put("runtimeHome", nodeFingerprint.getJavaHome());
         json.put("runtimeVersion", nodeFingerprint.getJavaVersion());
         json.put("waratekHome", nodeFingerprint.getOceanicHome());
         json.put("agentPath", nodeFingerprint.getAgentPath());
      }
      if (applicationFingerprint != null) {
         json.put("applicationPath", applicationFingerprint.getApplicationPath());
         json.put("applicationArgs", applicationFingerprint.getApplicationArgs());
      }
      if (containerFingerprint != null) {
         json.put("agentName", containerFingerprint.getAgentName());
      }

      if (apiDiscoveryTimestamp != null) {
         json.put("apiDiscoveryTimestamp", apiDiscoveryTimestamp.longValue());
      }
      if (apiDiscoveryStatus != null) {
         json.put("apiDiscoveryStatus", apiDiscoveryStatus);
      }

      // As in the parent, writeArmrInfo is called even when armrInfo was nulled for the MINIMAL
      // format.
      writeArmrInfo(json, armrInfo);
      return json.toString();

   }
}
