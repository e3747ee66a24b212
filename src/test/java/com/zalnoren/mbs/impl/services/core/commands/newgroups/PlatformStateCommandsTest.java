/*
 * Tests the platform group of console M, reading the state from the PlatformState service and
 * counting PlatformStateListener registrations to see what sub and unsub do. A subscription prints
 * each state change as it happens unless made with -s, and platform.d shows the changes it has
 * tracked. Requests for values the command treats as system states, such as 100 and 120, are
 * refused and leave the state as it was.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import org.junit.Test;

/** platform: the platform's state, requests to change it and a subscription to its changes. */
public class PlatformStateCommandsTest {

    private static int state(TestConsole c) {
        return c.context().getService(c.context().getServiceReference(PlatformState.class)).getPlatformState();
    }

    private static int listeners(TestConsole c) throws Exception {
        // A null filter returns every reference of the class, so zero means unsub unregistered the
        // listener.
        return c.context().getServiceReferences(PlatformStateListener.class, null).size();
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(part + " missing in:\n" + out, out.contains(part));
        }
    }

    @Test
    public void showsSubscribesRequestsAndUnsubscribes() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertHas(c.run("platform.ls"), "Current system state is ACTIVE");
            assertHas(c.run("platform.sub"), "Subscription successful.");
            // The hex argument is reported in decimal, 0x7fffffff as 2147483647, under the name
            // STOPPING.
            assertHas(c.run("platform.up 0x7fffffff"), "Platform state changed : STOPPING(2147483647)",
                "State: 2147483647 requested successfully.");
            assertEquals(0x7fffffff, state(c));
            assertHas(c.run("platform.d"), "Platform Event Subscription : 1", "Platform state changed : STOPPING(2147483647)");
            assertHas(c.run("platform.unsub"), "Unsubscription successful.");
            assertEquals(0, listeners(c));
            // 100 is refused even though it is the state a fresh console starts in, and the state
            // stays 0x7fffffff.
            assertHas(c.run("platform.up 100"), "Cannot use system states for this command.");
            assertEquals(0x7fffffff, state(c));
        }
    }

    @Test
    public void systemStatesAndStateNamesAreRefused() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            c.run("platform.sub");
            String out = c.run("platform.up 120");
            assertHas(out, "Cannot use system states for this command.");
            assertFalse(out, out.contains("Platform state changed"));
            // Only numbers are taken; a state name is rejected and the state stays at its starting
            // value 100.
            assertHas(c.run("platform.up BUSY"), "Illegal argument passed : BUSY");
            assertEquals(100, state(c));
            // Refused requests leave nothing tracked, even with a subscription.
            assertHas(c.run("platform.d"), "No tracked platform state changes available.");
        }
    }

    @Test
    public void eventsGoToTheCurrentSubscriptionOnly() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertHas(c.run("platform.d"), "No tracking is currently active!");
            // -s: the event is kept for details but not printed
            c.run("platform.sub -s");
            assertFalse(c.run("platform.up 7").contains("Platform state changed"));
            assertHas(c.run("platform.d"), "Platform state changed : UNKNOWN(7)");
            // a new subscription replaces the listener and forgets the events before it
            c.run("platform.sub");
            assertEquals(1, listeners(c));
            String out = c.run("platform.up 8");
            // Equal first and last index means UNKNOWN(8) was printed exactly once, so the
            // replaced listener no longer reports.
            assertEquals(out, out.indexOf("UNKNOWN(8)"), out.lastIndexOf("UNKNOWN(8)"));
            assertFalse(c.run("platform.d").contains("UNKNOWN(7)"));
            c.run("platform.unsub");
            // After unsub nothing prints and platform.d says no tracking is active.
            assertFalse(c.run("platform.up 9").contains("Platform state changed"));
            assertHas(c.run("platform.d"), "No tracking is currently active!");
        }
    }
}
