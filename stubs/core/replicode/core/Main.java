/*
 * Stand-in for the core engine that the agent loads from core.jar. Not the real engine: it only
 * shows that the agent hands over to it and does what the agent expects of a core. It prints that
 * it started, with the capabilities and properties it received; reads the rules file and raises one
 * security event per non-blank rule line into "events.common", again each time
 * "configuration.ruleFile" reports new rules; and when "apip.discovery.request" asks for an API
 * discovery, reports one entry per application class loaded to "apip.discovery.callback".
 */
package replicode.core;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONObject;

import oceanic.ai.CapabilityContainer;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.HostEvents;
import oceanic.events.SecurityEvent;

public final class Main {

    private Main() {
    }

    static void startAgent(final Instrumentation instrumentation, String home, Map<String, String> properties) {
        Map<String, Object> capabilities = CapabilityContainer.getCapabilities();
        SimpleAgentIdentity identity = (SimpleAgentIdentity) capabilities.get("configuration.agentIdentity");
        System.out.println("Core stand-in started in " + home + " for " + identity.getName() + " (node " + identity.getId() + ")");
        System.out.println("Core stand-in capabilities: " + new TreeSet<String>(capabilities.keySet()));
        System.out.println("Core stand-in properties: " + new TreeSet<String>(properties.keySet()));

        final HostEvents hostEvents = (HostEvents) capabilities.get("events.common");
        final File rulesFile = rulesFile(home, properties);
        raiseRuleEvents(hostEvents, rulesFile);
        ((RuleConfigurationChangeNotifier) capabilities.get("configuration.ruleFile")).addListener(new Runnable() {
            @Override
            public void run() {
                raiseRuleEvents(hostEvents, rulesFile);
            }
        });

        final SimpleDiscoveryRequestStatus discoveryRequest = (SimpleDiscoveryRequestStatus) capabilities.get("apip.discovery.request");
        final Object discoveryCallback = capabilities.get("apip.discovery.callback");
        Thread discovery = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(200);
                        if (discoveryRequest.takeRequest()) {
                            discover(instrumentation, discoveryCallback);
                        }
                    } catch (Exception e) {
                        System.err.println("Core stand-in discovery failed: " + e);
                    }
                }
            }
        }, "core stand-in discovery");
        discovery.setDaemon(true);
        discovery.start();
    }

    /**
     * The rules.local setting under any prefix, else rules.armr in the home folder.
     */
    private static File rulesFile(String home, Map<String, String> properties) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (property.getKey().endsWith(".rules.local")) {
                return new File(property.getValue());
            }
        }
        return new File(home, "rules.armr");
    }

    @SuppressWarnings("unchecked")
    private static void raiseRuleEvents(HostEvents hostEvents, File rulesFile) {
        List<String> rules = new ArrayList<String>();
        try {
            if (rulesFile.isFile()) {
                for (String line : Files.readAllLines(rulesFile.toPath(), Charset.forName("UTF-8"))) {
                    if (!line.trim().isEmpty()) {
                        rules.add(line.trim());
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Core stand-in cannot read " + rulesFile + ": " + e);
        }
        System.out.println("Core stand-in loaded " + rules.size() + " rules from " + rulesFile);
        for (String rule : rules) {
            JSONObject event = new JSONObject();
            event.put("timestamp", System.currentTimeMillis());
            event.put("rule", rule);
            hostEvents.add(new SecurityEvent(event.toJSONString()));
        }
    }

    /**
     * One entry per loaded class of the application's own class loaders.
     */
    @SuppressWarnings("unchecked")
    private static void discover(Instrumentation instrumentation, Object callback) throws Exception {
        callback.getClass().getMethod("discoveryStarted", long.class).invoke(callback, System.currentTimeMillis());
        ClassLoader agentLoader = CapabilityContainer.class.getClassLoader();
        List<String> entries = new ArrayList<String>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            ClassLoader loader = loaded.getClassLoader();
            if (loader != null && loader != agentLoader && loader != Main.class.getClassLoader()
                    && loader.getParent() != null && !loaded.getName().startsWith("com.sun.")) {
                JSONObject entry = new JSONObject();
                entry.put("className", loaded.getName());
                entries.add(entry.toJSONString());
            }
        }
        System.out.println("Core stand-in discovered " + entries.size() + " application classes");
        callback.getClass().getMethod("discoveryCompleted", java.util.Collection.class).invoke(callback, entries);
    }
}
