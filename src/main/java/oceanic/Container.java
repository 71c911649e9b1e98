/*
 * Starts the agent when the JVM loads it at startup; premain runs its steps once, in a fixed
 * order, and agentmain always throws, so attaching to a running JVM is refused. premain finds the
 * agent jar, uses its parent directory as the home directory, loads the properties and builds the
 * startup services. It then appends the trampolines jar from that home directory to the bootstrap
 * class loader search path. It records the instance identity only when a controller configuration
 * exists, and finally initialises capabilities and starts the core.
 */
package oceanic;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import oceanic.configuration.Configuration;
import oceanic.configuration.ControllerConfiguration;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.PropertiesLoader;
import oceanic.startup.StartupServices;
import oceanic.startup.StartupSteps;
import oceanic.utils.FilePathUtils;

/**
 * Main Oceanic module entry point.
 */
public final class Container {

    /**
     * getAndSet flips the flag and reads it in one atomic step, so any later or racing premain
     * call returns at once and startup runs at most once.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Written only by premain, and left null when the startup services report no controller
     * configuration.
     */
    private static ControllerConfiguration.InstanceIdentityConfiguration instanceIdentity;

    public static void premain(String args, Instrumentation inst) {
        if (initialized.getAndSet(true)) {
            return;
        }

        File agentJar = Configuration.getAgentJarLocation(Container.class);
        String oceanicHome = FilePathUtils.normalize(agentJar.getParentFile());

        AgentPropertiesImpl properties = PropertiesLoader.load();
        StartupServices startupServices = StartupSteps.initializeStartUpServices(inst, oceanicHome, agentJar, properties);

        /*
         * Load all of the trampolines onto the bootstrap class loader search path.
         */
        addTrampolinesJar(inst, oceanicHome, startupServices);
        ControllerConfiguration controlerConfiguration = startupServices.getControllerConfiguration();

        if (controlerConfiguration != null) {
            instanceIdentity = controlerConfiguration.getInstanceIdentityConfiguration();
        }

        StartupSteps.initCapabilities(startupServices, properties);

        StartupSteps.startCoreMain(args, startupServices, oceanicHome);
    }

    private static void addTrampolinesJar(Instrumentation inst, String oceanicHome, StartupServices startupServices) throws Error {
        // The trampolines jar must sit directly in the home directory, next to the agent jar.
        File trampolinesFile = new File(oceanicHome, "core-t.jar");
        final JarFile trampolineJar;
        try {
            trampolineJar = new JarFile(trampolinesFile);
        } catch (IOException e) {
            StartupSteps.bootErrorAndHalt(startupServices.getLogger(),
                    Messages.failedToLoadTrampolines(trampolinesFile, e));
            // The throw ends this path in the code itself, which lets trampolineJar be final and
            // definitely assigned for the append below.
            throw new Error(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
        }
        // Once appended, the jar's classes are visible to the bootstrap class loader and to every
        // loader that delegates to it.
        inst.appendToBootstrapClassLoaderSearch(trampolineJar);
    }

    public static void agentmain(String args, Instrumentation inst) throws Exception {
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

}
