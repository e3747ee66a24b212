/*
 * Exercises the cpa group of console M with two encoded permission rows, ALPHA and BETA, shared
 * from another test class, and compares printed text with the table that the static table helper
 * reads. One test walks through load, list, save, remove and reset; the other covers a bad line,
 * an unknown name and an empty table.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static com.zalnoren.util.impl.commands.ng.CpaCommandsTest.ALPHA;
import static com.zalnoren.util.impl.commands.ng.CpaCommandsTest.BETA;
import static com.zalnoren.util.impl.commands.ng.CpaCommandsTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** cpa: conditional permissions loaded from a file, listed, saved, removed and cleared (Felix's admin). */
public class CpaCommandsTest {

    private static String run(TestConsole c, String line) {
        return c.run(line).replace("system>$", "");
    }

    @Test
    public void loadListSaveRemoveReset() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            File in = new File(c.dir, "in.txt");
            // The file mixes a comment line, a blank line and a row with leading spaces; save
            // later writes back only the two rows.
            Files.writeString(in.toPath(), "# written by hand\n" + ALPHA + "\n\n  " + BETA + "\n");
            assertEquals("Success.\n", run(c, "cpa.load " + in));
            assertEquals("alpha: \n  " + ALPHA + "\nbeta: \n  " + BETA + "\n", run(c, "cpa.ls"));
            assertEquals("alpha: \n  " + ALPHA + "\n", run(c, "cpa.ls alpha"));
            File saved = new File(c.dir, "saved.txt");
            assertEquals("Success.\n", run(c, "cpa.save " + saved));
            // Save writes one encoded row per line, in table order.
            assertEquals(ALPHA + "\n" + BETA + "\n", Files.readString(saved.toPath()));
            // rm takes the whole name, not a part of it
            assertEquals("Not found: bet \n", run(c, "cpa.rm bet"));
            assertEquals("Success.\n", run(c, "cpa.rm beta"));
            assertEquals(1, table(c).size());
            assertEquals("alpha", table(c).get(0).getName());
            // Loading the saved file with -c leaves exactly two rows, although alpha was still in
            // the table.
            assertEquals("Success.\n", run(c, "cpa.load -c " + saved));
            assertEquals(2, table(c).size());
            assertEquals("Success.\n", run(c, "cpa.reset"));
            assertTrue(table(c).isEmpty());
            assertEquals("Conditional permission list is already empty.\n", run(c, "cpa.reset"));
        }
    }

    @Test
    public void badLineUnknownNameEmptyTable() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            File bad = new File(c.dir, "bad.txt");
            Files.writeString(bad.toPath(), ALPHA + "\nnot an encoded info\n");
            assertTrue(run(c, "cpa.load " + bad).contains("IllegalArgumentException"));
            // One bad line fails the whole load: ALPHA, read before it, is not kept either.
            assertTrue(table(c).isEmpty());
            File out = new File(c.dir, "out.txt");
            assertEquals("Nothing to export\n", run(c, "cpa.save " + out));
            // With an empty table save prints a message and writes no file.
            assertFalse(out.exists());
            assertEquals("Not found: alpha \n", run(c, "cpa.rm alpha"));
        }
    }
}
