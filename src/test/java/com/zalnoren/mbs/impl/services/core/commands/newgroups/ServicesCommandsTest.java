/*
 * Runs the shared services-group checks against console M, whose activator is passed to the base
 * class.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.ng.ServicesCommandsChecks;

/** The services group of console M. */
public class ServicesCommandsTest extends ServicesCommandsChecks {
    public ServicesCommandsTest() {
        super(TestConsole.M);
    }
}
