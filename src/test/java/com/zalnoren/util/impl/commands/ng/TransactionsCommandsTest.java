package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;

import com.zalnoren.launcher.TestConsole;

import org.junit.Test;

/** tm: transactions begun one after the other are listed until committed or rolled back. */
public class TransactionsCommandsTest {

    /** @return the output without the prompt, with the seconds left of a 600 s timeout as N */
    private static String run(TestConsole c, String line) {
        // The timeout is 600 s, but a second may tick between begin and the check, giving 59x;
        // both become N.
        return c.run(line).replace("system>$", "").replaceAll("(600|59\\d) s left", "N s left");
    }

    @Test
    public void beginListCommitRollbackInU() throws Exception {
        beginListCommitRollback(TestConsole.U);
    }

    @Test
    public void beginListCommitRollbackInM() throws Exception {
        beginListCommitRollback(TestConsole.M);
    }

    private static void beginListCommitRollback(String console) throws Exception {
        try (TestConsole c = new TestConsole(console)) {
            assertEquals("The transaction will be active for the next 10 minutes: Transaction 1 (active, N s left)\n",
                run(c, "tm.begin"));
            // tm.b is the short form of tm.begin and starts Transaction 2.
            run(c, "tm.b");
            assertEquals("Transaction 1 (active, N s left)\nTransaction 2 (active, N s left)\n", run(c, "tm.ls"));
            // Details show only the last transaction begun.
            assertEquals("Transaction 2 (active, N s left)\n", run(c, "tm.d"));
            // Commit ends Transaction 2 only; Transaction 1 stays active.
            assertEquals("Success.\n", run(c, "tm.commit"));
            assertEquals("Transaction 1 (active, N s left)\n", run(c, "tm.ls"));
            run(c, "tm.begin");
            // Rolls back the transaction just begun; Transaction 1 is still untouched.
            assertEquals("Success.\n", run(c, "tm.r"));
            assertEquals("Transaction 1 (active, N s left)\n", run(c, "tm.ls"));
            // the commands hold only the last transaction begun, and forget it once ended
            assertEquals("No transaction active. Please use the 'begin' command first\n", run(c, "tm.c"));
            assertEquals("No transaction active. Please use the 'begin' command first\n", run(c, "tm.rollback"));
        }
    }
}
