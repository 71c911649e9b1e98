package oceanic.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.Product;
import oceanic.ai.CapabilityContainer;
import oceanic.apip.ApipDebugHelpers;
import oceanic.apip.DebugDiscoveryListener;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.Configuration;
import oceanic.configuration.ConfigurationException;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.JreConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.connectivity.SSLUtils;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.portal.AgentNamer;
import oceanic.portal.ControllerInitializer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Encryption;
import oceanic.utils.StringUtils;
import oceanic.utils.VMManagementHelper;

/**
 * A container of static methods which 
 * individually initialize oceanic and provide required services.
 *
 */
public abstract class StartupSteps {

    /**
     * Initialize all the common services used during startup.
     * Halts the JVM if a fatal configuration setting was detected.
     * @param inst 
     * @param oceanicHome
     * @param agentJar
     * @param agentProperties 
     */
    public static StartupServices initializeStartUpServices(
            Instrumentation inst,
            String oceanicHome, File agentJar, AgentProperties agentProperties) throws Error {
        
        // Log configuration information.
        VMManagementHelper.PidResult pidResult = VMManagementHelper.getPidResult();
        oceanic.logger.Logger logger = AgentLogger.createDefault(agentProperties, pidResult.getPid());
        if (pidResult.hasError()) {
            logger.warning(Messages.warnFailedToGetPid(pidResult.getError(), pidResult.getPid()));
        }
        Encryption encryption = new Encryption(logger);
        // Configuration is initialized before boot info is logged and before the manifest is read
        // through it.
        Configuration.init(logger, agentProperties, pidResult.getPid());
        Configuration.logBootInfo(logger, agentProperties);
        
        // Disable certificate validation if needed.
        disableSSLValidationIfNeeded(logger, agentProperties);
        
        
        // Log the product start.
        logger.config(Messages.startingProduct());
        
        // Verify oceanicHome path
        verifyOceanicHome(oceanicHome, "core.jar", logger);
        
        // Load the manifest to extract ARMR manifest values.
        Map<String, String> manifest = Configuration.getReplicodeJarManifestValues(new File(oceanicHome, "core.jar"), logger);
        // Returns null when the ARMR-Versions entry is absent or malformed. ArmrInfo.make then
        // receives that null.
        int [][] manifestVersions = loadArmrManifestVersions(logger, manifest);
        
        // Load the Replicode implementation version.
        String replicodeVersion = manifest.get("Implementation-Version");
        
        // Create the Product
        Product product = new Product(ArmrInfo.ALL_ARMR_RULE_TYPES);

        // Build the ARMR data from the supported models and the manifest versions.
        ArmrInfo armrInfo = ArmrInfo.make(product.getSupportedArmrModels(), manifestVersions);
        // A missing version table is only logged. Startup still continues with the ArmrInfo as
        // built.
        if (armrInfo.getVersions()== null || armrInfo.getModels() == null) {
            logger.severe("Unable to provide ARMR version information");
        }
        
        
        SimpleDiscoveryRequestStatus apiDiscoveryStatus = new SimpleDiscoveryRequestStatus();
        
        // The shared instance used to dispatch host events.
        HostEvents hostEvents = new HostEvents();
        RuleConfigurationChangeNotifier ruleChangeNotifier = new RuleConfigurationChangeNotifier();
        
        
        //  Prepare services and constant value.
        EventsDispatcherConfiguration eventsDispatcherConfiguration = new EventsDispatcherConfiguration();
        
        RemoteDiscoveryListener remoteApiDiscoveryListener = RemoteDiscoveryListener.newInstance(eventsDispatcherConfiguration);

        SimpleAgentIdentity agentIdentity = new SimpleAgentIdentity(AgentNamer.makeAgentName(agentProperties));

        SimplePrivilegedContext privilegedContext = new SimplePrivilegedContext();

        // try to prepare the ControllerConfiguration
        final ControllerConfiguration controllerConfiguration;
        try {
            controllerConfiguration = createControllerConfiguration(logger, new File(oceanicHome), agentJar, agentProperties);
        } catch (ConfigurationException e) {
            // bootErrorAndHalt halts the JVM and never returns normally. The throw only satisfies
            // definite assignment of the final field.
            bootErrorAndHalt(logger, e);
        // unreacheable code (throw for compiler/tooling sake)
        throw new Error("Unreacheable code reached (critical halt failure)!");
        }
        
        // Keeps only the file name, so "/opt/agent/agent.jar" gives "agent.jar" with either
        // separator.
        String agentJarFilename = agentJar.getName();

        StartupServices startupServices = new StartupServices(
                logger, inst, agentProperties, product, replicodeVersion, apiDiscoveryStatus, hostEvents, 
                ruleChangeNotifier, remoteApiDiscoveryListener, 
                agentIdentity, privilegedContext, 
                controllerConfiguration, eventsDispatcherConfiguration, armrInfo, manifest, encryption, agentJarFilename);
        return startupServices;
    }

    public static void initCapabilities(final StartupServices startupServices, AgentProperties properties) {
        // Initialize the capabilities seen and used by other agent subsystems.
        Map<String, Object> capabilities = new HashMap<String, Object>();
        capabilities.put("console.logging", startupServices.getLogger());
        capabilities.put("armr.supportedArmrVersions", startupServices.getArmrInfo().getVersions());
        
        // The host events.
        capabilities.put("events.common", startupServices.getHostEvents());
        // The debug or normal APIP discovery listener.
        Object debugApipListener = getDebugApiDiscoveryV1Capability(properties);
        // When APIP_FOLDER is set, the debug listener replaces the remote listener. The remote
        // listener is then not published under this key.
        capabilities.put("apip.discovery.callback", 
                    (debugApipListener != null) 
                        ? debugApipListener 
                        : startupServices.getRemoteApiDiscoveryListener());
        // The status controlling APIP discovery.
        capabilities.put("apip.discovery.request", startupServices.getApiDiscoveryStatus());
        
        // The rule configuration change notifier.
        capabilities.put("configuration.ruleFile", startupServices.getRuleChangeNotifier());
        capabilities.put("configuration.agentBootTimestamp", Configuration.AGENT_BOOT_TIME_STAMP);

        capabilities.put("configuration.agentIdentity", startupServices.getAgentIdentity());
        
        capabilities.put("privileges.agentPrivilegedContext", startupServices.getPrivilegedContext());

        // If a discovery delay was given, schedule an API discovery.
        String discoveryDelay = properties.getValue(AgentProperty.APIP_DISCOVERY_DELAY);
        // The value must parse as an int. A non-numeric value throws NumberFormatException before
        // the capabilities are published.
        if (discoveryDelay != null) {
            ApipDebugHelpers.scheduleApiDiscovery(startupServices.getApiDiscoveryStatus(), Integer.parseInt(discoveryDelay));
        }

        publishCapabilities(capabilities);
    }

    /**
     * Publish the capabilities to the CapabilityContainer.
     * @param capabilities
     */
    private static void publishCapabilities(Map<String, Object> capabilities) {
        CapabilityContainer.setCapabilities(capabilities);
    }
    
    private static Object getDebugApiDiscoveryV1Capability(AgentProperties properties) {
        String apipFolder = properties.getValue(AgentProperty.APIP_FOLDER);
        // Discovery output goes to apip.oceanic.log inside the configured folder.
        return (apipFolder == null) 
                ? null
                : new DebugDiscoveryListener(new File(apipFolder, "apip.oceanic.log"));
    }
    
    /**
     * Return {@code core.jar/(Java9plus|Java8minus)} URL appropriate for the JVM.
     *
     * @param coreJarFile
     * @return the path to the java version specific sub-path inside core.jar
     * @throws Exception
     */
    private static URL getJavaVersionSpecificURLInCoreJar(File coreJarFile) throws Exception {

        // Picks the folder matching the running JVM. For example,
        // jar:file:/home/core.jar!/Java9plus/ on Java 9 or later.
        String versionSpecificFolder = JreConfiguration.isJava8Minus() ? "Java8minus" : "Java9plus";
        return new URL("jar:" + coreJarFile.toURI().toURL().toString() + "!/" + versionSpecificFolder + "/");
    }

    public static void startCoreMain(String args, StartupServices startupServices, String oceanicHome) {
        startCoreMain(args, startupServices.getInstrumentation(), oceanicHome, 
                startupServices.getHostEvents(), startupServices.getApiDiscoveryStatus(), 
                startupServices.getRuleChangeNotifier(), 
                startupServices.getRemoteApiDiscoveryListener(),
        startupServices.getAgentIdentity(), startupServices.getPrivilegedContext(),
                startupServices.getProperties(),
        startupServices.getControllerConfiguration(),
        startupServices.getLogger(),
        startupServices.getProduct(),
        startupServices.getArmrInfo(),
        startupServices.getReplicodeVersion(),
        startupServices.getManifest(),
        startupServices.getEventsDispatcherConfiguration(), startupServices.getEncryption(),
        startupServices.getAgentJarFilename());
    }

    private static void startCoreMain(String args, Instrumentation instrumentAPI, String oceanicHome,
            HostEvents hostEvents, SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            RuleConfigurationChangeNotifier ruleChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            AgentProperties properties,
            ControllerConfiguration controllerConfiguration,
            oceanic.logger.Logger logger,
            Product product,
            ArmrInfo armrInfo,
            String replicodeVersion,
            Map<String, String> manifest,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            Encryption encryption,
            String agentJarFilename
    ) {

        try {

            // Log the agent details.
            Configuration.logAgentTitleVersionVendor(logger, manifest);

            // Try to boot the communication with the controller.
            if (controllerConfiguration != null) {
                ControllerInitializer.initializeCommunicationWithController(product, armrInfo, replicodeVersion, 
                        args, hostEvents, apiDiscoveryStatus, 
                        ruleChangeNotifier, remoteApiDiscoveryListener,
                        agentIdentity, privilegedContext,
                        controllerConfiguration, logger, eventsDispatcherConfiguration,
                        encryption, agentJarFilename);
            }

            File coreJarfile = new File(oceanicHome, "core.jar");
            URL[] urls = {
                coreJarfile.toURL(),
                getJavaVersionSpecificURLInCoreJar(coreJarfile)
            };

            // Core classes are loaded from core.jar and its Java-version-specific folder. The
            // parent is the loader of CapabilityContainer, so classes the agent and core share
            // resolve to a single copy.
            URLClassLoader coreClassLoader = new URLClassLoader(urls, getCoreClassloaderParent()) {

                // Forwards to the two-argument form so every lookup goes through the delegation
                // rules below.
                @Override
                public Class loadClass(String name
                ) throws ClassNotFoundException {
                    return loadClass(name, false);
                }

                private boolean isClassPresentInCoreJar(String name) {
                    return name.startsWith("org.objectweb.");
                }

                private boolean isClassPresentInCompilerJar(String name) {
                    return name.startsWith("com.sun.source.")
                            || name.startsWith("com.sun.tools.")
                            || name.startsWith("javax.annotation.processing.")
                            || name.startsWith("javax.lang.model.")
                            || name.startsWith("javax.tools.");
                }

                @Override
                public Class loadClass(String name, boolean resolve
                ) throws ClassNotFoundException {

                    // Reuses a class this loader already defined. Defining the same name twice in
                    // one loader fails with a LinkageError.
                    Class clazz = super.findLoadedClass(name);

                    if (clazz == null) {

                        // Classes under org.objectweb. are taken only from core.jar, never from
                        // the parent. If core.jar lacks one, the ClassNotFoundException
                        // propagates.
                        if (isClassPresentInCoreJar(name)) {
                            clazz = findClass(name);

                        } else if (isClassPresentInCompilerJar(name)) {

                            // Compiler API classes are tried in core.jar first. If they are
                            // missing there, the parent's system compiler is used when
                            // USE_SYSTEM_COMPILER is set; otherwise the original failure is
                            // rethrown.
                            try {
                                clazz = findClass(name);

                            } catch (ClassNotFoundException failed) {

                                if (!properties.getBooleanOrFalse(AgentProperty.USE_SYSTEM_COMPILER)) {
                                    throw failed;
                                }

                                clazz = super.loadClass(name, resolve);
                            }

                        } else {
                            // Any other name is delegated parent-first in the usual way.
                            clazz = super.loadClass(name, resolve);
                        }
                    }

                    if (resolve) {
                        resolveClass(clazz);
                    }

                    return clazz;
                }

                @Override
                public Class findClass(String name
                ) throws ClassNotFoundException {

                    // Names under replicode.core.trampolines. are never defined by this loader, so
                    // they can only come from the parent through super.loadClass.
                    if (name.startsWith("replicode.core.trampolines.")) {
                        throw new ClassNotFoundException(name);
                    }

                    return super.findClass(name);
                }

                // Resources are looked up in this loader's URLs only, never in the parent, so
                // core.jar's copies of a resource take precedence and are the only ones visible.
                @Override
                public URL getResource(String name) {
                    return findResource(name);
                }

                @Override
                public Enumeration<URL> getResources(String name
                ) throws IOException {
                    return findResources(name);
                }
            };

            // The core receives the properties as a plain string map rather than as the
            // AgentProperties type.
            Map<String, String> agentProperties = properties.export();

            Class replicodeClass = coreClassLoader.loadClass("replicode.core.Main");

            Method mainMethod = replicodeClass.getDeclaredMethod("startAgent",
                    Instrumentation.class,
                    String.class,
                    Map.class);

            // startAgent may not be public, so access checks are turned off before invoking it
            // reflectively.
            mainMethod.setAccessible(true);

            // A null receiver means startAgent must be static. Any exception it throws arrives
            // wrapped and is handled by the catch below.
            mainMethod.invoke(null, instrumentAPI, oceanicHome, agentProperties);

        } catch (Throwable t) {
            t.printStackTrace(Configuration.getSystemErr());
            bootErrorAndHalt(logger, t);
        }
    }

    private static ClassLoader getCoreClassloaderParent() {

        return (CapabilityContainer.class).getClassLoader();
    }

    public static void bootErrorAndHalt(oceanic.logger.Logger logger, String message) {
        logger.severe(message);
        // halt skips shutdown hooks and finalization, and the exit status is 1.
        Runtime.getRuntime().halt(1);
    }

    private static void bootErrorAndHalt(oceanic.logger.Logger logger, Throwable error) {
        logger.severe(error);
        Runtime.getRuntime().halt(1);
    }

    /**
     * Disable ssl certificate validation if required by user settings. <br>
     * An error message will be logged to logger if the SSLSocketFactory preparation failed (but Agent execution may continue).
     * @param logger
     * @param agentProperties 
     */
    public static void disableSSLValidationIfNeeded(oceanic.logger.Logger logger, AgentProperties agentProperties) {
        if (shouldDisableSSLCertificateValidation(agentProperties)) {
            try {
                SSLUtils.disableSSLCertificateValidation();

            } catch (GeneralSecurityException error) {
                // A failure here is only logged, and startup continues with validation still in
                // effect.
                logger.severe("Error while preparing SSLSocketFactory. " + error.getMessage());
                logger.severe("Unable to disable " + AgentProperty.CONTROLLER_SSL_VALIDATION.key() + ".");
            }
        }
    }

    /**
     * Checks that the controller is present and secure, certificate validation is disabled
     * and no relay is used.
     * @param properties
     * @return true if certificate validation should be disabled, false otherwise.
     */
    private static boolean shouldDisableSSLCertificateValidation(AgentProperties properties) {

        // Each flag has its own default when unset. Validation is disabled only if the controller
        // is explicitly present, secure defaults to true, validation is explicitly false, and no
        // relay is used.
        boolean isControllerPresent = properties.getBooleanOrFalse(AgentProperty.CONTROLLER_PRESENT);
        boolean isControllerSecure = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);
        boolean shouldPerformCertificateValidation = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION);
        boolean isRelayUsed = properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY);

        return isControllerPresent
                && isControllerSecure
                && !shouldPerformCertificateValidation
                && !isRelayUsed;
    }

    private static ControllerConfiguration createControllerConfiguration(Logger logger,
            File oceanicHome, File agentJar, AgentProperties properties) throws ConfigurationException {

        
        // Unlike the SSL check, an unset CONTROLLER_PRESENT counts as present here. Only an
        // explicit false skips Controller setup.
        if (!properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT)) {
            return null;
        }

        // This is only a warning. Startup continues when none of the three options was set by the
        // user.
        if (!(properties.isSpecifiedByUser(AgentProperty.WARATEK_PROPERTIES)
                || properties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES)
                || properties.isSpecifiedByUser(AgentProperty.CONTROLLER_HOST))) {
            logger.warning(Messages.notSpecifiedOption(AgentProperty.OCEANIC_PROPERTIES.key()));
        }

        // Throwing here reaches bootErrorAndHalt in the caller, so an explicit false for
        // ELASTICSEARCH_PRESENT stops the JVM whenever a Controller is expected.
        if (!properties.getBooleanOrTrue(AgentProperty.ELASTICSEARCH_PRESENT)) {
            throw new ConfigurationException(Messages.elasticSearchNotConfigured());
        }
        
        return ControllerConfiguration.createFromProperties(logger, oceanicHome, agentJar, properties);

    }

    /**
     * Log a boot error and halt the JVM if the given jar is not found in oceanicHome.
     * @param oceanicHome
     * @param replicodeJarFileName
     * @param logger
     */
    private static void verifyOceanicHome(String oceanicHome, String replicodeJarFileName, Logger logger) {
        File replicodeFile = new File(oceanicHome, replicodeJarFileName);
        // The path must be an existing regular file. A missing path or a directory halts the JVM.
        if (!replicodeFile.isFile()) {
            bootErrorAndHalt(logger, "Could not find " + replicodeJarFileName
                    + " in " + oceanicHome);
        }
    }

    /**
     * Try to discover the implementation versions of ARMR models. In case the discovering procedure is not successful, the method will log an error.
     *
     * @param logger
     * @param manifest
     * @return an array of integer arrays containing major and minor versions of ARMR models discovered, or null if the
     * discovering of the ARMR version information was not successful.
     */
    private static int[][] loadArmrManifestVersions(Logger logger, Map<String, String> manifest) {

        try {

            // Load the ARMR-Versions manifest entry.
            String csvVersions = manifest.get("ARMR-Versions");
            List<String> allVersions = StringUtils.csvToList(csvVersions);
            int[][] numericVersions = new int[allVersions.size()][];
            for (int index = 0; index < allVersions.size(); index++) {
                // Each entry must be exactly "major.minor". For example, "2.13" becomes {2, 13},
                // while "2" or "2.1.0" fails the entire list.
                String[] splitVersion = allVersions.get(index).split("[.]");
                if (splitVersion.length != 2) {
                    throw new IllegalStateException();
                }
                numericVersions[index] = new int[2];
                numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
                numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
            }
            return numericVersions;

        } catch (Exception exception) {
            logger.severe("Unable to provide ARMR version information");
        }
        return null;
    }

    
}
