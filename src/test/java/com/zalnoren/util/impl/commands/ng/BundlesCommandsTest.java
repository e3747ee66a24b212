package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.launcher.TestConsole;

/** The bundles group of console U. */
public class BundlesCommandsTest extends BundlesCommandsChecks {
    /**
     * Runs every check of BundlesCommandsChecks in console U.
     */
    public BundlesCommandsTest() {
        super(TestConsole.U);
    }
}
