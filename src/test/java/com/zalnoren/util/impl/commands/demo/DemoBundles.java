package com.zalnoren.util.impl.commands.demo;

import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.IOException;
import java.nio.file.Files;

import org.osgi.framework.Bundle;

/** The small bundles a user makes, written by the test, and checks shared by the bundle tests. */
public final class DemoBundles {
    private DemoBundles() {
    }

    /**
     * Writes demo.api (exports demo.api), demo.user (imports it) and demo.lazy (lazy activation
     * policy); the last two have the DemoActivator.
     * @return their file: URLs in this order
     */
    public static String[] write(TestConsole c) throws IOException {
        // Shared by demo.user and demo.lazy; demo.api has no activator, so it never writes a
        // starts file.
        String activator = "Bundle-Activator: " + DemoActivator.class.getName();
        // The tests index the result as 0 api, 1 user, 2 lazy, and installing in that order gives
        // them bundle IDs 1, 2 and 3.
        return new String[] {
            c.bundle("api.jar", new String[] { "Bundle-SymbolicName: demo.api", "Bundle-Version: 1.0",
                "Export-Package: demo.api;version=1.0" }).toURI().toString(),
            c.bundle("user.jar", new String[] { "Bundle-SymbolicName: demo.user", activator,
                "Import-Package: demo.api, org.osgi.framework" }, DemoActivator.class).toURI().toString(),
            c.bundle("lazy.jar", new String[] { "Bundle-SymbolicName: demo.lazy", activator,
                "Import-Package: org.osgi.framework", "Bundle-ActivationPolicy: lazy" }, DemoActivator.class).toURI().toString() };
    }

    /** @return the state of the bundle with the ID, or UNINSTALLED when there is none */
    public static int state(TestConsole c, long id) {
        Bundle b = c.context().getBundle(id);
        // A missing bundle counts as UNINSTALLED, so an uninstall can be asserted without a null
        // check.
        return null == b ? Bundle.UNINSTALLED : b.getState();
    }

    /** @return how many times the active bundle with the ID was started, from its data file */
    public static int starts(TestConsole c, long id) throws IOException {
        // A bundle's context exists only while it is starting, active or stopping, and the file
        // exists only after a first start; each line is one start.
        return Files.readAllLines(c.context().getBundle(id).getBundleContext().getDataFile("starts").toPath()).size();
    }

    /**
     * Each part is checked on its own, and the failure message shows the whole output.
     */
    public static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue("'" + part + "' missing in:\n" + out, out.contains(part));
        }
    }
}
