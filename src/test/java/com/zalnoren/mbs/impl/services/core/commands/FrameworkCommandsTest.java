package com.zalnoren.mbs.impl.services.core.commands;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.impl.commands.FrameworkCommandsChecks;

/** The fw group of console M, whose install starts all bundles at the end with -sb. */
public class FrameworkCommandsTest extends FrameworkCommandsChecks {
    public FrameworkCommandsTest() {
        // The shared checks receive "-sb" as the install flag that starts all bundles at the end.
        super(TestConsole.M, "-sb");
    }
}
