/*
 * Runs the shared system checks against console M and adds tests for the startup script, for
 * setoutput and for help on a group that gives no descriptions. The startup tests pass properties
 * to TestConsole, which sets them as system properties, and watch the script's effect through the
 * sys.t property.
 */
package com.zalnoren.mbs.impl.services.core.commands.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.parser.SystemChecks;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The system group of console M, with its startup script and setoutput. */
public class SystemGroupTest extends SystemChecks {

    protected String activator() {
        return TestConsole.M;
    }

    /**
     * Polls up to 50 times every 100 ms, about 5 seconds, for a property set on another thread,
     * then clears and returns it, or null if it never appeared.
     */
    private static String awaitProperty(String name) throws InterruptedException {
        for (int i = 0; i < 50 && System.getProperty(name) == null; i++) {
            Thread.sleep(100);
        }
        return System.clearProperty(name);
    }

    /** mbs.parser.startup runs at start, on a pool thread with .newthread, and with .onfwstart only on a clean start. */
    @Test
    public void startupScript() throws Exception {
        File script = File.createTempFile("start", ".txt");
        // Text after '#' is a comment, so the script sets sys.t to exactly "started".
        Files.write(script.toPath(), "set sys.t=started # by the script\n".getBytes());
        String startup = "mbs.parser.startup=" + script;
        try (TestConsole m = new TestConsole(activator(), startup)) {
            // Without newthread the script has already run when the constructor returns, so the
            // property is read at once.
            assertEquals("started", System.clearProperty("sys.t"));
        }
        try (TestConsole m = new TestConsole(activator(), startup, "mbs.parser.startup.newthread=true")) {
            assertEquals("started", awaitProperty("sys.t"));
        }
        // TestConsole leaves system properties set, so this is cleared to keep the next console
        // from running the script on a new thread.
        System.clearProperty("mbs.parser.startup.newthread");
        open(startup, "mbs.parser.startup.onfwstart=true");
        assertEquals("started", awaitProperty("sys.t"));
        c.framework.stop();
        c.framework.waitForStop(10000);
        // Reuses the storage of the framework stopped above, so this is not a clean start; the
        // startup and onfwstart properties are still set, yet the script must not run.
        try (TestConsole m = new TestConsole(activator(), "org.osgi.framework.storage=" + new File(c.dir, "storage"))) {
            // Leaves a startup run time to set sys.t before checking it is absent.
            Thread.sleep(1000);
            assertNull(System.getProperty("sys.t"));
        }
        script.delete();
    }

    /** -stdout and -stderr redirect System.out and System.err, which the resets restore. */
    @Test
    public void setoutput() throws Exception {
        open();
        PrintStream out = System.out;
        PrintStream err = System.err;
        File file = new File(c.dir, "out.txt");
        type("setoutput -stdout " + file);
        // While redirected, set prints to the file, so the console output is empty.
        assertEquals("", type("set os.name"));
        System.out.println("from System.out");
        assertHas(new String(Files.readAllBytes(file.toPath())), "  os.name = ", "from System.out");
        type("setoutput -resetout");
        // Identity comparison: the reset must restore the original stream object.
        assertTrue(System.out == out);
        assertHas(type("set os.name"), "  os.name = ");
        type("setoutput -stderr " + new File(c.dir, "err.txt"));
        type("setoutput -reseterr");
        assertTrue(System.err == err);
        for (String option : new String[] {"-stdout", "-stderr", "-encoding"}) {
            // Each option given without its value must not print an exception.
            assertFalse(type("setoutput " + option).contains("Exception"));
        }
    }

    /** help -d on a group without command descriptions names the group. */
    @Test
    public void helpOfAGroupWithoutDescriptions() throws Exception {
        open();
        c.context().registerService(PluggableCommands.class, new PluggableCommands() {
            public String getGroupName() {
                return "none";
            }

            public String getGroupHelpMessage() {
                return null;
            }

            public CommandInfo[] getCommandsInfo() {
                return new CommandInfo[0];
            }

            public void executeCommand(String command, String[] params, PrintStream out) {
            }
        }, null);
        // The group returns a null help message and no command infos; help -d must still name it.
        assertHas(type("help -d none"), "There are no command descriptions for the group with name none");
    }
}
