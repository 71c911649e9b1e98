/*
 * Carries what a node sends to register with the portal: product, version, armr info, application
 * and node fingerprints, plus container home, controller key and name. Unlike the status message,
 * no part is optional. The getters and toJSONString dereference nodeFingerprint,
 * applicationFingerprint and product directly, so a null one throws NullPointerException when
 * serializing. The public getters flatten the fingerprints into single values, and both
 * toJSONString and toString read through them.
 */
package oceanic.portal.messages;

import oceanic.ArmrInfo;
import oceanic.Product;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import oceanic.portal.ApplicationFingerprint;

public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {
   private final ApplicationFingerprint applicationFingerprint;
   private final NodeFingerprint nodeFingerprint;
   private final Product product;
   private final ArmrInfo armrInfo;
   private final String replicodeVersion;
   private final String containerHome;
   /**
    * Sent in the JSON body but not included in toString.
    */
   private final String controllerKey;
   private final String name;

   public RegisterNodeRequestMessage(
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

   public String getContainerHome() {
      return containerHome;
   }

   public String getControllerKey() {
      return controllerKey;
   }

   public String getName() {
      return name;
   }

   /**
    * Delegates to the node fingerprint, which returns the host name it was constructed with.
    */
   public String getFqdn() {
      return nodeFingerprint.getFqdn();
   }

   public String getOperatingSystemName() {
      return nodeFingerprint.getOperatingSystemName();
   }

   public String getOperatingSystemVersion() {
      return nodeFingerprint.getOperatingSystemVersion();
   }

   public String getArchitecture() {
      return nodeFingerprint.getArchitecture();
   }

   public String getJavaVmSpecificationVersion() {
      return nodeFingerprint.getJavaVmSpecificationVersion();
   }

   public String getJavaVmVersion() {
      return nodeFingerprint.getJavaVmVersion();
   }

   public String getJavaVmVendor() {
      return nodeFingerprint.getJavaVmVendor();
   }

   /**
    * The host prefix maps the fingerprint's Java home to the hostJavaHome key used in the JSON.
    */
   public String getHostJavaHome() {
      return nodeFingerprint.getJavaHome();
   }

   public String getHostJavaVersion() {
      return nodeFingerprint.getJavaVersion();
   }

   public String getWaratekHome() {
      return nodeFingerprint.getOceanicHome();
   }

   public String getAgentPath() {
      return nodeFingerprint.getAgentPath();
   }

   public String getApplicationPath() {
      return applicationFingerprint.getApplicationPath();
   }

   public String getApplicationArgs() {
      return applicationFingerprint.getApplicationArgs();
   }

   /**
    * Writes every key unconditionally, including all three javaVm keys, host-prefixed Java home
    * and version, and a fixed runtimeLanguage of JAVA. A null string value is kept and written by
    * json-simple as a JSON null.
    */
   public String toJSONString() {
      JSONObject json = new JSONObject();
      json.put("name", getName());
      json.put("agentPath", getAgentPath());
      json.put("applicationArgs", getApplicationArgs());
      json.put("applicationPath", getApplicationPath());
      json.put("architecture", getArchitecture());
      json.put("containerHome", containerHome);
      json.put("controllerKey", controllerKey);
      json.put("fqdn", getFqdn());
      json.put("hostJavaHome", getHostJavaHome());
      json.put("hostJavaVersion", getHostJavaVersion());
      json.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
      json.put("javaVmVendor", getJavaVmVendor());
      json.put("javaVmVersion", getJavaVmVersion());
      json.put("operatingSystemName", getOperatingSystemName());
      json.put("operatingSystemVersion", getOperatingSystemVersion());
      json.put("waratekHome", getWaratekHome());
      json.put("product", product.getProductName());
      json.put("version", replicodeVersion);
      json.put("runtimeLanguage", "JAVA");
      writeArmrInfo(json, armrInfo);

      return json.toJSONString();
   }

   /**
    * Mirrors the JSON keys except controllerKey, applicationPath and applicationArgs; the
    * application details come from applicationFingerprint's own toString at the start.
    */
   public String toString() {
      StringBuilder result = new StringBuilder().append(applicationFingerprint)
                                                .append(", name : ").append(getName())
                                                .append(", agentPath : ").append(getAgentPath())
                                                .append(", architecture : ").append(getArchitecture())
                                                .append(", containerHome : ").append(containerHome)
                                                .append(", fqdn : ").append(getFqdn())
                                                .append(", hostJavaHome : ").append(getHostJavaHome())
                                                .append(", hostJavaVersion : ").append(getHostJavaVersion())
                                                .append(", javaVmSpecificationVersion : ").append(getJavaVmSpecificationVersion())
                                                .append(", javaVmVendor : ").append(getJavaVmVendor())
                                                .append(", javaVmVersion : ").append(getJavaVmVersion())
                                                .append(", operatingSystemName : ").append(getOperatingSystemName())
                                                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                                                .append(", waratekHome : ").append(getWaratekHome())
                                                .append(", ").append("product").append(" : ").append(product.getProductName())
                                                .append(", ").append("version").append(" : ").append(replicodeVersion)
                                                .append(", runtimeLanguage : ").append("JAVA");

      // Armr info is appended last, after the fixed runtimeLanguage entry.
      appendArmrInfo(result, armrInfo);
      return result.toString();
   }
}
