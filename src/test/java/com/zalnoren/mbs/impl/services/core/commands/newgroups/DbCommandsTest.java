/*
 * Runs the shared db checks against console M and adds tests of value display and of refusals.
 * Values are set straight through the DBManager's "<main>" database with numeric type codes, then
 * db.d -v prints them as a tree under the root in name order. The second test shows that a
 * database still held cannot be removed, and how missing databases, nodes and bad backup files are
 * reported.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertEquals;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.impl.commands.ng.DbCommandsChecks;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import org.junit.Test;

/** The db group of console M, with the value types and the error paths. */
public class DbCommandsTest extends DbCommandsChecks {
    public DbCommandsTest() {
        super(TestConsole.M);
    }

    private static DBManager manager(TestConsole c) {
        return c.context().getService(c.context().getServiceReference(DBManager.class));
    }

    @Test
    public void showsEachValueType() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            DB db = manager(c).getCustomDB("<main>");
            // The last argument is the type code; the dump shows 4 as int, 9 as long[], 13 as
            // byte[] and 20 as extern.
            db.setValue(new String[] { "n" }, "7", (byte) 4);
            db.setValue(new String[] { "l" }, "1,2,3", (byte) 9);
            db.setValue(new String[] { "b" }, "1,2", (byte) 13);
            ExternalizableDictionary dict = new ExternalizableDictionary();
            dict.put("k", "v");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            dict.writeObject(bytes);
            // An extern value is given as hex of a written dictionary, which the dump reads back
            // and prints as {k=v}.
            db.setValue(new String[] { "d" }, HexFormat.of().formatHex(bytes.toByteArray()), (byte) 20);
            // Bytes that are not a written dictionary show only as <externalizable> in the tree.
            db.setValue(new String[] { "x" }, "6869", (byte) 20);
            manager(c).ungetCustomDB(db);
            assertEquals("<ROOT> (empty)\n"
                + "/---b (byte[])           --> \n"
                + "|   |    01 02                            ..\n"
                + "/---d (extern)           = {k=v}\n"
                + "/---l (long[])           = [1, 2, 3]\n"
                + "/---n (int)              = 7\n"
                + "/---x (extern)           = <externalizable>\n", run(c, "db.d -v"));
            // -e: what is neither a dictionary nor a map is dumped as hex
            assertEquals("x (extern)           --> \n|    68 69                            hi\n", run(c, "db.d -e x"));
        }
    }

    @Test
    public void refusesWhatCannotBeDone() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            DB prefs = manager(c).getCustomDB("prefs");
            // The flag column is true for prefs, which this test still holds.
            assertHas(run(c, "db.ls"), "false   <main>\n", "true    prefs\n");
            assertEquals("Failed to remove 'prefs' DB. Probably it's active!\n", run(c, "db.rm -d prefs -w"));
            manager(c).ungetCustomDB(prefs);
            assertEquals("Success.\n", run(c, "db.rm -d prefs -w"));
            assertEquals("DB 'prefs' doesn't exist!\n", run(c, "db.d -d prefs"));
            // A node that does not exist is reported with its path in brackets.
            assertEquals("Invalid node: [a]\n", run(c, "db.d a"));
            assertHas(run(c, "db.load " + c.dir), "FileNotFoundException");
            // The empty jar is a readable file but not a DB backup, while the folder passed before
            // it cannot be opened at all.
            assertHas(run(c, "db.load " + c.bundle("x.jar", new String[0])), "IOException: Not a DB backup");
        }
    }
}
