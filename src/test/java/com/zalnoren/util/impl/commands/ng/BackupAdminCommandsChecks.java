package com.zalnoren.util.impl.commands.ng;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;

import org.junit.Test;

/** The job of the backup group, typed in the console given by the subclass (U or M). */
public abstract class BackupAdminCommandsChecks {
    private final String console;

    protected BackupAdminCommandsChecks(String console) {
        this.console = console;
    }

    @Test
    public void backsUpAndRestoresTheSystem() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            String version = c.context().getBundle(0).getVersion().toString();
            assertHas(c.run("backup.ls"), "mbs.db", "org.apache.felix.framework");
            assertHas(c.run("backup.d"), "Last Restore Status:", "n/a", "Last Backup Status:");
            c.run("db.up before k");
            File all = new File(c.dir, "all.zip");
            assertHas(c.run("backup.save " + all), "mbs.db", version, "Success.");
            assertTrue(all.isFile());
            c.run("db.up after k");
            assertHas(c.run("backup.load " + all), "mbs.db", "Success.");
            assertHas(c.run("db.d -v k"), "k (string)           = before");
            String details = c.run("backup.details");
            assertEquals(2, details.split("mbs.db +" + version.replace(".", "\\.") + " +Success\\.", -1).length - 1);
        }
    }
}
