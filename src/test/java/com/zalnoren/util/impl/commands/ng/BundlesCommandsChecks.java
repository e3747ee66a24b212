/*
 * Abstract JUnit checks that drive the console's bundles command group, with the subclass naming
 * the console (U or M) through the constructor. Each test opens a fresh TestConsole, writes the
 * demo jars with DemoBundles.write and types commands with run. It then checks both the printed
 * text and the framework state read through c.context(). Ids are counted from 1 in install order,
 * since 0 is the system bundle, so the order of the installs fixes which id each check refers to.
 */
package com.zalnoren.util.impl.commands.ng;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static com.zalnoren.util.impl.commands.demo.DemoBundles.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.demo.DemoBundles;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The bundles group, typed in the console given by the subclass (U or M). */
public abstract class BundlesCommandsChecks {
    /**
     * Console name handed to every TestConsole, so the same tests run unchanged against each
     * console a subclass picks.
     */
    private final String console;

    protected BundlesCommandsChecks(String console) {
        this.console = console;
    }

    @Test
    public void managesBundles() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            // The two checks below pin what -f and -S do: user.jar, installed second as id 2, gets
            // a "reference:" location and ends up ACTIVE.
            c.run("bundles.install -f -S " + c.dir + "/api.jar " + c.dir + "/user.jar");
            assertEquals("reference:" + new File(c.dir, "user.jar").toURI(), c.context().getBundle(2).getLocation());
            assertEquals(Bundle.ACTIVE, state(c, 2));
            // The lazy jar becomes id 3, and with -s -l it stays STARTING rather than ACTIVE,
            // which is why the start below finds nothing to do.
            c.run("bundles.i -s -l " + b[2]);
            assertEquals(Bundle.STARTING, state(c, 3));
            assertHas(c.run("bundles.start 3"), "Bundle demo.lazy [3] is already in required state.");
            c.run("bundles.stop demo.user");
            assertEquals(Bundle.RESOLVED, state(c, 2));
            c.run("bundles.s 2");
            c.run("bundles.rs 2");
            // Start count traced: the -S install gives 1, stop adds none, s gives 2 and rs gives
            // 3.
            assertEquals(3, DemoBundles.starts(c, 2));
            assertHas(c.run("bundles.up -k 2"), "its data files were kept.");
            c.run("bundles.up 2");
            // Each update of the active bundle starts it once more, so 3 + 1 + 1 = 5, and the
            // count carries over both updates, unlike the -l update below.
            assertEquals(5, DemoBundles.starts(c, 2));
            // In -l output the id is right-aligned in four columns and the state padded before the
            // location.
            assertHas(c.run("bundles.ls -l"), "   3 STARTING         " + b[2]);
            assertHas(c.run("bundles.d -m -s 2"), "Information about bundle demo.user [2]", "Bundle-Activator", "demo demo.user");
            // Stopping with -k a bundle that is only STARTING is a real change, so the "already in
            // required state" text must be absent.
            assertFalse(c.run("bundles.stop -k 3").contains("already in required state"));
            assertEquals(Bundle.RESOLVED, state(c, 3));
            String out = c.run("bundles.restart -o false 0 2");
            // Equal first and last index means the system bundle message is printed at most once,
            // although 0 is listed with 2.
            assertEquals(out, out.indexOf("The system bundle cannot be restarted!"), out.lastIndexOf("The system bundle cannot be restarted!"));
            c.run("bundles.un 3");
            assertEquals(Bundle.UNINSTALLED, state(c, 3));
            // Updating id 2 from lazy.jar replaces its content and deletes its data files, so the
            // symbolic name changes and the start count begins again at 1.
            assertHas(c.run("bundles.up -l " + c.dir + "/lazy.jar 2"), "its data files were deleted.");
            assertEquals("demo.lazy", c.context().getBundle(2).getSymbolicName());
            assertEquals(1, DemoBundles.starts(c, 2));
        }
    }

    @Test
    public void resolvesAndReportsWiring() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("bundles.i " + c.dir + "/api.jar " + b[1]);
            assertEquals(new File(c.dir, "api.jar").toURI().toString(), c.context().getBundle(1).getLocation());
            assertHas(c.run("bundles.resolve 2"), "request to resolve the following bundles: [demo.user [2]]");
            assertEquals(Bundle.RESOLVED, state(c, 1));
            assertEquals(Bundle.RESOLVED, state(c, 2));
            assertHas(c.run("bundles.d -r -f 1"), "--- Required Bundles ---", "[demo.api [1]]", "--- Extension Information");
        }
    }

    @Test
    public void refusesStartAboveFrameworkStartLevel() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            c.run("bundles.i " + DemoBundles.write(c)[2]);
            c.run("fw.sl 1 3");
            assertHas(c.run("bundles.start 1"),
                "Bundle demo.lazy [1] cannot be started, it has start level 3, higher than the framework start level - 1");
            assertEquals(Bundle.INSTALLED, state(c, 1));
        }
    }

    @Test
    public void selectsBundlesAndReportsErrors() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String[] b = DemoBundles.write(c);
            c.run("bundles.i " + b[0] + " " + b[1] + " " + b[2]);
            String out = c.run("bundles.ls 2-3");
            assertTrue(out.contains("demo.user") && out.contains("demo.lazy") && !out.contains("demo.api"));
            out = c.run("bundles.ls (Bundle-SymbolicName=demo.api) lazy.jar");
            assertTrue(out.contains("demo.api") && out.contains("demo.lazy") && !out.contains("demo.user"));
            assertFalse(c.run("bundles.start no.such").contains("Operation"));
            assertHas(c.run("bundles.stop 1"), "is already in required state.");
            assertHas(c.run("bundles.up -l " + b[0] + " 1-3"), "Option -l cannot be used with more than one matching bundle.");
            assertHas(c.run("bundles.i " + b[0] + ".none"), "Install failed for location " + b[0] + ".none");
            for (long id = 1; id <= 3; id++) {
                assertEquals(Bundle.INSTALLED, state(c, id));
            }
        }
    }
}
