package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.launcher.TestConsole;

/** The db group of console U. */
public class DbCommandsTest extends DbCommandsChecks {
    /**
     * Runs every check of DbCommandsChecks in console U.
     */
    public DbCommandsTest() {
        super(TestConsole.U);
    }
}
