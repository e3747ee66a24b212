package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.launcher.TestConsole;

/** The services group of console U. */
public class ServicesCommandsTest extends ServicesCommandsChecks {
    /**
     * Runs the shared services checks in console U.
     */
    public ServicesCommandsTest() {
        super(TestConsole.U);
    }
}
