/*
 * Tests the cpa command group against the framework's ConditionalPermissionAdmin in console U.
 * Each test writes encoded permission lines to a file, runs load, ls, save, rm and reset, and
 * compares the printed text. The admin's table is also read directly through table(). The two
 * encoded constants are shared by both tests and named "alpha" and "beta" in their last token.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;

/** cpa: conditional permissions loaded from a file, listed, saved, removed and cleared (Felix's admin). */
public class CpaCommandsTest {
    /**
     * Encoded ALLOW info whose trailing quoted token gives the name "alpha"; BETA is the DENY
     * counterpart named "beta".
     */
    public static final String ALPHA = "ALLOW { [org.osgi.service.condpermadmin.BundleLocationCondition \"file:/x/*\"]"
        + " (java.util.PropertyPermission \"*\" \"read\") } \"alpha\"";
    public static final String BETA = "DENY { [org.osgi.service.condpermadmin.BundleLocationCondition \"file:/y/*\"]"
        + " (java.io.FilePermission \"<<ALL FILES>>\" \"write\") } \"beta\"";

    /**
     * Strips the prompt so outputs can be compared whole.
     */
    private static String run(TestConsole c, String line) {
        return c.run(line).replace("system>$", "");
    }

    /**
     * Reads the table through a new update, which holds a copy of the current rows in table order,
     * so it never changes what is stored.
     */
    public static List<ConditionalPermissionInfo> table(TestConsole c) {
        ConditionalPermissionAdmin cpa = c.context().getService(c.context().getServiceReference(ConditionalPermissionAdmin.class));
        return cpa.newConditionalPermissionUpdate().getConditionalPermissionInfos();
    }

    @Test
    public void loadListSaveRemoveReset() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            File in = new File(c.dir, "in.txt");
            // The file mixes a comment line, a blank line and leading spaces, and the load must
            // still give exactly the two rows.
            Files.writeString(in.toPath(), "# written by hand\n" + ALPHA + "\n\n  " + BETA + "\n");
            assertEquals("Success.\n", run(c, "cpa.load " + in));
            // ls prints each row as "name: ", a newline, then the encoded form indented by two
            // spaces.
            assertEquals("alpha: \n  " + ALPHA + "\nbeta: \n  " + BETA + "\n", run(c, "cpa.ls"));
            // Unlike rm, ls matches a part of the name: "bet" selects only beta.
            assertEquals("beta: \n  " + BETA + "\n", run(c, "cpa.ls bet"));
            File saved = new File(c.dir, "saved.txt");
            assertEquals("Success.\n", run(c, "cpa.save " + saved));
            // save writes only the encoded forms, one per line, without names or the file's
            // comment.
            assertEquals(ALPHA + "\n" + BETA + "\n", Files.readString(saved.toPath()));
            // rm takes the whole name, not a part of it
            assertEquals("Not found: alph, \n", run(c, "cpa.rm alph"));
            assertEquals("Success.\n", run(c, "cpa.rm alpha"));
            assertEquals(1, table(c).size());
            assertEquals("beta", table(c).get(0).getName());
            // -c clears the table first, so the saved file brings back exactly what was saved
            assertEquals("Success.\n", run(c, "cpa.load -c " + saved));
            // Rows come back in file order, alpha first.
            assertEquals(ALPHA + "\n" + BETA, table(c).get(0).getEncoded() + "\n" + table(c).get(1).getEncoded());
            // reset prints nothing but the prompt.
            assertEquals("", run(c, "cpa.reset"));
            assertTrue(table(c).isEmpty());
        }
    }

    @Test
    public void badLineUnknownNameEmptyTable() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            File bad = new File(c.dir, "bad.txt");
            Files.writeString(bad.toPath(), ALPHA + "\nnot an encoded info\n");
            assertTrue(run(c, "cpa.load " + bad).contains("IllegalArgumentException"));
            // the good line before the bad one is not committed either
            assertTrue(table(c).isEmpty());
            File out = new File(c.dir, "out.txt");
            // With an empty table save reports it and creates no file.
            assertEquals("Nothing to export\n", run(c, "cpa.save " + out));
            assertFalse(out.exists());
            assertEquals("Not found: alpha, \n", run(c, "cpa.rm alpha"));
        }
    }
}
