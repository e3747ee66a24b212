package com.zalnoren.util.impl.commands;

import com.zalnoren.launcher.TestConsole;

/** The fw group of console U. */
public class FrameworkCommandsTest extends FrameworkCommandsChecks {
    public FrameworkCommandsTest() {
        super(TestConsole.U, "-S");
    }
}
