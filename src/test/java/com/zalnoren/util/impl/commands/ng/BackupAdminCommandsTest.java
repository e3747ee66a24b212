package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.launcher.TestConsole;

/** The backup group of console U. */
public class BackupAdminCommandsTest extends BackupAdminCommandsChecks {
    /**
     * Runs every check of BackupAdminCommandsChecks in console U.
     */
    public BackupAdminCommandsTest() {
        super(TestConsole.U);
    }
}
