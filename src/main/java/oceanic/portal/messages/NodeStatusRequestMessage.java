/*
 * Builds the node status payload for the portal, as JSON through toJSONString and as a shorter
 * text form through toString. The static create factory picks the class from the portal API
 * version. It also uses the message format to decide which optional parts to pass as null: the
 * application, node and container fingerprints, the product and the armr info. toJSONString writes
 * each optional part only when it is non-null, so nulling a part in create is what drops it from
 * the JSON. The rules MD5 and API discovery values appear only if their setters are called before
 * serializing.
 */
package oceanic.portal.messages;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.events.EventBufferUsage;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import oceanic.portal.ApplicationFingerprint;
import oceanic.portal.PortalApi;

public class NodeStatusRequestMessage extends RequestMessage implements JSONAware {
   protected final Product product;
   protected final boolean withArmrVersion;
   protected final int eventBufferSize;
   protected final EventWriteStatus eventWriteStatus;
   protected final long eventBufferLastFlushTimestamp;
   protected final ApplicationFingerprint applicationFingerprint;
   protected final NodeFingerprint nodeFingerprint;
   protected final ContainerFingerprint containerFingerprint;
   protected final ArmrInfo armrInfo;
   protected final String replicodeVersion;
   /**
    * Starts empty rather than null, so the jvcRulesMd5 key is always written even if
    * setJvcRulesMd5 is never called.
    */
   protected String jvcRulesMd5 = "";
   /**
    * Boxed so that null means not set, and toJSONString leaves the key out until
    * setApiDiscoveryTimestamp is called.
    */
   protected Long apiDiscoveryTimestamp;
   protected String apiDiscoveryStatus;

   public static NodeStatusRequestMessage create(PortalApi controllerApi, NodeStatusRequestMessageFormat messageFormat, Product product,
         ArmrInfo armrInfo, String replicodeVersion,
         ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
         EventBufferUsage eventsBufferUsage, EventWriteStatus eventWriteStatus) {
      // Only WITH_NODE_FINGERPRINT enables the node fingerprint and product, and only
      // WITH_CONTAINER_FINGERPRINT enables the container fingerprint, so a single format never
      // carries both.
      boolean isWithNodeFingerprint = messageFormat.isWithNodeFingerprint();
      boolean isWithContainerFingerprint = messageFormat.isWithContainerFingerprint();
      // Portal API V2 gets the V1 class, which under MINIMAL also drops the application
      // fingerprint and armr info; any other API keeps both. Example: V2 with MINIMAL has no
      // fingerprints, product or armr info, and replicodeVersion is passed but never written
      // because it is serialized only with product. eventsBufferUsage is dereferenced here, so it
      // must not be null.
      return PortalApi.V2.equals(controllerApi) ? new NodeStatusRequestMessageV1(
            NodeStatusRequestMessageFormat.MINIMAL.equals(messageFormat) ? null : applicationFingerprint, //exclude applicationFingerprint in minimal format
            isWithNodeFingerprint ? nodeFingerprint : null,
            isWithContainerFingerprint ? new ContainerFingerprint() : null,
            isWithNodeFingerprint ? product : null,
            NodeStatusRequestMessageFormat.MINIMAL.equals(messageFormat) ? null : armrInfo, //exclude armrInfo in minimal format
            replicodeVersion,
            isWithContainerFingerprint,
            eventsBufferUsage.getEventBufferSize(),
            eventWriteStatus,
            eventsBufferUsage.getEventBufferLastFlushTimestamp()): new NodeStatusRequestMessage(
            applicationFingerprint,
            isWithNodeFingerprint ? nodeFingerprint : null,
            isWithContainerFingerprint ? new ContainerFingerprint() : null,
            isWithNodeFingerprint ? product : null,
            armrInfo,
            replicodeVersion,
            isWithContainerFingerprint,
            eventsBufferUsage.getEventBufferSize(),
            eventWriteStatus,
            eventsBufferUsage.getEventBufferLastFlushTimestamp());
   }

   public NodeStatusRequestMessage(ApplicationFingerprint applicationFingerprint,
                                   NodeFingerprint nodeFingerprint, ContainerFingerprint containerFingerprint,
                                   Product product, ArmrInfo armrInfo,
                                   String replicodeVersion, boolean withArmrVersion,
                                   int eventBufferSize, EventWriteStatus eventWriteStatus, long eventBufferLastFlushTimestamp) {
      this.applicationFingerprint = applicationFingerprint;
      this.nodeFingerprint = nodeFingerprint;
      this.containerFingerprint = containerFingerprint;
      this.product = product;
      this.armrInfo = armrInfo;
      this.replicodeVersion = replicodeVersion;
      this.withArmrVersion = withArmrVersion;
      this.eventBufferSize = eventBufferSize;
      this.eventWriteStatus = eventWriteStatus;
      this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
   }

   /**
    * Set the MD5 of the JVC rules.
    * @param value MD5 value
    */
   public void setJvcRulesMd5(String value){
      jvcRulesMd5 = value;
   }

   /**
    * Set the timestamp when the api discovery took place.
    * @param apiDiscoveryTimestamp timestamp of the api discovery
    */
   public void setApiDiscoveryTimestamp(long apiDiscoveryTimestamp) {
      this.apiDiscoveryTimestamp = apiDiscoveryTimestamp;
   }

   /**
    * @param apiDiscoveryStatus status of the api discovery
    */
   public void setApiDiscoveryStatus(String apiDiscoveryStatus) {
      this.apiDiscoveryStatus = apiDiscoveryStatus;
   }

   public String toJSONString() {
      JSONObject json = new JSONObject();
      json.put("jvcRulesMd5", jvcRulesMd5);
      json.put("eventBufferSize", eventBufferSize);
      // A flush timestamp of zero or less is treated as never flushed and left out.
      if(eventBufferLastFlushTimestamp>0) json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
      // eventWriteStatus is dereferenced unconditionally, so a null status makes serialization
      // throw NullPointerException.
      json.put("eventWriteStatus", eventWriteStatus.toString());
      // The version is tied to product, so it appears only when the format includes the node
      // fingerprint.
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
         // Java home and version use host-prefixed keys here, whereas the V1 subclass writes them
         // under runtime keys.
         json.put("hostJavaHome", nodeFingerprint.getJavaHome());
         json.put("hostJavaVersion", nodeFingerprint.getJavaVersion());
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

      // Called even when armrInfo is null, so how a null value is handled is left to
      // writeArmrInfo.
      writeArmrInfo(json, armrInfo);
      return json.toString();

   }

   /**
    * Shorter than the JSON form, since it leaves out the node and container fingerprints, product
    * and API discovery fields.
    */
   public String toString() {
      // A null applicationFingerprint is appended as the text null.
      StringBuilder result = new StringBuilder().append(applicationFingerprint)
                                                .append(", jvcRulesMd5:").append(jvcRulesMd5);
      appendArmrInfo(result, armrInfo);
      result.append(", eventBufferSize:").append(eventBufferSize);
      if(eventBufferLastFlushTimestamp>0) result.append(", eventBufferLastFlushTimestamp:").append(eventBufferLastFlushTimestamp);
      result.append(", ").append("eventWriteStatus").append(':').append(eventWriteStatus.toString());
      return result.toString();
   }
}
