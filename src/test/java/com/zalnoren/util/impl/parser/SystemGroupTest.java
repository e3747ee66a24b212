package com.zalnoren.util.impl.parser;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;

/** The system group of console U. */
public class SystemGroupTest extends SystemChecks {

    /**
     * Runs the shared system checks in console U.
     */
    protected String activator() {
        return TestConsole.U;
    }

    /** bg is not in the command table, so only system.bg reaches it. */
    @Test
    public void backgroundListIsReachedAsSystemBg() throws Exception {
        open();
        // Only the qualified name reaches bg.
        assertHas(type("system.bg"), "There are no background commands.");
        assertHas(type("bg"), "No such command: bg!");
    }
}
