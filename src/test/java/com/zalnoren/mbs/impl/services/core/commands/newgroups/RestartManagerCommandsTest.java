package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;

/** rm: restarts asked for are recorded as the current and the last restart. */
public class RestartManagerCommandsTest {

    @Test
    public void restartsShownInDetails() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertEquals("--- Supported restart types ---\n  Framework Restart (supports factory reset)\n"
                + "  OS Restart (with factory reset)\n--- Current Restart Info ---\n  N/A\n--- Last Restart Info ---\n  N/A\n"
                + "system>$", c.run("rm.details"));
            c.run("rm.restart \"user asked\"");
            c.run("rm.restart -o -or \"flash the OS\"");
            String out = c.run("rm.d");
            assertTrue(out, out.matches("(?s).*Current Restart Info ---\n +Type: OS Restart\n +Factory Reset: true\n"
                + " +Time: \\d+\n +Reason: flash the OS\n +Error: null\n--- Last Restart Info ---\n +Type: Framework Restart\n"
                + " +Factory Reset: false\n +Time: \\d+\n +Reason: user asked\n +Error: null\n.*"));
        }
    }
}
