package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** um: an image folder's "version" file gives the new current version; the last status is kept. */
public class UpdateManagerCommandsTest {

    @Test
    public void updateFromFolder() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            File image = new File(c.dir, "image");
            image.mkdir();
            Files.write(new File(image, "version").toPath(), "2.1.0\n".getBytes());
            assertEquals("Starting update...\nSuccess.\nsystem>$", c.run("um.update -t os -p channel=beta " + image));
            String out = c.run("um.details");
            assertTrue(out, out.contains("channel                beta\nimage.location         " + image.getAbsolutePath()
                + "\nstatus                 success\n"));
            assertTrue(out, out.contains("type                   os\nversion                2.1.0\n"));
            assertTrue(out, out.contains("Operating System : 2.1.0\n"));
        }
    }

    @Test
    public void updateFromMissingFolder() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            File missing = new File(c.dir, "missing");
            String out = c.run("um.update -t jvm " + missing);
            assertTrue(out, out.contains("Image folder not found: " + missing.getAbsolutePath()));
            out = c.run("um.d");
            assertTrue(out, out.contains("error                  Image folder not found: "));
            assertTrue(out, out.contains("status                 failed\n"));
            assertTrue(out, out.contains("Java Virtual Machine : " + System.getProperty("java.version") + "\n"));
        }
    }
}
