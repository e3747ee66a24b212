/*
 * Runs the shared backup checks against console M and adds a test that saves all data or one
 * bundle's data, restores a single bundle, and checks the failure messages. A demo bundle written
 * with TestConsole.bundle holds a data file that shows what a restore brings back, while a db
 * value shows what it leaves alone.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.ng.BackupAdminCommandsChecks;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The backup group of console M, with the bundle selection and the failures. */
public class BackupAdminCommandsTest extends BackupAdminCommandsChecks {
    public BackupAdminCommandsTest() {
        super(TestConsole.M);
    }

    @Test
    public void restoresTheSelectedBundlesData() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            Bundle demo = c.context().installBundle(c.bundle("data.jar",
                new String[] { "Bundle-SymbolicName: demo.data", "Bundle-Version: 1.2.0" }).toURI().toString());
            File settings = demo.getDataFile("settings.txt");
            Files.writeString(settings.toPath(), "original");
            // Set before the full backup; restoring only demo.data must keep the later "after"
            // value.
            c.run("db.up before k");
            File all = new File(c.dir, "all.zip");
            assertHas(c.run("backup.save " + all), "mbs.db", "demo.data", "1.2.0");
            String only = c.run("backup.save " + new File(c.dir, "demo.zip") + " demo.data");
            assertHas(only, "demo.data", "Success.");
            assertFalse(only.contains("mbs.db"));

            Files.writeString(settings.toPath(), "changed");
            Files.writeString(demo.getDataFile("extra.txt").toPath(), "new");
            c.run("db.up after k");
            String restored = c.run("backup.load " + all + " demo.data");
            assertFalse(restored.contains("mbs.db"));
            assertEquals("original", Files.readString(settings.toPath()));
            // A restore replaces the bundle's data: a file created after the backup is gone.
            assertFalse(demo.getDataFile("extra.txt").exists());
            assertHas(c.run("db.d -v k"), "= after");

            demo.uninstall();
            // With demo.data uninstalled, the full archive still restores mbs.db but reports that
            // bundle as failed.
            assertHas(c.run("backup.load " + all), "mbs.db", "Success.", "demo.data", "Failed!", "Bundle demo.data is");
            assertHas(c.run("backup.d"), "Failed!");
            assertHas(c.run("backup.load " + new File(c.dir, "none.zip")), "FileNotFoundException");
            File notArchive = new File(c.dir, "main.bak");
            c.run("db.save " + notArchive);
            // A file written by db.save is rejected as not being a backup archive.
            assertHas(c.run("backup.load " + notArchive), "BackupAdminException: Not a backup archive");
            assertEquals("No matching bundle(s)!\n", c.run("backup.save " + new File(c.dir, "x.zip") + " nosuch").replace("system>$", ""));
            // When no bundle matches, no archive file is created.
            assertFalse(new File(c.dir, "x.zip").exists());
        }
    }
}
