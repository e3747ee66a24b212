/*
 * Tests the resman command group in console U against the ResourceManager service. Policy keys
 * take the form "mbs.resman.<symbolic name>.<key>" for a bundle and
 * "mbs.resman.group.<group>.<key>" for a resource group, and the tests read the policy dictionary
 * directly to see what the commands wrote. ContextProbe is packed into a test bundle so that a
 * command it registers can report which resource context the console runs it in. Each test opens
 * its own console, so policy changes do not carry between tests.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Dictionary;

import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** resman: resource contexts, their usage and threads, and the policy set per bundle or group. */
public class ResmanCommandsTest {

    /** A group "probe" in a bundle: its command prints the resource context of its thread. */
    public static class ContextProbe implements BundleActivator, PluggableCommands {
        /**
         * Stored by start and used by executeCommand to look up the resource manager.
         */
        private BundleContext bc;

        public void start(BundleContext bc) {
            this.bc = bc;
            // Registering the group makes "probe.ctx" typeable in the console.
            bc.registerService(PluggableCommands.class, this, null);
        }

        public void stop(BundleContext bc) {
        }

        public String getGroupName() {
            return "probe";
        }

        public String getGroupHelpMessage() {
            return null;
        }

        public CommandInfo[] getCommandsInfo() {
            // One command, "ctx", with no parameters or help.
            return new CommandInfo[] {new CommandInfo(new String[] {"ctx"}, null, null)};
        }

        public void executeCommand(String command, String[] params, PrintStream out) throws Exception {
            // the bundle cannot import the resource manager's package, so it is called by reflection
            Object rm = bc.getService(bc.getServiceReference("com.zalnoren.mbs.framework.resman.ResourceManager"));
            // Prints "context " followed by the name the manager gives the calling thread's
            // context.
            out.println("context " + rm.getClass().getMethod("getContextName", Thread.class).invoke(rm, Thread.currentThread()));
        }
    }

    /**
     * Whole policy dictionary, read fresh from the service on every call.
     */
    private static Dictionary<?, ?> policy(TestConsole c) {
        return c.context().getService(c.context().getServiceReference(ResourceManager.class)).getPolicy();
    }

    /**
     * Policy key for the console context's bundle; the commands aimed at bundle 0 write under this
     * name.
     */
    private static String key(TestConsole c, String name) {
        return "mbs.resman." + c.context().getBundle().getSymbolicName() + "." + name;
    }

    /**
     * Fails on the first missing part and shows the whole output.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(part + " missing in:\n" + out, out.contains(part));
        }
    }

    @Test
    public void listsContextsAndSetsShowsAndRemovesAPolicy() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            assertHas(c.run("resman.ls"), "System Bundle");
            // -t sets maxThreads and -a sets action, and the command echoes each key with its new
            // value.
            assertHas(c.run("resman.up -t 5 -a stop 0"), key(c, "maxThreads") + " 5", key(c, "action") + " stop");
            // Stored as the string "5", not a number.
            assertEquals("5", policy(c).get(key(c, "maxThreads")));
            // -p lists keys without their prefix, with the value after spaces.
            assertTrue(c.run("resman.d -p -b 0").matches("(?s).*\nmaxThreads +5\n.*"));
            // -t removes only maxThreads; action stays set.
            assertHas(c.run("resman.rm -t 0"), "The following keys were removed: [" + key(c, "maxThreads") + "]");
            assertNull(policy(c).get(key(c, "maxThreads")));
            assertEquals("stop", policy(c).get(key(c, "action")));
            // An unknown bundle in details prints nothing, while rm reports it.
            assertEquals("system>$", c.run("resman.d -b nosuch"));
            assertHas(c.run("resman.rm -t nosuch"), "No matching bundle found: nosuch");
        }
    }

    @Test
    public void detailsPrintsTheChosenSections() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            // "Sys" matches part of "System Bundle"; without options only the usage section is
            // printed.
            String out = c.run("resman.d Sys");
            assertHas(out, "Resource Context 'System Bundle'", "--- Resource Usage ----", "num_threads", "disk_usage");
            assertFalse(out, out.contains("--- Resource Policy ---") || out.contains("--- Thread Info ---"));
            out = c.run("resman.d -p -b 0");
            assertHas(out, "--- Resource Policy ---");
            assertFalse(out, out.contains("--- Resource Usage ----") || out.contains("--- Thread Info ---"));
            out = c.run("resman.d -t -b 0");
            // The test thread, which runs the command, is listed in the system context.
            assertHas(out, "--- Thread Info ---", ", " + Thread.currentThread().getName() + "\n");
            assertFalse(out, out.contains("--- Resource Usage ----") || out.contains("--- Resource Policy ---"));
            // -v gives all three; a context named by -b and by name is printed once
            out = c.run("resman.d -v -b 0 Sys");
            assertHas(out, "--- Resource Policy ---", "--- Resource Usage ----", "--- Thread Info ---");
            assertEquals(out, out.indexOf("Resource Context"), out.lastIndexOf("Resource Context"));
            // a name that matches no context lists nothing; only neither -b nor a name asks for one
            assertEquals("system>$", c.run("resman.d nomatch"));
            assertHas(c.run("resman.d"), "Please specify either -b option or name argument.");
        }
    }

    @Test
    public void bundlesOfAGroupShareItsContextAndItsPolicy() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            // Installs and starts a bundle in group g1 that carries ContextProbe, so it registers
            // the probe group; its imports let it load the activator's types.
            c.context().installBundle(c.bundle("probe.jar", new String[] {"Bundle-SymbolicName: test.probe",
                "Resource-Group: g1", "Bundle-Activator: " + ContextProbe.class.getName(),
                "Import-Package: org.osgi.framework, com.zalnoren.util.pcommands"}, ContextProbe.class)
                .toURI().toString()).start();
            // A second g1 member with no classes, left unstarted.
            c.context().installBundle(c.bundle("other.jar", new String[] {"Bundle-SymbolicName: test.other",
                "Resource-Group: g1"}).toURI().toString());
            String out = c.run("resman.ls");
            // Both bundles share one context named "g1", and no per-bundle context listing a .jar
            // location appears.
            assertEquals(out, out.indexOf("g1"), out.lastIndexOf("g1"));
            assertFalse(out, out.contains(".jar"));
            // Naming a member bundle writes the group's key, not the bundle's.
            assertHas(c.run("resman.up -t 3 test.other"), "mbs.resman.group.g1.maxThreads 3");
            assertTrue(c.run("resman.d -p g1").matches("(?s).*\nmaxThreads +3\n.*"));
            // the parser runs a group's command in the context of the group's bundle
            assertHas(c.run("probe.ctx"), "context g1");
        }
    }

    @Test
    public void updateAndRmRefuseWhatTheyCannotDo() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            // The invalid action rejects the whole update, so -t 4 is not stored either.
            assertHas(c.run("resman.up -t 4 -a kill 0"), "Specified invalid action 'kill'. Use one of those:");
            assertNull(policy(c).get(key(c, "maxThreads")));
            // the help names "uninstall" among the actions
            c.run("resman.up -a uninstall 0");
            assertEquals("uninstall", policy(c).get(key(c, "action")));
            assertHas(c.run("resman.rm 0"), "Please provide some options to specify which keys to remove");
            // -w removes nothing here, so the policy is unchanged.
            assertHas(c.run("resman.rm -w 0"), "Policy not changed.");
            // -e removes the action key, which leaves the policy empty.
            assertHas(c.run("resman.rm -e 0"), key(c, "action"));
            assertTrue(policy(c).isEmpty());
        }
    }
}
