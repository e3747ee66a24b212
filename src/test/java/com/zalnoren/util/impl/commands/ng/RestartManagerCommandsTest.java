/*
 * Tests the rm command group in both consoles. Each rm.restart replaces the current restart info
 * and moves the previous one to last, and the tests read both from rm.details (also typed as
 * rm.d).
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;

/** rm: restarts asked for are recorded as the current and the last restart. */
public class RestartManagerCommandsTest {

    @Test
    public void restartsShownInDetailsInU() throws Exception {
        restartsShownInDetails(TestConsole.U);
    }

    @Test
    public void restartsShownInDetailsInM() throws Exception {
        restartsShownInDetails(TestConsole.M);
    }

    private static void restartsShownInDetails(String console) throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // Before any restart both info sections show N/A, after the two supported types.
            assertEquals("--- Supported restart types ---\n  Framework Restart (supports factory reset)\n"
                + "  OS Restart (with factory reset)\n--- Current Restart Info ---\n  N/A\n--- Last Restart Info ---\n  N/A\n"
                + "system>$", c.run("rm.details"));
            // With no options the restart is a framework restart without factory reset, carrying
            // the reason.
            c.run("rm.restart \"user asked\"");
            // -o picks an OS restart and -or asks its factory reset; it becomes current and "user
            // asked" moves to last.
            c.run("rm.restart -o -or \"flash the OS\"");
            String out = c.run("rm.d");
            assertTrue(out, out.matches("(?s).*Current Restart Info ---\n +Type: OS Restart\n +Factory Reset: true\n"
                + " +Time: \\d+\n +Reason: flash the OS\n +Error: null\n--- Last Restart Info ---\n +Type: Framework Restart\n"
                + " +Factory Reset: false\n +Time: \\d+\n +Reason: user asked\n +Error: null\n.*"));
            // -a both records the combined kind.
            c.run("rm.restart -a both");
            out = c.run("rm.d");
            assertTrue(out, out.matches("(?s).*Current Restart Info ---\n +Type: OS and Framework Restart\n.*"));
        }
    }

    /** A factory reset flag counts only for the restart kind chosen. */
    @Test
    public void resetOnlyForChosenKind() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            // -or without -o leaves this framework restart with reset false; next, -fr with -o
            // leaves the OS restart with reset false.
            c.run("rm.restart -or a");
            c.run("rm.restart -o -fr b");
            String out = c.run("rm.d");
            assertTrue(out, out.matches("(?s).*Current Restart Info ---\n +Type: OS Restart\n +Factory Reset: false\n.*"
                + "Last Restart Info ---\n +Type: Framework Restart\n +Factory Reset: false\n.*"));
        }
    }
}
