/*
 * Registration payload in a second shape that takes the same constructor arguments as
 * RegisterNodeRequestMessage but makes its flattening getters private. Its toJSONString uses
 * runtimeHome and runtimeVersion instead of hostJavaHome and hostJavaVersion, and it leaves out
 * the three javaVm keys. As in the other class, nodeFingerprint, applicationFingerprint and
 * product are dereferenced unconditionally, so none may be null when serializing. The two classes
 * share only RequestMessage, so a key added to one must be added to the other by hand.
 */
package oceanic.portal.messages;

import oceanic.ArmrInfo;
import oceanic.Product;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import oceanic.portal.ApplicationFingerprint;

public final class RegisterNodeRequestMessageV1 extends RequestMessage implements JSONAware {
   private final ApplicationFingerprint applicationFingerprint;
   private final NodeFingerprint nodeFingerprint;
   private final Product product;
   private final ArmrInfo armrInfo;
   private final String replicodeVersion;
   private final String containerHome;
   private final String controllerKey;
   private final String name;

   public RegisterNodeRequestMessageV1(
         Product product, ArmrInfo armrInfo, String replicodeVersion,
         ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
         String containerHome, String controllerKey, String name) {
      this.applicationFingerprint = applicationFingerprint;
      this.nodeFingerprint = nodeFingerprint;
      this.product = product;
      this.armrInfo = armrInfo;
      this.replicodeVersion = replicodeVersion;
      this.containerHome = containerHome;
      this.controllerKey = controllerKey;
      this.name = name;
   }

   /**
    * The private getters only flatten the fingerprints for toJSONString and toString.
    */
   private String getFqdn() {
      return nodeFingerprint.getFqdn();
   }

   private String getOperatingSystemName() {
      return nodeFingerprint.getOperatingSystemName();
   }

   private String getOperatingSystemVersion() {
      return nodeFingerprint.getOperatingSystemVersion();
   }

   private String getArchitecture() {
      return nodeFingerprint.getArchitecture();
   }

   private String getHostJavaHome() {
      return nodeFingerprint.getJavaHome();
   }

   private String getHostJavaVersion() {
      return nodeFingerprint.getJavaVersion();
   }

   private String getWaratekHome() {
      return nodeFingerprint.getOceanicHome();
   }

   private String getAgentPath() {
      return nodeFingerprint.getAgentPath();
   }

   private String getApplicationPath() {
      return applicationFingerprint.getApplicationPath();
   }

   private String getApplicationArgs() {
      return applicationFingerprint.getApplicationArgs();
   }

   /**
    * Every key is written unconditionally, and a null value becomes a JSON null rather than a
    * missing key.
    */
   public String toJSONString() {
      JSONObject json = new JSONObject();
      json.put("agentPath", getAgentPath());
      json.put("applicationArgs", getApplicationArgs());
      json.put("applicationPath", getApplicationPath());
      json.put("architecture", getArchitecture());
      json.put("containerHome", containerHome);
      json.put("controllerKey", controllerKey);
      json.put("fqdn", getFqdn());
      json.put("name", name);
      json.put("operatingSystemName", getOperatingSystemName());
      json.put("operatingSystemVersion", getOperatingSystemVersion());
      // The fingerprint's Java home and version are written under runtime keys here, not the
      // host-prefixed ones.
      json.put("runtimeHome", getHostJavaHome());
      json.put("runtimeVersion", getHostJavaVersion());
      json.put("waratekHome", getWaratekHome());
      json.put("product", product.getProductName());
      json.put("version", replicodeVersion);
      json.put("runtimeLanguage", "JAVA");
      writeArmrInfo(json, armrInfo);

      return json.toJSONString();
   }

   /**
    * Follows the JSON keys except controllerKey, applicationPath and applicationArgs; the
    * application details come from applicationFingerprint's own toString at the start.
    */
   public String toString() {
      StringBuilder result = new StringBuilder().append(applicationFingerprint)
                                                .append(", agentPath : ").append(getAgentPath())
                                                .append(", architecture : ").append(getArchitecture())
                                                .append(", containerHome : ").append(containerHome)
                                                .append(", fqdn : ").append(getFqdn())
                                                .append(", name : ").append(name)
                                                .append(", operatingSystemName : ").append(getOperatingSystemName())
                                                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                                                .append(", runtimeHome : ").append(getHostJavaHome())
                                                .append(", runtimeVersion : ").append(getHostJavaVersion())
                                                .append(", waratekHome : ").append(getWaratekHome())
                                                .append(", ").append("product").append(" : ").append(product.getProductName())
                                                .append(", ").append("version").append(" : ").append(replicodeVersion)
                                                .append(", runtimeLanguage : ").append("JAVA");

      // Armr info is appended last, after the fixed runtimeLanguage entry.
      appendArmrInfo(result, armrInfo);
      return result.toString();
   }
}
