/*
 * Drives the info command group of console M through a TestConsole and checks which report
 * sections each command and option mix prints. assertSections turns an output into a six-character
 * fingerprint, one slot per SECTIONS entry, so a single comparison shows both present and missing
 * sections. The first test keeps a thread in its own group and a pool task blocked on a latch,
 * then checks uptime, vendor, OS, JVM, memory and thread listings. The latch is released in
 * finally so both blocked runnables can end. The second test covers option rules and the uptime
 * derived from the tick property.
 */
package com.zalnoren.mbs.impl.services.core.commands.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/** info in console M: details, threads and memory of the running JVM and framework. */
public class SystemPlugableTest {

    /**
     * The order is the contract with assertSections: expected strings such as "FOJMRS" give one
     * character per entry in exactly this order.
     */
    private static final String[] SECTIONS = {"Framework uptime info", "OS System Properties:",
        "JVM System Properties:", "Memory Information", "Runtime Threads Info", "SystemPlugable.details("};

    private static void assertSections(String out, String expected) {
        StringBuilder found = new StringBuilder();
        for (String s : SECTIONS) {
            // A present section adds its first letter and a missing one adds '-', so output
            // holding only the memory section gives "---M--".
            found.append(out.contains(s) ? s.charAt(0) : '-');
        }
        // The full console output is the failure message, so a mismatch shows what was actually
        // printed.
        assertEquals(out, expected, found.toString());
    }

    private static long figure(String out, String name) {
        // With (?m), ^ and $ match at line bounds, so the name must open a line and the number
        // must close it after one or more spaces; "Used   1024" yields 1024.
        Matcher m = Pattern.compile("(?m)^" + name + " +(\\d+)$").matcher(out);
        assertTrue(out, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void consoleMPrintsRunningFigures() throws Exception {
        // One count keeps both copies of the runnable blocked until finally counts down, so the
        // thread and the pool task are still alive while the reports are taken.
        final CountDownLatch done = new CountDownLatch(1);
        Runnable waiting = new Runnable() {
            public void run() {
                try {
                    done.await();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        };
        // A separate thread group makes the thread appear under /info-test-group in the output
        // checked below.
        Thread own = new Thread(new ThreadGroup("info-test-group"), waiting, "info-test-thread");
        own.start();
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            BundleContext bc = c.context();
            // The same blocking runnable goes to the pool as "info-pool-task", which the report is
            // expected to list under /System Bundle.
            bc.getService(bc.getServiceReference(ThreadPoolManager.class)).execute(waiting, "info-pool-task");

            String out = c.run("info.details -v");
            assertSections(out, "FOJMRS");
            // The start time comes from the mbs.starttime property and is formatted in the same
            // pattern the report uses after "Started ".
            String started = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy").format(new Date(Long.getLong("mbs.starttime")));
            assertTrue(out, out.contains("Started " + started + "\nUp for: "));
            assertTrue(out, out.matches("(?s).*Framework Vendor +Apache Software Foundation\\R.*"));
            assertTrue(out, out.matches("(?s).*OS Version +" + Pattern.quote(bc.getProperty("org.osgi.framework.os.version")) + "\\R.*"));
            assertTrue(out, out.matches("(?s).*JVM Vendor +" + Pattern.quote(System.getProperty("java.vendor")) + "\\R.*"));
            long used = figure(out, "Used");
            // Total memory must be at least the used figure, which must be positive.
            assertTrue(out, used > 0 && figure(out, "Total") >= used);
            assertTrue(out, out.contains("\n    /System Bundle\n      info-pool-task\n")
                && out.contains("\n    /info-test-group\n      info-test-thread, Normal Priority\n"));

            out = c.run("info.details -ts");
            // -ts alone prints only the stack section, in which the blocked thread shows as
            // WAITING.
            assertSections(out, "-----S");
            assertTrue(out, out.contains("\"info-test-thread\" WAITING"));
            assertSections(c.run("info.th"), "----R-");
            assertSections(c.run("info.mem"), "---M--");
        } finally {
            // Runs even when an assertion fails, so the test thread and pool task never stay
            // blocked.
            done.countDown();
        }
    }

    /** No option means -f (an explicit -f false too); -v means all, -ts too; threads and memory ignore options. */
    @Test
    public void optionRules() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertSections(c.run("info.details"), "F-----");
            assertSections(c.run("info.details -f false"), "F-----");
            // The short alias "info.d" takes the same options: -m and -o print only memory and OS.
            assertSections(c.run("info.d -m -o"), "-O-M--");
            assertSections(c.run("info.details -v -t false -ts"), "FOJMRS");
            assertSections(c.run("info.th -m -f"), "----R-");
            assertSections(c.run("info.memory -v"), "---M--");

            // the uptime is the tick now less the tick at the framework's start
            System.setProperty("mbs.starttime.tick", String.valueOf(Time.getTick() - 3723000));
            // 3723000 ms is 3600000 + 120000 + 3000, which the report must render as 1 hour, 2
            // minutes and 3 seconds.
            String out = c.run("info.details");
            assertTrue(out, out.contains("Up for: 1 hours, 2 minutes, 3 seconds\n"));
        }
    }
}
