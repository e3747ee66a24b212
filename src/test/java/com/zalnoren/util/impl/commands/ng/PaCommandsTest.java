/*
 * Tests the pa command group against the framework's PermissionAdmin in console U. setUp fills in
 * default and per-location permissions directly through the service. The pa.ls, pa.rm and pa.reset
 * commands are then typed, and their output and the service's state are compared.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/** pa: permissions set by location through Felix's PermissionAdmin, listed, removed and cleared. */
public class PaCommandsTest {
    /**
     * Encoded permission strings used both for setting through the service and for matching
     * printed output.
     */
    public static final String READ = "(java.util.PropertyPermission \"*\" \"read\")";
    public static final String FILE = "(java.io.FilePermission \"/tmp/-\" \"read,write\")";

    private static String run(TestConsole c, String line) {
        return c.run(line).replace("system>$", "");
    }

    /** Sets READ as the default and FILE for the location file:/a.jar. */
    public static PermissionAdmin setUp(TestConsole c) {
        PermissionAdmin pa = c.context().getService(c.context().getServiceReference(PermissionAdmin.class));
        pa.setDefaultPermissions(new PermissionInfo[] { new PermissionInfo(READ) });
        pa.setPermissions("file:/a.jar", new PermissionInfo[] { new PermissionInfo(FILE) });
        return pa;
    }

    @Test
    public void listRemoveReset() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            PermissionAdmin pa = setUp(c);
            pa.setPermissions("file:/b.jar", new PermissionInfo[] { new PermissionInfo(READ) });
            String all = run(c, "pa.ls");
            // Defaults are printed first, before any "file:" location entry.
            assertEquals("Default Permissions: \n  " + READ + "\n", all.substring(0, all.indexOf("file:")));
            assertTrue(all.contains("file:/a.jar: \n  " + FILE + "\n") && all.contains("file:/b.jar: \n  " + READ + "\n"));
            assertEquals("file:/a.jar: \n  " + FILE + "\n", run(c, "pa.ls file:/a.jar"));
            // -b 0 selects the system bundle, which has no permissions to show.
            assertEquals("System Bundle: \n  N/A\n", run(c, "pa.ls -b 0"));
            assertEquals("Success.\n", run(c, "pa.rm file:/a.jar"));
            assertNull(pa.getPermissions("file:/a.jar"));
            // "<default>" names the default permissions rather than a location.
            assertEquals("Success.\n", run(c, "pa.rm <default>"));
            assertNull(pa.getDefaultPermissions());
            pa.setDefaultPermissions(new PermissionInfo[] { new PermissionInfo(READ) });
            assertEquals("Success.\n", run(c, "pa.reset"));
            // After reset the service reports no locations at all, as null rather than an empty
            // array.
            assertNull(pa.getLocations());
            assertNull(pa.getDefaultPermissions());
        }
    }

    @Test
    public void resetWithNoLocationClearsDefaults() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            PermissionAdmin pa = setUp(c);
            // Clearing a.jar leaves no location set, and reset must still clear the defaults.
            pa.setPermissions("file:/a.jar", null);
            assertEquals("Success.\n", run(c, "pa.reset"));
            assertNull(pa.getDefaultPermissions());
        }
    }
}
