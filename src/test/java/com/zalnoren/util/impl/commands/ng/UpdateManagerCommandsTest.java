/*
 * Tests the um command group in both consoles. um.update reads the "version" file of an image
 * folder and makes its content the current version for the chosen type. um.details then shows the
 * properties of the last update, its status and the version of each type. A failed update is
 * recorded with status "failed" and an error, and leaves that type's version as it was.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** um: an image folder's "version" file gives the new current version; the last status is kept. */
public class UpdateManagerCommandsTest {

    @Test
    public void updateFromFolderInU() throws Exception {
        updateFromFolder(TestConsole.U);
    }

    @Test
    public void updateFromFolderInM() throws Exception {
        updateFromFolder(TestConsole.M);
    }

    private static void updateFromFolder(String console) throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            File image = new File(c.dir, "image");
            image.mkdir();
            // The trailing newline is dropped: details show plain 2.1.0.
            Files.write(new File(image, "version").toPath(), "2.1.0\n".getBytes());
            // -t picks the type and -p adds a key=value property that is kept with the update's
            // status.
            assertEquals("Starting update...\nSuccess.\nsystem>$", c.run("um.update -t os -p channel=beta " + image));
            String out = c.run("um.details");
            // Properties are printed name first, value in a fixed column, including the folder's
            // absolute path.
            assertTrue(out, out.contains("channel                beta\nimage.location         " + image.getAbsolutePath()
                + "\nstatus                 success\n"));
            assertTrue(out, out.contains("type                   os\nversion                2.1.0\n"));
            assertTrue(out, out.contains("Operating System : 2.1.0\n"));
            // the folder argument is optional: without it the default folder is used
            image = c.context().getDataFile("image");
            image.mkdir();
            Files.write(new File(image, "version").toPath(), "2.2.0\n".getBytes());
            assertEquals("Starting update...\nSuccess.\nsystem>$", c.run("um.update -t os"));
            assertTrue(c.run("um.details").contains("Operating System : 2.2.0\n"));
        }
    }

    @Test
    public void updateFromMissingFolderInU() throws Exception {
        updateFromMissingFolder(TestConsole.U);
    }

    @Test
    public void updateFromMissingFolderInM() throws Exception {
        updateFromMissingFolder(TestConsole.M);
    }

    private static void updateFromMissingFolder(String console) throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            File missing = new File(c.dir, "missing");
            // The type is checked before the folder, so "foo" is refused without touching the
            // missing path.
            assertEquals("Invalid image type: foo. Use 'osgi', 'os' or 'jvm'!\nsystem>$", c.run("um.update -t foo " + missing));
            String out = c.run("um.update -t jvm " + missing);
            assertTrue(out, out.contains("Image folder not found: " + missing.getAbsolutePath()));
            out = c.run("um.d");
            // The failure is kept as the last status, with its error text.
            assertTrue(out, out.contains("error                  Image folder not found: "));
            assertTrue(out, out.contains("status                 failed\n"));
            // The failed jvm update leaves the reported version at the running JVM's java.version.
            assertTrue(out, out.contains("Java Virtual Machine : " + System.getProperty("java.version") + "\n"));
        }
    }
}
