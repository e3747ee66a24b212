/*
 * Installs a bundle that carries EchoActivator and starts it. It checks that the echo group shows
 * in groups and that its say and help commands run, and that the group is gone from groups once
 * the bundle stops. extend runs these steps, and the two tests run it in consoles U and M.
 */
package com.zalnoren.util.pcommands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.testbundle.EchoActivator;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** A bundle of a user's making adds a group that shows in groups, runs, and goes away. */
public class ExtendConsoleTest {

    private static void extend(String activator) throws Exception {
        try (TestConsole c = new TestConsole(activator)) {
            // The jar holds the EchoActivator class, imports the console's packages, and declares
            // a PluggableCommands service described as "Echo group".
            Bundle b = c.context().installBundle(c.bundle("echo.jar", new String[] {
                "Bundle-SymbolicName: echo", "Bundle-Activator: " + EchoActivator.class.getName(),
                "Import-Package: org.osgi.framework, com.zalnoren.util.pcommands",
                "Provided-Services: x;class=com.zalnoren.util.pcommands.PluggableCommands;description=\"Echo group\""},
                EchoActivator.class).toURI().toString());
            b.start();
            String groups = c.run("groups");
            assertTrue(groups, groups.contains("Echo group"));
            assertTrue(c.run("echo.say a b").contains("say:a+b"));
            assertTrue(c.run("echo.help").contains("Prints the words"));
            // Only stopping the bundle, without uninstalling it, must remove the group.
            b.stop();
            assertFalse(c.run("groups").contains("echo"));
        }
    }

    @Test
    public void aUsersGroupComesAndGoesInU() throws Exception {
        extend(TestConsole.U);
    }

    @Test
    public void aUsersGroupComesAndGoesInM() throws Exception {
        extend(TestConsole.M);
    }
}
