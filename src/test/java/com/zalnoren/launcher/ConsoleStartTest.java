/*
 * Starts each console from its activator in a fresh TestConsole, runs the groups command, and
 * checks that every expected group name begins some output line.
 */
package com.zalnoren.launcher;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/** Each console starts from its activator and lists the groups that activator registers. */
public class ConsoleStartTest {

    private static void assertGroups(String activator, String... groups) throws Exception {
        try (TestConsole console = new TestConsole(activator)) {
            String out = console.run("groups");
            for (String group : groups) {
                // The multiline pattern needs the name at a line start, then one or more spaces,
                // then a non-space, so "fw" matches "fw   Framework..." but not a line starting
                // "fwx".
                assertTrue(group + " missing in:\n" + out, Pattern.compile("(?m)^" + group + " +\\S").matcher(out).find());
            }
        }
    }

    @Test
    public void consoleUListsItsGroups() throws Exception {
        assertGroups(TestConsole.U, "system", "info", "fw", "tm", "resman", "backup", "db", "cpa", "pa", "fm", "rm", "um",
            "benchmarks", "bundles", "services");
    }

    @Test
    public void consoleMListsItsGroups() throws Exception {
        assertGroups(TestConsole.M, "keyman", "system", "info", "fw", "tm", "backup", "db", "cpa", "pa", "fm", "rm", "um",
            "benchmarks", "bundles", "platform", "services");
    }
}
