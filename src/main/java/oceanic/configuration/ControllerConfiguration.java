/*
 * Builds the immutable connection settings an agent needs to reach its controller, all read from
 * agent properties. createFromProperties first resolves the rules file and claims an instance
 * identity file. It then builds a node fingerprint from the host FQDN and the normalized home and
 * jar paths. A non-blank organisation id selects the portal network settings, otherwise the
 * dedicated ones. With shared properties on, an identity file is claimed by an exclusive lock on a
 * sibling ".lock" file: the unnumbered file is tried first, then numbered ones, and the returned
 * holder keeps the open handles so the lock lasts. Any invalid setting ends construction with a
 * ConfigurationException.
 */
package oceanic.configuration;

import static oceanic.Messages.AWS_ACCESS_KEY_IS_MANDATORY;
import static oceanic.Messages.AWS_SECRET_KEY_IS_MANDATORY;
import static oceanic.Messages.sharedPropertiesLimit;
import static oceanic.configuration.EndpointProperties.ELASTIC_SEARCH;
import static oceanic.configuration.EndpointProperties.PORTAL;
import static oceanic.connectivity.http.configuration.HttpTransportConfiguration.createTransportFromProperties;
import static oceanic.portal.ControllerUnavailableAction.fromTextOrDefault;
import static oceanic.properties.AgentProperty.*;
import static oceanic.utils.FilePathUtils.normalize;
import static oceanic.utils.NetworkUtils.getFqdn;
import static oceanic.utils.StringUtils.isBlank;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;

import oceanic.Messages;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.aws.AwsKeys;
import oceanic.connectivity.http.configuration.HttpEndpointConfiguration;
import oceanic.connectivity.http.configuration.HttpTransportConfiguration;
import oceanic.logger.Logger;
import oceanic.portal.ControllerUnavailableAction;
import oceanic.portal.NodeCredentials;
import oceanic.portal.messages.NodeFingerprint;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.AgentProperty;
import oceanic.utils.FilePathUtils;
import oceanic.utils.StringUtils;

/**
 * Configuration settings needed to connect to a controller
 */
public class ControllerConfiguration {

    /**
     * File name resolved under the home directory when RULES_LOCAL is blank.
     */
    private static final String DEFAULT_RULES_FILENAME = "rules.armr";
    /**
     * Highest number tried for a numbered instance file; with the unnumbered first file that makes
     * at most 128 candidate identity files.
     */
    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;

    private final File rulesFile;
    private final InstanceIdentityConfiguration instanceIdentityConfiguration;
    private final NodeFingerprint nodeFingerprint;
    private final ControllerUnavailableAction controllerUnavailableAction;
    private final String controllerKey;
    private final NetworkConfiguration networkConfiguration;

    /**
     * Node id and node password as read at start-up, passed through without any check.
     */
    private final NodeCredentials startUpCredentials;

    private ControllerConfiguration(File rulesFile,
                                    InstanceIdentityConfiguration instanceIdentityConfiguration,
                                    NodeFingerprint nodeFingerprint,
                                    ControllerUnavailableAction controllerUnavailableAction,
                                    String controllerKey,
                                    NetworkConfiguration networkConfiguartion,
                                    NodeCredentials startUpCredentials) {
        this.rulesFile = rulesFile;
        this.instanceIdentityConfiguration = instanceIdentityConfiguration;
        this.nodeFingerprint = nodeFingerprint;
        this.controllerUnavailableAction = controllerUnavailableAction;
        this.controllerKey = controllerKey;
        this.networkConfiguration = networkConfiguartion;
        this.startUpCredentials = startUpCredentials;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    public InstanceIdentityConfiguration getInstanceIdentityConfiguration() {
        return instanceIdentityConfiguration;
    }

    /**
     * Reads the nested holder's private file field directly, which Java allows inside the
     * enclosing class.
     */
    public File getInstanceIdentityFile() {
        return instanceIdentityConfiguration.file;
    }

    public NodeFingerprint getNodeFingerprint() {
        return nodeFingerprint;
    }

    public ControllerUnavailableAction getControllerUnavailableAction() {
        return controllerUnavailableAction;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public NodeCredentials getStartUpCredentials() {
        return startUpCredentials;
    }

    /**
     * Steps run in a fixed order and each may throw ConfigurationException, so the first bad
     * setting stops the build. The instance file is claimed (and, with shared properties, locked)
     * before the network settings are parsed.
     */
    public static ControllerConfiguration createFromProperties(Logger logger,
                                                               File oceanicHome,
                                                               File agentJar,
                                                               AgentProperties properties) throws ConfigurationException {
        File rulesFile = parseRulesLocation(oceanicHome, properties);
        InstanceIdentityConfiguration instanceIdentity = resolveInstanceFile(logger, properties, oceanicHome);

        String hostFqdn = getFqdn(logger);
        NodeFingerprint nodeFingerprint = new NodeFingerprint(
                hostFqdn,
                FilePathUtils.normalize(oceanicHome),
                FilePathUtils.normalize(agentJar)
        );

        String orgId = properties.getValue(ORG_ID);
        // A blank organisation id selects the dedicated path. For example, ORG_ID "acme" takes the
        // portal branch and is logged at debug, while an unset or blank value builds the dedicated
        // configuration.
        boolean isPortal = !isBlank(orgId);
        if (isPortal) {
            logger.debug(ORG_ID.key() + " configured to " + orgId);
        }
        // The raw property text is turned into an action by fromTextOrDefault; no checking happens
        // here.
        ControllerUnavailableAction controllerUnavailableAction =
            fromTextOrDefault(properties.getValue(CONTROLLER_UNAVAILABLE_ACTION));
        String controllerKey = properties.getValue(CONTROLLER_KEY);

        NetworkConfiguration networkConfiguration;
        if (isPortal) {
            networkConfiguration = new NetworkConfiguration(
                    parsePortalConnectionConfiguration(logger, orgId, properties));
        } else {
            networkConfiguration = new NetworkConfiguration(
                    parsePortalDedicatedConnectionConfiguration(logger, oceanicHome, properties));
        }

        NodeCredentials startUpCredentials = parseStartUpCredentials(properties);

        return new ControllerConfiguration(rulesFile,
                                           instanceIdentity,
                                           nodeFingerprint,
                                           controllerUnavailableAction,
                                           controllerKey,
                                           networkConfiguration,
                                           startUpCredentials);
    }

    /**
     * A blank RULES_LOCAL gives "rules.armr" under the home directory. Any other value is used as
     * given, so a relative path resolves against the working directory, as java.io.File does. Only
     * an existing directory is rejected; a missing file passes.
     */
    private static File parseRulesLocation(File oceanicHome, AgentProperties properties) throws ConfigurationException {
        String rulesFileName = properties.getValue(RULES_LOCAL);
        File rulesFile = StringUtils.isBlank(rulesFileName)
                ? new File(oceanicHome, DEFAULT_RULES_FILENAME)
                : new File(rulesFileName);

        verifyNotDirectory(rulesFile);
        return rulesFile;
    }

    /**
     * Portal mode logs an info message for each user-set property it ignores and refuses any
     * custom trust store. AWS access and secret keys are required. Host alternatives default to
     * on, while the Java HTTP proxy and sun-net-http default to off.
     */
    private static ConnectionConfigurationPortal parsePortalConnectionConfiguration(Logger logger, String orgId, AgentProperties properties) throws ConfigurationException {
        unusedPropertyWarnings(logger, properties, AgentPropertiesImpl.NOT_NEEDED_WHEN_CONNECTING_TO_PORTAL);

        if (TrustStoreConfiguration.fromProperties(properties).isConfigured()) {
            throw new ConfigurationException(Messages.CUSTOM_TRUST_STORE_NOT_SUPPORTED);
        }

        String portalHost = properties.getValue(CONTROLLER_HOST);
        String portalPortString = properties.getValue(CONTROLLER_PORT);
        int portalPort;
        // Examples: a blank port gives 443, "8443" gives 8443, and "abc" throws. Integer.parseInt
        // also accepts signed values such as "-1", and nothing here checks the range.
        if (isBlank(portalPortString)) {
            portalPort = 443; // this is Portal, default port is secure
        } else {
            try {
                portalPort = Integer.parseInt(portalPortString);
            } catch (NumberFormatException e) {
                throw new ConfigurationException("Web Portal is not configured correctly. Invalid port is specified.");
            }
        }

        // Unlike the two flags read below, the secure flag defaults to true when unset.
        boolean portalConnectionSecure = properties.getBooleanOrTrue(CONTROLLER_SECURE); // this is Portal, default connection should be secure
        HttpEndpointConfiguration portalEndpoint = HttpEndpointConfiguration.create(logger, "Web Portal", portalHost, portalPort, portalConnectionSecure);
        AwsKeys awsKeys = parseAwsKeys(properties);

        boolean useJavaHttpProxy = properties.getBooleanOrFalse(USE_JAVA_HTTP_PROXY);
        boolean useSunNetHttp = properties.getBooleanOrFalse(USE_SUN_NET_HTTP);

        return new ConnectionConfigurationPortal(portalEndpoint, awsKeys, orgId, properties.getBooleanOrTrue(CONTROLLER_HOST_ALTERNATIVES), useJavaHttpProxy, useSunNetHttp);
    }

    /**
     * Dedicated mode builds two transports from the same properties: PORTAL with 48080 and
     * ELASTIC_SEARCH with 49200 passed to createTransportFromProperties. Unlike portal mode, a
     * trust store is accepted here and passed along.
     */
    private static ConnectionConfigurationPortalDedicated parsePortalDedicatedConnectionConfiguration(Logger logger, File oceanicHome, AgentProperties properties) throws ConfigurationException {
        HttpTransportConfiguration connectionConfig = createTransportFromProperties(logger, properties, PORTAL, 48080);
        HttpTransportConfiguration elasticsearchConnectionConfig = createTransportFromProperties(logger, properties, ELASTIC_SEARCH, 49200);

        ElasticsearchCredentials elasticsearchCredentials = parseElasticsearchCredentials(properties);
        TrustStoreConfiguration trustStoreConfiguration = TrustStoreConfiguration.fromProperties(properties);
        String indexName = properties.getValue(ELASTICSEARCH_INDEX);

        boolean useJavaHttpProxy = properties.getBooleanOrFalse(USE_JAVA_HTTP_PROXY);
        // The default differs from portal mode: here sun-net-http is on unless set to false.
        boolean useSunNetHttp = properties.getBooleanOrTrue(USE_SUN_NET_HTTP); // sun-net-http is used by default

        return new ConnectionConfigurationPortalDedicated(
            connectionConfig,
            elasticsearchConnectionConfig,
            elasticsearchCredentials,
            trustStoreConfiguration,
            indexName,
            RelayConfiguration.fromProperties(oceanicHome, properties),
            useJavaHttpProxy,
            useSunNetHttp);
    }

    private static NodeCredentials parseStartUpCredentials(AgentProperties properties) {
        return new NodeCredentials(properties.getValue(NODE_ID), properties.getValue(NODE_PASSWORD));
    }

    /**
     * The identity file sits next to the properties file and is named "instance." plus that file's
     * name. For example, /opt/app/agent.properties gives /opt/app/instance.agent.properties.
     * Without shared properties it is returned with no lock and null handles. With them, that file
     * is tried first, then instance2.agent.properties up to instance128.agent.properties, and the
     * first one locked wins.
     */
    private static InstanceIdentityConfiguration resolveInstanceFile(Logger logger, AgentProperties properties, File oceanicHome) throws ConfigurationException {
        File instancePropertiesFileFolder = getInstancePropertiesFileFolder(properties, oceanicHome);
        String instancePropertiesFileName = getInstancePropertiesFilename(properties, oceanicHome);

        File firstInstanceFile = new File(instancePropertiesFileFolder, "instance." + instancePropertiesFileName);
        if (!properties.getBooleanOrFalse(SHARED_PROPERTIES)) {
            return new InstanceIdentityConfiguration(firstInstanceFile, null, null, null);
        }

        // option "shared.properties" is ON
        // check the main persistent instance file "instance.x" (where x is the properties file name) and lock it if possible
        InstanceIdentityConfiguration firstResult = tryLock(logger, firstInstanceFile);
        if (firstResult != null) {
            // we have successfully locked the first instance file
            return firstResult;
        }

        // if the first instance could not be locked, then lock a numbered instance file
        for (int instanceNumber = 2; instanceNumber <= SHARED_INSTANCE_NUMBER_LIMIT; instanceNumber++) {
            File nextInstanceFile = new File(instancePropertiesFileFolder, "instance" + instanceNumber + "." + instancePropertiesFileName);
            InstanceIdentityConfiguration nextResult = tryLock(logger, nextInstanceFile);
            if (nextResult != null) {
                return nextResult;
            }
        }

        // Reached only when every candidate, from the unnumbered file to number 128, is locked
        // elsewhere.
        throw new ConfigurationException(sharedPropertiesLimit(SHARED_INSTANCE_NUMBER_LIMIT));
    }

    private static File getInstancePropertiesFileFolder(AgentProperties properties, File oceanicHome) {
        // When no properties file was loaded, the home directory is used instead.
        return properties.propertiesFile() == null ? oceanicHome : properties.propertiesFile().getParentFile();
    }

    private static String getInstancePropertiesFilename(AgentProperties properties, File oceanicHome) {
        // With no properties file, a fixed default name is used so the identity file name stays
        // predictable.
        return properties.propertiesFile() == null ? "waratek.properties" : properties.propertiesFile().getName();
    }

    /**
     * The access key is checked first, so when both keys are blank only the access key message is
     * reported. The region is optional and passed through as read.
     */
    private static AwsKeys parseAwsKeys(AgentProperties properties) throws ConfigurationException {
        String accessKey = properties.getValue(AWS_ACCESS_KEY);
        String secretKey = properties.getValue(AWS_SECRET_KEY);

        if (isBlank(accessKey)) {
            throw new ConfigurationException(AWS_ACCESS_KEY_IS_MANDATORY);
        }

        if (isBlank(secretKey)) {
            throw new ConfigurationException(AWS_SECRET_KEY_IS_MANDATORY);
        }

        return  new AwsKeys(accessKey, secretKey, properties.getValue(AWS_REGION));
    }

    /**
     * All three values are passed on without validation; any may be unset.
     */
    private static ElasticsearchCredentials parseElasticsearchCredentials(AgentProperties properties) {
        String elasticUsername = properties.getValue(ELASTICSEARCH_USERNAME);
        String elasticPassword = properties.getValue(ELASTICSEARCH_PASSWORD);
        String elasticKey = properties.getValue(ELASTICSEARCH_KEY);

        return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
    }

    /**
     * Only a path that exists as a directory fails; a path that does not exist yet passes.
     */
    private static void verifyNotDirectory(File file) throws ConfigurationException {
        if (!file.isDirectory()) {
            return;
        }

        throw new ConfigurationException(normalize(file) + " is a directory. Instance configuration is incorrect.");
    }

    /**
     * Creates the given file if missing and, if its lock file is not locked by another process, locks it
     * and uses the file as persistent storage for the agent identity.
     * <p>
     * Note: Once the file is locked it remains locked for the lifetime of the JVM.
     *
     * @param file File used to uniquely identify the agent instance.
     * @return InstanceIdentityConfiguration a configuration if a lock can be obtained
     * otherwise return null if a lock cannot be obtained
     * @throws ConfigurationException if the instance file cannot be created
     */
    private static InstanceIdentityConfiguration tryLock(final Logger logger, final File file) throws ConfigurationException {
        // Failing to create the instance file is fatal, unlike failing to lock, which just returns
        // null so the caller tries the next number.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new ConfigurationException("Failed to create instance configuration file " + file.getPath(), e);
            }
        }

        try {
            // The lock is taken on a sibling file, for example instance.agent.properties.lock, so
            // the instance file itself is not held open by the lock.
            final File lockFile = new File(file.getAbsolutePath() + ".lock");
            if (lockFile.exists() == false) {
                lockFile.createNewFile();
            }

            // The flag lets both finally blocks close the channel and file only when no lock was
            // returned. On success, ownership of both passes to the returned holder, which must
            // keep them open.
            boolean locked = false;
            final RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            try {
                final FileChannel lockedChannel = raf.getChannel();
                try {
                    // FileChannel.tryLock asks for an exclusive lock on the whole file without
                    // blocking. It returns null when another program holds an overlapping lock.
                    final FileLock fileLock = lockedChannel.tryLock();
                    if (fileLock != null) {
                        locked = true;
                        return new InstanceIdentityConfiguration(file, raf, lockedChannel, fileLock);
                    }
                } finally {
                    if (locked == false) {
                        lockedChannel.close();
                    }
                }
            } finally {
                if (locked == false) {
                    raf.close();
                }
            }
        } catch (IOException failed) {
            // Unable to obtain a lock on the file, which probably indicates
            // that the file is locked by another process.
            // This is not an error, so DEBUG
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: " + failed.getMessage());
        } catch (OverlappingFileLockException ofle) {
            // The JDK throws this when this JVM already holds an overlapping lock, for example a
            // second claim of the same file within one JVM. It is treated like contention, so the
            // caller moves on to the next number.
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by OverlappingFileLockException: " + ofle.getMessage());
        }

        // Null is the single "not claimed" signal, covering both a null lock and the caught
        // exceptions.
        return null;
    }

    /**
     * Only properties the user set explicitly produce a message, so unused properties left at
     * their defaults stay silent.
     */
    private static void unusedPropertyWarnings(Logger logger, AgentProperties properties, Collection<AgentProperty> unusedProperties) {
        for (AgentProperty property : unusedProperties) {
            if (properties.isSpecifiedByUser(property)) {
                logger.info(Messages.unusedProperty(property));
            }
        }
    }

    /**
     * Pairs the identity file with the handles that keep its lock alive; the three handles are all
     * null when shared properties are off.
     */
    public static final class InstanceIdentityConfiguration {

        private final File file;

        // Ensure the objects are not garbage collected otherwise the lock is lost.
        @SuppressWarnings("unused")
        private final RandomAccessFile raf;
        @SuppressWarnings("unused")
        private final FileChannel lockedFileChannel;
        @SuppressWarnings("unused")
        private final FileLock fileLock;

        InstanceIdentityConfiguration(File file, RandomAccessFile raf, FileChannel lockedFileChannel, FileLock fileLock) {
            this.file = file;
            this.raf = raf;
            this.lockedFileChannel = lockedFileChannel;
            this.fileLock = fileLock;
        }
    }
}
