/*
 * Abstract checks for the console's db command group, with the subclass naming the console (U or
 * M). The first test builds a tree of nodes with db.up, prints it with db.d, then flushes, saves,
 * removes, loads and wipes the DB named "<main>", checking output and the stored file. The other
 * two get the DB directly from the DBManager service to check how commands take and give back the
 * DB, and how an empty node is dumped. Every DBManager.getCustomDB in these tests is paired with
 * ungetCustomDB before a wipe is expected to succeed.
 */
package com.zalnoren.util.impl.commands.ng;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;

import org.junit.Test;

/** The db group, typed in the console given by the subclass (U or M). */
public abstract class DbCommandsChecks {
    /**
     * Console name passed to every TestConsole.
     */
    private final String console;

    protected DbCommandsChecks(String console) {
        this.console = console;
    }

    /** @return the output without the prompt */
    protected static String run(TestConsole c, String line) {
        return c.run(line).replace("system>$", "");
    }

    @Test
    public void setsListsSavesAndRestoresNodes() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // The value comes first, then the node path; the missing nodes a and b are created
            // empty on the way to c.
            c.run("db.up hello a b c");
            c.run("db.update 42 a x");
            assertEquals("<ROOT> (empty)\n/---a (empty)\n|   /---b (empty)\n|   |   /---c (string)\n|   /---x (string)\n",
                run(c, "db.d"));
            assertEquals("a (empty)\n/---b (empty)\n|   /---c (string)           = hello\n/---x (string)           = 42\n",
                run(c, "db.details -v a"));
            // With -r only the named node's own line is printed, without its children.
            assertEquals("a (empty)\n", run(c, "db.d -r a"));
            assertEquals("Success.\n", run(c, "db.flush"));
            // flush writes the DB under the "db" data folder, with the name "<main>" escaped as
            // %3C and %3E in the file name.
            File stored = new File(c.context().getDataFile("db"), "%3Cmain%3E.db");
            assertTrue(stored.isFile());
            File backup = new File(c.dir, "main.bak");
            assertEquals("Success.\n", run(c, "db.save " + backup));
            assertEquals("Node [a, b] removed from '<main>'\n", run(c, "db.rm a b"));
            // A second rm of the same path reports it missing rather than failing.
            assertEquals("Node [a, b] doesn't exists in '<main>'\n", run(c, "db.rm a b"));
            assertEquals("Node name not specified!\n", run(c, "db.rm"));
            assertEquals("Success.\n", run(c, "db.load " + backup));
            assertHas(run(c, "db.d -v"), "|   |   /---c (string)           = hello");
            // every command has given the DB back, so it is not active and can be wiped
            assertHas(run(c, "db.ls"), "Active  Name\n", "false   <main>\n");
            // -w wipes the DB: the tree is left with only the root and the flushed file is
            // deleted.
            assertEquals("Success.\n", run(c, "db.rm -w"));
            assertEquals("<ROOT> (empty)\n", run(c, "db.d"));
            assertFalse(stored.exists());
            assertEquals("DB 'nosuch' doesn't exist!\n", run(c, "db.up -d nosuch 1 a"));
        }
    }

    /** A save or load that cannot open its file gives the DB back; a refused wipe gives it back once. */
    @Test
    public void givesTheDbBackOnce() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // The parent folders of this path do not exist, so opening it fails.
            assertHas(run(c, "db.save " + new File(c.dir, "no/such/x")), "FileNotFoundException");
            assertHas(run(c, "db.load " + new File(c.dir, "nosuch")), "FileNotFoundException");
            assertHas(run(c, "db.ls"), "false   <main>\n");
            DBManager manager = c.context().getService(c.context().getServiceReference(DBManager.class));
            // Holding "<main>" here keeps it active, so the wipes below are refused.
            DB held = manager.getCustomDB("<main>");
            assertEquals("Failed to remove '<main>' DB. Probably it's active!\n", run(c, "db.rm -w"));
            assertEquals("Failed to remove '<main>' DB. Probably it's active!\n", run(c, "db.rm -w"));
            manager.ungetCustomDB(held);
            // The wipe succeeds after one ungetCustomDB, which shows the two refused wipes gave
            // back all they took.
            assertEquals("Success.\n", run(c, "db.rm -w"));
        }
    }

    /** -e dumps an empty externalizable node as no bytes. */
    @Test
    public void dumpsAnEmptyExternalizableAsNoBytes() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            DBManager manager = c.context().getService(c.context().getServiceReference(DBManager.class));
            DB db = manager.getCustomDB("<main>");
            db.setValue(new String[] { "e" }, "", (byte) 20);
            // Given back so the db.d command finds the DB not held by the test.
            manager.ungetCustomDB(db);
            String out = run(c, "db.d -e e");
            // Header line then the dump area, which must contain no "00" byte.
            assertTrue(out, out.startsWith("e (extern)           --> \n|    ") && !out.contains("00"));
        }
    }
}
