/*
 * Runs every inherited fw check in console U, passing "-S" as the option that starts bundles on
 * install. It also checks restart with -O.
 */
package com.zalnoren.util.impl.commands;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.demo.DemoBundles;

import org.junit.Test;

/** The fw group of console U. */
public class FrameworkCommandsTest extends FrameworkCommandsChecks {
    public FrameworkCommandsTest() {
        super(TestConsole.U, "-S");
    }

    @Test
    public void restartTakesCapitalO() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            String[] b = DemoBundles.write(c);
            c.run("fw.i -s " + b[0] + " " + b[1]);
            // With -O 1 2, the start message for #1 must precede the stop message for #2, as the
            // ordering assertion below checks.
            String out = c.run("fw.restart -O 1 2");
            assertHas(out, "#1 demo.api (1.0.0) was started.", "#2 demo.user (0.0.0) was stopped.");
            assertTrue(out, out.indexOf("#1 demo.api (1.0.0) was started.") < out.indexOf("#2 demo.user (0.0.0) was stopped."));
        }
    }
}
