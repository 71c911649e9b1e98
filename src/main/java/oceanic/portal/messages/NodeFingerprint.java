/*
 * Captures host and JVM details from system properties when constructed, together with a host
 * name, home directory and agent path supplied by the caller. The status and registration messages
 * in this package read these values back through the getters and serialize them. The getters only
 * return what was stored, so the values are those present when the object was built.
 */
package oceanic.portal.messages;

public class NodeFingerprint {
   /**
    * The empty default is always replaced in the constructor by the argument, which may itself be
    * null.
    */
   private String hostName = "";
   private final String operatingSystemName;
   private final String operatingSystemVersion;
   private final String architecture;
   private final String javaVmSpecificationVersion;
   private final String javaVmVersion;
   private final String javaVmVendor;
   private final String javaHome;
   private final String javaVersion;
   private final String oceanicHome;
   private final String agentPath;

   public NodeFingerprint(String hostName, String oceanicHome, String agentPath) {
      this.hostName = hostName;
      // System.getProperty returns null for an unset key, so any of these getters can return null.
      operatingSystemName = System.getProperty("os.name");
      operatingSystemVersion = System.getProperty("os.version");
      architecture = System.getProperty("os.arch");
      javaVmSpecificationVersion = System.getProperty("java.vm.specification.version");
      javaVmVersion = System.getProperty("java.vm.version");
      javaVmVendor = System.getProperty("java.vm.vendor");
      javaHome = System.getProperty("java.home");
      javaVersion = System.getProperty("java.version");
      this.oceanicHome = oceanicHome;
      this.agentPath = agentPath;
   }

   /**
    * Returns the host name given to the constructor as is; no lookup or qualification happens
    * here.
    */
   public String getFqdn() {
      return hostName;
   }

   public String getOperatingSystemName() {
      return operatingSystemName;
   }

   public String getOperatingSystemVersion() {
      return operatingSystemVersion;
   }

   public String getArchitecture() {
      return architecture;
   }

   public String getJavaVmSpecificationVersion() {
      return javaVmSpecificationVersion;
   }

   public String getJavaVmVersion() {
      return javaVmVersion;
   }

   public String getJavaVmVendor() {
      return javaVmVendor;
   }

   public String getJavaHome() {
      return javaHome;
   }

   public String getJavaVersion() {
      return javaVersion;
   }

   public String getOceanicHome() {
      return oceanicHome;
   }

   public String getAgentPath() {
      return agentPath;
   }
}
