/*
 * Abstract base running backup-group checks in the console named by the subclass. The first test
 * saves the whole system to a zip, changes a db key, restores, and checks that the old value
 * returns and that details list two successful mbs.db operations. The second test reruns the
 * framework on a relative storage path, saves and restores one bundle's data file, and checks that
 * a zip entry climbing out of the data folder is refused without touching the data.
 */
package com.zalnoren.util.impl.commands.ng;

import static com.zalnoren.util.impl.commands.demo.DemoBundles.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The backup group, typed in the console given by the subclass (U or M). */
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
            // The value saved in the backup; after the load, k must read "before" again.
            c.run("db.up before k");
            File all = new File(c.dir, "all.zip");
            assertHas(c.run("backup.save " + all), "mbs.db", version, "Success.");
            assertTrue(all.isFile());
            c.run("db.up after k");
            assertHas(c.run("backup.load " + all), "mbs.db", "Success.");
            assertHas(c.run("db.d -v k"), "k (string)           = before");
            String details = c.run("backup.details");
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
            // every match, even one at the end. The version's dots are escaped so it matches
            // literally. 2 stands for the save and the load.
            assertEquals(2, details.split("mbs.db +" + version.replace(".", "\\.") + " +Success\\.", -1).length - 1);
        }
    }

    /** With a relative framework storage, as the console's default, a bundle's data comes back; a refused entry costs none. */
    @Test
    public void restoresBundleDataUnderARelativeStorage() throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            // c only lends its folder, which it deletes at the end
            c.framework.stop();
            // The console's own framework is stopped, waiting at most 20000 ms, so a second
            // framework can run with its own storage inside the same folder.
            c.framework.waitForStop(20000);
            // Relativizing against the working directory gives a relative storage path, which the
            // framework resolves from that directory.
            String storage = new File("").getAbsoluteFile().toPath().relativize(new File(c.dir, "relative").toPath()).toString();
            try (TestConsole r = new TestConsole(console, "org.osgi.framework.storage=" + storage)) {
                Bundle b = r.context().installBundle(r.bundle("b.jar",
                    new String[] { "Bundle-SymbolicName: B", "Bundle-Version: 1.2.3" }).toURI().toString());
                File settings = b.getDataFile("conf/settings.txt");
                // The data file sits in a nested folder that does not exist yet, so its parents
                // are created first.
                settings.getParentFile().mkdirs();
                Files.writeString(settings.toPath(), "saved");
                File all = new File(r.dir, "b.zip");
                r.run("backup.save " + all + " B");
                Files.writeString(settings.toPath(), "changed");
                String out = r.run("backup.load " + all + " B");
                assertFalse(out, out.contains("Failed!"));
                // The restore put back the content saved before the change.
                assertEquals("saved", Files.readString(settings.toPath()));

                File bad = new File(r.dir, "bad.zip");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad))) {
                    zip.putNextEntry(new ZipEntry("backup/"));
                    // Two empty entries; the second uses ".." to point outside B's data folder,
                    // which the restore must refuse.
                    zip.putNextEntry(new ZipEntry("data/B/1.2.3/../../outside.txt"));
                }
                assertHas(r.run("backup.load " + bad + " B"), "Failed!", "Entry outside the da");
                // The refused load left the earlier restored data as it was.
                assertEquals("saved", Files.readString(settings.toPath()));
            }
        }
    }
}
