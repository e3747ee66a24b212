/*
 * Tests the fm command group in both consoles. fm.fault and fm.restart each add an "action N:
 * reason" line to faults.log in the console bundle's data area, and the restarts are also passed
 * to the restart manager, whose rm.details output is checked.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.nio.file.Files;

import org.junit.Test;

/** fm: faults are logged; restart actions reach the restart manager. */
public class FaultManagerCommandsTest {

    @Test
    public void faultLoggedAndRestartsPassedOnInU() throws Exception {
        faultLoggedAndRestartsPassedOn(TestConsole.U);
    }

    @Test
    public void faultLoggedAndRestartsPassedOnInM() throws Exception {
        faultLoggedAndRestartsPassedOn(TestConsole.M);
    }

    private static void faultLoggedAndRestartsPassedOn(String console) throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // A fault prints nothing but the prompt.
            assertEquals("system>$", c.run("fm.fault -c 0 \"disk is full\""));
            // -c -o is logged as action 4 and reaches the restart manager as an OS restart with
            // factory reset; the plain restart below is action 1, a framework restart.
            c.run("fm.restart -c -o watchdog");
            c.run("fm.restart hang");
            String log = new String(Files.readAllBytes(c.context().getDataFile("faults.log").toPath()));
            assertTrue(log, log.contains(" action 0: disk is full") && log.contains(" action 4: watchdog")
                && log.contains(" action 1: hang"));
            String out = c.run("rm.details");
            // The later restart, "hang", is current and "watchdog" moves to last.
            assertTrue(out, out.matches("(?s).*Current Restart Info ---\n +Type: Framework Restart\n +Factory Reset: false\n"
                + " +Time: \\d+\n +Reason: hang\n.*Last Restart Info ---\n +Type: OS Restart\n +Factory Reset: true\n"
                + " +Time: \\d+\n +Reason: watchdog\n.*"));
        }
    }
}
