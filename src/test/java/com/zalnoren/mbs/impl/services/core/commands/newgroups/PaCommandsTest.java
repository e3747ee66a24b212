/*
 * Tests the pa group of console M against PermissionAdmin. After the shared setUp, pa.ls shows
 * READ as default permissions and FILE for location file:/a.jar. One test lists, removes and
 * resets; the other covers an unknown location and the case where no location is stored.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static com.zalnoren.util.impl.commands.ng.PaCommandsTest.FILE;
import static com.zalnoren.util.impl.commands.ng.PaCommandsTest.READ;
import static com.zalnoren.util.impl.commands.ng.PaCommandsTest.setUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/** pa: permissions set by location through Felix's PermissionAdmin, listed, removed and cleared. */
public class PaCommandsTest {

    private static String run(TestConsole c, String line) {
        return c.run(line).replace("system>$", "");
    }

    @Test
    public void listRemoveReset() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            PermissionAdmin pa = setUp(c);
            assertEquals("Default Permissions: \n  " + READ + "\nfile:/a.jar: \n  " + FILE + "\n", run(c, "pa.ls"));
            // -b 0 selects the system bundle by id, which prints N/A.
            assertEquals("System Bundle: \n  N/A\n", run(c, "pa.ls -b 0"));
            // "<default>" names the default permissions in place of a location.
            assertEquals("Success.\n", run(c, "pa.rm <default>"));
            assertNull(pa.getDefaultPermissions());
            assertEquals("Success.\n", run(c, "pa.rm file:/a.jar"));
            assertNull(pa.getPermissions("file:/a.jar"));
            setUp(c);
            assertEquals("Success.\n", run(c, "pa.reset"));
            // After reset both the locations and the defaults are null, not empty arrays.
            assertNull(pa.getLocations());
            assertNull(pa.getDefaultPermissions());
        }
    }

    @Test
    public void unknownLocationAndNoLocations() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            PermissionAdmin pa = setUp(c);
            assertEquals("No location found.\n", run(c, "pa.rm file:/b.jar"));
            // Setting null permissions removes the location, so the service has none left.
            pa.setPermissions("file:/a.jar", null);
            // with no location stored, <default> is still removed, and reset still clears the defaults
            assertEquals("Success.\n", run(c, "pa.rm <default>"));
            assertNull(pa.getDefaultPermissions());
            pa.setDefaultPermissions(new PermissionInfo[] { new PermissionInfo(READ) });
            // With no locations, reset still clears the defaults and notes that none were found.
            assertEquals("Operation successful (though no locations were found).\n", run(c, "pa.reset"));
            assertNull(pa.getDefaultPermissions());
        }
    }
}
