/*
 * Walks the command groups of consoles U and M with help, groups, cd, NAME/, group.cmd, group.help
 * and cmd ?, asserting on snippets of the printed text. dispatchRulesAndUsageErrors checks that a
 * bad option, a missing argument or an argument that does not convert prints a usage error. It
 * also checks that services.ls finds services by id, by class name and by LDAP filter.
 */
package com.zalnoren.util.pcommands;

import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;

/** help, groups, cd, NAME/, group.cmd, group.help and cmd ? find the way through the groups. */
public class NavigationTest {

    /**
     * Passes only if every given text is a substring of out; a failure message quotes the missing
     * text and the whole output.
     */
    private static void assertHas(String out, String... texts) {
        for (String t : texts) {
            assertTrue("'" + t + "' missing in:\n" + out, out.contains(t));
        }
    }

    @Test
    public void findsTheWayInU() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            assertHas(c.run("help -d"), "Commands supported by system group", "Prints the command shortcuts");
            assertHas(c.run("groups"), "bundles             Holds commands for working with bundles.");
            // After cd, the prompt names the group that was entered.
            assertHas(c.run("cd bundles"), "bundles>$");
            assertHas(c.run("ls"), "0 ACTIVE", "org.apache.felix.framework");
            assertHas(c.run("cmdlist"), "install", "uninstall");
            // cd .. goes back to the system group.
            assertHas(c.run("cd .."), "system>$");
            // A group name followed by / enters that group.
            assertHas(c.run("services/"), "services>$");
            // group.cmd ? prints that command's description and options without running it.
            assertHas(c.run("bundles.ls ?"), "List the installed bundle(s).", "-s", "Sort the output using the display name.");
            assertHas(c.run("bundles.details 0"), "Information about bundle org.apache.felix.framework [0]");
            assertHas(c.run("bundles.help"), "Commands supported by bundles group", "details");
        }
    }

    @Test
    public void findsTheWayInM() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertHas(c.run("help"), "Commands supported by system group", "setoutput");
            // help -s lists each command of a group with its alias, for example i for install.
            assertHas(c.run("help -s bundles"), "Alias", "install        i");
            assertHas(c.run("cd bundles"), "bundles>$");
            assertHas(c.run("ls"), "0 ACTIVE");
            assertHas(c.run("info/"), "info>$");
            // d is an alias of details, so bundles.d runs it.
            assertHas(c.run("bundles.d 0"), "Information about bundle org.apache.felix.framework [0]");
            assertHas(c.run("services.details ?"), "Print the bundle providing the service.", "Aliases        d");
        }
    }

    /** Usage errors are printed and the command is not run; options and arguments are converted. */
    @Test
    public void dispatchRulesAndUsageErrors() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertHas(c.run("bundles.ls -x"), "Unsupported option: -x");
            assertHas(c.run("bundles.install"), "Missing argument");
            assertHas(c.run("bundles.start -m zz 0"), "Illegal argument passed : zz");
            assertHas(c.run("bundles.nosuch"), "No such command: nosuch!");
            // Options are case-sensitive: -S is refused.
            assertHas(c.run("bundles.ls -S"), "Unsupported option: -S");
            // a service by id, by class and by LDAP filter
            assertHas(c.run("services.ls 2"), "[PackageAdmin]");
            assertHas(c.run("services.ls org.osgi.service.startlevel.StartLevel"), "[StartLevel]");
            assertHas(c.run("services.ls (objectClass=*ConditionalPermissionAdmin)"), "[ConditionalPermissionAdmin]");
            // a pattern that matches no bundle gives an empty selection, not all bundles
            assertTrue(!c.run("bundles.ls nosuchbundle").contains("ACTIVE"));
        }
    }
}
