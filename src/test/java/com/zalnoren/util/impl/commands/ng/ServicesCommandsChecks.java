/*
 * Abstract checks for the services command group, with the subclass naming the console (U or M).
 * The test installs and starts the demo api and user jars; the user bundle provides a Runnable
 * service. The test then takes that service itself so that the "used by" output has an entry, and
 * checks ls and details output by interface, filter and service id.
 */
package com.zalnoren.util.impl.commands.ng;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertFalse;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.demo.DemoBundles;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/** The services group, typed in the console given by the subclass (U or M). */
public abstract class ServicesCommandsChecks {
    /**
     * Console name passed to every TestConsole.
     */
    private final String console;

    protected ServicesCommandsChecks(String console) {
        this.console = console;
    }

    @Test
    public void inspectsServices() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            // -S starts both jars, so demo.user, id 2, registers its Runnable.
            c.run("bundles.install -S " + b[0] + " " + b[1]);
            ServiceReference<Runnable> ref = c.context().getServiceReference(Runnable.class);
            // Taking the service through the framework bundle's context makes bundle 0 a user,
            // which the -u check reads.
            c.context().getService(ref);
            String id = ref.getProperty("service.id").toString();
            assertHas(c.run("services.ls java.lang.Runnable"), id + " [Runnable]", "demo.user [2]");
            assertHas(c.run("services.ls -a"), "[PackageAdmin]", "[FrameworkAccess]", "[Runnable]");
            assertHas(c.run("services.d -p (demo=demo.user)"), "demo demo.user", "Provided by demo.user [2]");
            // -p shows only the provider, never the users.
            assertFalse(c.run("services.d -p " + id).contains("Used by"));
            assertHas(c.run("services.d -u " + id), "Used by [org.apache.felix.framework [0]]");
            // An unknown id lists no service.
            assertFalse(c.run("services.ls 99999").contains("[Runnable]"));
            // A malformed filter is reported instead of listing anything.
            assertHas(c.run("services.d (objectClass="), "Illegal argument passed");
        }
    }
}
