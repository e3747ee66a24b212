/*
 * Runs the shared bundles-group checks against console M by passing its activator to the base
 * class.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.ng.BundlesCommandsChecks;

/** The bundles group of console M. */
public class BundlesCommandsTest extends BundlesCommandsChecks {
    public BundlesCommandsTest() {
        super(TestConsole.M);
    }
}
