/*
 * Abstract base that runs the same fw-group scenarios in whichever console the subclass names,
 * together with the install option that also starts bundles (batchStart). Each test opens a fresh
 * TestConsole, writes the demo bundles with DemoBundles.write and types commands with c.run. It
 * checks both the printed text and the real bundle state read through the console's BundleContext.
 * Bundle IDs in the assertions follow the install order inside each test, counting from 1 after
 * the system bundle 0.
 */
package com.zalnoren.util.impl.commands;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static com.zalnoren.util.impl.commands.demo.DemoBundles.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.demo.DemoBundles;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The fw group, typed in the console given by the subclass (U or M). */
public abstract class FrameworkCommandsChecks {
    private final String console;
    /**
     * An install option that makes fw.install start what it installs; managesBundles expects
     * demo.user to be started right after installing with it.
     */
    private final String batchStart;

    protected FrameworkCommandsChecks(String console, String batchStart) {
        this.console = console;
        this.batchStart = batchStart;
    }

    @Test
    public void managesBundles() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            // b[0] and b[1] get IDs 1 and 2, and only demo.user has an activator to report a
            // start.
            assertHas(c.run("fw.install " + batchStart + " " + b[0] + " " + b[1]), "api.jar was installed. Bundle ID is 1",
                "Bundle with ID #2 demo.user (0.0.0) was started.");
            assertHas(c.run("fw.i -l " + b[2]), "Bundle ID is 3");
            // demo.lazy has a lazy activation policy, so after the -l install it waits in STARTING
            // rather than ACTIVE.
            assertEquals(Bundle.STARTING, state(c, 3));
            assertHas(c.run("fw.stop -t 2"), "Bundle with ID #2 demo.user (0.0.0) was stopped.");
            assertEquals(Bundle.RESOLVED, state(c, 2));
            assertHas(c.run("fw.start demo.user"), "was started.");
            assertHas(c.run("fw.rs 2"), "was stopped.", "was started.");
            assertHas(c.run("fw.up 2"), "Bundle #2 demo.user (0.0.0) updated.");
            // DemoActivator appends one line per start: the install start, fw.start, the restart
            // from fw.rs and the restart caused by updating an active bundle give 4.
            assertEquals(4, DemoBundles.starts(c, 2));
            // With -l the listing shows locations, and the lazy bundle is still STARTING.
            assertHas(c.run("fw.ls -l"), "STARTING        " + b[2]);
            assertHas(c.run("fw.ls"), "Bundle Symbolic Name and Version", "ACTIVE          demo.api (1.0.0)");
            assertHas(c.run("fw.b 2"), "Bundle Symbolic Name   demo.user", "java.lang.Runnable", "demo              demo.user");
            assertHas(c.run("fw.mf 1"), "Export-Package         demo.api");
            assertHas(c.run("fw.un 3"), "Bundle with ID #3 demo.lazy (0.0.0) was uninstalled.");
            // After uninstall, getBundle returns null, which state maps to UNINSTALLED.
            assertEquals(Bundle.UNINSTALLED, state(c, 3));
        }
    }

    @Test
    public void installsFromFileAndUpdatesKeepingOrDeletingData() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String user = new File(c.dir, "user.jar").getPath();
            DemoBundles.write(c);
            c.run("fw.install -f " + c.dir + "/api.jar");
            assertHas(c.run("fw.install -d -s " + user), user + " was installed. Bundle ID is 2", "was started.");
            // With these install options the stored location is the reference: form of the file
            // URI, not the plain path typed.
            assertEquals("reference:" + new File(user).toURI(), c.context().getBundle(2).getLocation());
            File starts = new File(c.dir, "data/starts");
            // One start so far, so the data file holds a single line.
            assertEquals("started\n", Files.readString(starts.toPath()));
            assertHas(c.run("fw.up -k 2"), "its data files were kept.");
            // -k keeps the data folder across the update, so the restart appends a second line.
            assertEquals("started\nstarted\n", Files.readString(starts.toPath()));
            assertHas(c.run("fw.up 2 -l:" + c.dir + "/lazy.jar"), "updated from " + c.dir + "/lazy.jar, its data files were deleted.");
            // Without -k the data folder is deleted, so the restart after the update writes a
            // fresh one-line file.
            assertEquals("started\n", Files.readString(starts.toPath()));
            // The update from lazy.jar replaces the content but keeps ID 2, so bundle 2 now has
            // lazy.jar's symbolic name.
            assertEquals("demo.lazy", c.context().getBundle(2).getSymbolicName());
        }
    }

    @Test
    public void installsFromPlainPaths() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            DemoBundles.write(c);
            // Plain names such as "user.jar" are resolved against this base, so the second path
            // points into c.dir.
            System.setProperty("mbs.bundles.base", c.dir + "/");
            assertHas(c.run("fw.install " + c.dir + "/api.jar user.jar"), c.dir + "/api.jar was installed. Bundle ID is 1",
                c.dir + "/user.jar was installed. Bundle ID is 2");
            assertEquals(new File(c.dir, "user.jar").toURI().toString(), c.context().getBundle(2).getLocation());
        }
    }

    @Test
    public void resolvesAndReportsWiring() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("fw.i " + b[0] + " " + b[1] + " " + b[2]);
            c.run("fw.disable demo.user");
            // The range 1-3 covers all three bundles, but only the disabled demo.user fails; the
            // states below show the other two resolved.
            assertHas(c.run("fw.resolve 1-3"), "Failed to resolve bundles [demo.user [2]]");
            assertEquals(Bundle.RESOLVED, state(c, 1));
            assertEquals(Bundle.INSTALLED, state(c, 2));
            assertEquals(Bundle.RESOLVED, state(c, 3));
            c.run("fw.enable 2");
            // After fw.enable, the short alias r resolves the remaining bundle and reports it.
            assertHas(c.run("fw.r 1-2"), "All bundles resolved successfully: [demo.user [2]]");
            assertEquals(Bundle.RESOLVED, state(c, 2));
            assertHas(c.run("fw.pkginfo demo.api"), "Package demo.api 1.0.0", "Exported by: demo.api [1]", "Imported by: demo.user [2]");
            assertHas(c.run("fw.rq demo.api"), "Required bundles:", "demo.api");
            assertHas(c.run("fw.ei 2"), "Fragment bundles:");
            assertHas(c.run("fw.capinfo -ns osgi.identity demo.user"), "Capability Name: demo.user", "Provider: demo.user [2]");
            assertHas(c.run("fw.rp no.such"), "No matching bundles found.");
            assertHas(c.run("fw.rp 1"), "A \"refreshPackages\" command is sent");
        }
    }

    @Test
    public void setsStartLevels() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // Only demo.lazy is installed, so it gets ID 1.
            c.run("fw.i " + DemoBundles.write(c)[2]);
            assertHas(c.run("fw.sl 1 3"), "Start Level of bundle 1 was set to 3");
            // Bundle 1 now needs start level 3, above the framework's, so starting leaves it
            // INSTALLED.
            assertHas(c.run("fw.start 1"), "could not be started. Its start level may be higher than the one of the framework!");
            assertEquals(Bundle.INSTALLED, state(c, 1));
            assertHas(c.run("fw.sl -ibsl 2"), "Initial bundle start level was set to 2");
            assertHas(c.run("fw.sl -ibsl"), "Initial bundle start level is 2");
            assertHas(c.run("fw.sl -fwsl 3"), "Start level of framework was set to 3");
            // Raising the framework level starts the bundle asynchronously, so its state is polled
            // up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && state(c, 1) != Bundle.ACTIVE; i++) {
                Thread.sleep(50);
            }
            assertEquals(Bundle.ACTIVE, state(c, 1));
            assertHas(c.run("fw.sl -fwsl"), "Start level of framework is 3");
        }
    }

    @Test
    public void restartsInTheGivenOrder() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("fw.i -s " + b[0] + " " + b[1]);
            String out = c.run("fw.restart -o 2 1");
            assertHas(out, "#2 demo.user (0.0.0) was started.", "#1 demo.api (1.0.0) was stopped.");
            // The order given with -o shows in the output: the start message for #2 comes before
            // the stop message for #1.
            assertTrue(out, out.indexOf("#2 demo.user (0.0.0) was started.") < out.indexOf("#1 demo.api (1.0.0) was stopped."));
        }
    }

    @Test
    public void listsServices() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("fw.i -s " + b[0] + " " + b[1]);
            assertHas(c.run("fw.serv -p demo.user"), "Services registered by bundle with ID 2", "java.lang.Runnable",
                "demo              demo.user");
            assertHas(c.run("fw.serv -class java.lang.Runnable"), "registered by bundle #2");
            assertHas(c.run("fw.serv -a -b"), "Services registered by bundle with ID 0", "Using bundles IDs 0");
            // The system bundle itself uses the PackageAdmin service, so it shows in bundle 0's
            // list of used services.
            assertHas(c.run("fw.serv -u 0"), "Services used by bundle with ID 0", "PackageAdmin");
            assertHas(c.run("fw.serv -u 1"), "There are no services used by bundle with ID 1");
            String users = c.run("fw.serv -class org.osgi.service.packageadmin.PackageAdmin -b");
            // Querying the same users twice must give identical output, so a listing does not
            // change the set of using bundles.
            assertEquals(users, c.run("fw.serv -class org.osgi.service.packageadmin.PackageAdmin -b"));
            // Several service IDs may be given; a missing one is reported without stopping the
            // others.
            assertHas(c.run("fw.serv -id 1 99999"), "registered by bundle #0", "There is no registered service with ID 99999");
        }
    }

    @Test
    public void keepsFrameworkInternals() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            assertHas(c.run("fw.debug 3 5"), "Framework debug levels on: [3, 5]");
            assertHas(c.run("fw.d"), "Framework debug levels on: [3, 5]");
            // Level 0 turns all debug levels off.
            assertHas(c.run("fw.debug 0"), "No debug");
            String out = c.run("fw.debug 18");
            assertHas(out, "Debug for Framework Pluggable");
            assertFalse(out.contains("off"));
            // The expected list skips 5, which is the level named twice in the command.
            assertHas(c.run("fw.debug -a 5 5"), "Framework debug levels on: [1, 2, 3, 4, 6, 7,");
            File storage = new File(c.dir, "storage");
            // A storage folder for a bundle that is not installed, which fw.csg must remove while
            // keeping bundle0.
            new File(storage, "bundle42/data").mkdirs();
            assertHas(c.run("fw.csg"), "Removed unused storage folder", "1 unused storage folder(s) removed.");
            assertFalse(new File(storage, "bundle42").exists());
            assertTrue(new File(storage, "bundle0").exists());
            c.run("fw.fd");
            File[] dumps = new File(storage, "bundle0/dumps").listFiles();
            assertEquals(1, dumps.length);
            // 32 is the value of Bundle.ACTIVE, so the dump records the system bundle as active.
            assertHas(Files.readString(dumps[0].toPath()), "Bundle 0 org.apache.felix.framework state 32");
            assertHas(c.run("fw.um lazy"), "The update/uninstall mode is set to lazy.");
            assertHas(c.run("fw.um"), "The update/uninstall mode is lazy.");
        }
    }

    @Test
    public void selectsBundlesByIdRangeFilterAndPattern() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("fw.i " + b[0] + " " + b[1] + " " + b[2]);
            String out = c.run("fw.ls 2-3");
            assertTrue(out.contains("demo.user") && out.contains("demo.lazy") && !out.contains("demo.api"));
            // An LDAP filter on a manifest header and a location pattern together select the
            // union: the lazy bundle by its policy and demo.api by its jar.
            out = c.run("fw.ls (Bundle-ActivationPolicy=lazy) api.jar");
            assertTrue(out.contains("demo.lazy") && out.contains("demo.api") && !out.contains("demo.user"));
            String none = "No matching bundles found. Cannot perform the requested operation!";
            assertHas(c.run("fw.ls no.such"), none);
            assertHas(c.run("fw.start -t no.such"), none);
            // A start with no matching bundle starts nothing, so bundle 3 stays INSTALLED.
            assertEquals(Bundle.INSTALLED, state(c, 3));
            assertHas(c.run("fw.start -t"), "No bundle ID, ID range, LDAP Filter, Bundle Location");
            assertHas(c.run("fw.start 1 -m"), "Incorrect option -m!");
            assertHas(c.run("fw.stop 1 -m"), "Incorrect option -m!");
            // "demo" matches several bundles, and updating from one location is refused when more
            // than one bundle is selected.
            assertHas(c.run("fw.up demo -l:" + b[0]), "-l option cannot be used on more than one bundle");
            assertHas(c.run("fw.up 0 -l:" + b[0]), "Command not applicable for the System Bundle.");
            assertHas(c.run("fw.install -f " + c.dir + "/none.jar"), "Cannot install " + c.dir + "/none.jar");
        }
    }
}
