/*
 * Stand-in for the product's framework launcher and its text console. It starts Apache Felix with
 * the stand-in services and the project activator named by the first argument, passes every line
 * of standard input to the ParserService, and ends when input ends or the framework stops.
 */
package com.zalnoren.launcher;

import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.time.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.SecurityActivator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class Launcher {

    /** The packages that bundles a user installs may import from the console. */
    static final String API_PACKAGES = "com.zalnoren.util.parser,com.zalnoren.util.pcommands,"
        + "com.zalnoren.util.pcommands.annotations";

    /**
     * Creates and starts the framework: the stand-in services activator runs before the project
     * activator, so every group finds its service. The storage folder is the system property
     * org.osgi.framework.storage, or target/felix-cache.
     */
    public static Framework start(String activatorClass) throws Exception {
        String storage = System.getProperty(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        boolean empty = !new File(storage).exists();
        System.setProperty("mbs.starttime", String.valueOf(System.currentTimeMillis()));
        System.setProperty("mbs.starttime.tick", String.valueOf(Time.getTick()));
        System.setProperty("mbs.storage.empty", String.valueOf(empty));

        Map<String, Object> config = new HashMap<String, Object>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("org.osgi.") || key.startsWith("felix.")) {
                config.put(key, System.getProperty(key));
            }
        }
        config.put(Constants.FRAMEWORK_STORAGE, storage);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, API_PACKAGES);
        config.put(Constants.FRAMEWORK_SECURITY, Constants.FRAMEWORK_SECURITY_OSGI);
        List<BundleActivator> activators = new ArrayList<BundleActivator>();
        // Felix's security provider: its activator gives PermissionAdmin and
        // ConditionalPermissionAdmin before the project activator looks for them.
        activators.add(new SecurityActivator());
        activators.add(new StandInServices());
        activators.add((BundleActivator) Class.forName(activatorClass).getDeclaredConstructor().newInstance());
        config.put("felix.systembundle.activators", activators);

        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }

    public static ParserService getParserService(Framework framework) {
        BundleContext bc = framework.getBundleContext();
        ServiceReference<ParserService> ref = bc.getServiceReference(ParserService.class);
        return ref == null ? null : bc.getService(ref);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Launcher <activator class>");
            System.exit(2);
        }
        final Framework framework = start(args[0]);
        // As a framework launcher does, a JVM exit (System.exit in a command) first stops the
        // framework and waits for the stop, so that every activator's stop runs.
        Runtime.getRuntime().addShutdownHook(new Thread("Framework shutdown hook") {
            public void run() {
                try {
                    framework.stop();
                    framework.waitForStop(0);
                } catch (Exception e) {
                    // the JVM ends anyway
                }
            }
        });
        Thread stopWatcher = new Thread("Framework stop watcher") {
            public void run() {
                try {
                    framework.waitForStop(0);
                } catch (InterruptedException e) {
                    // exit anyway
                }
                System.out.flush();
                System.exit(0);
            }
        };
        stopWatcher.setDaemon(true);
        stopWatcher.start();

        ParserService parser = getParserService(framework);
        if (parser == null) {
            System.err.println("No ParserService was registered.");
            framework.stop();
            framework.waitForStop(0);
            System.exit(1);
        }
        parser.parseCommand("");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            parser.parseCommand(line);
        }
        framework.stop();
        framework.waitForStop(0);
        System.out.flush();
        System.exit(0);
    }
}
