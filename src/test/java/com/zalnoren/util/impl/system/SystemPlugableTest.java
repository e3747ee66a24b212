/*
 * Checks the info.details command in console U against the JVM it runs in.
 * consoleUPrintsRunningFigures starts a plain thread in its own thread group and a pool task. Both
 * run the same Runnable, which blocks on a latch. It then matches the verbose output against
 * system properties, memory figures and the thread tree. optionRules checks which of the five
 * sections each mix of options prints, and how the uptime is worked out from the
 * mbs.starttime.tick property.
 */
package com.zalnoren.util.impl.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/** info in console U: framework, OS, JVM, memory and thread details of the running JVM. */
public class SystemPlugableTest {

    /**
     * The order of the sections; their first letters build the strings that assertSections
     * compares.
     */
    private static final String[] SECTIONS = {"Framework uptime info", "OS System Properties:",
        "JVM System Properties:", "Memory Information", "Runtime Threads Info"};

    /**
     * Gives one character per section: its first letter when found, else '-'. So output with only
     * framework and memory sections gives "F--M-".
     */
    private static void assertSections(String out, String expected) {
        StringBuilder found = new StringBuilder();
        for (String s : SECTIONS) {
            found.append(out.contains(s) ? s.charAt(0) : '-');
        }
        assertEquals(out, expected, found.toString());
    }

    /**
     * (?m) makes ^ and $ match at line ends, so a line such as "Used   12345" yields 12345; the
     * whole line must hold only the name and the number.
     */
    private static long figure(String out, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + " +(\\d+)$").matcher(out);
        assertTrue(out, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void consoleUPrintsRunningFigures() throws Exception {
        // Keeps both the plain thread and the pool task alive while info runs, so that both show
        // in the thread listing.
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
        // A named group and the lowest priority, so the listing shows "/info-test-group" and
        // "Minimum Priority".
        Thread own = new Thread(new ThreadGroup("info-test-group"), waiting, "info-test-thread");
        own.setPriority(Thread.MIN_PRIORITY);
        own.start();
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            BundleContext bc = c.context();
            // The pool task runs the same waiting Runnable.
            bc.getService(bc.getServiceReference(ThreadPoolManager.class)).execute(waiting, "info-pool-task");

            String out = c.run("info.details -v");
            assertSections(out, "FOJMR");
            // %tc formats the start time just as the console is expected to print it.
            assertTrue(out, out.contains("Started " + String.format("%tc", Long.getLong("mbs.starttime")) + ", up for "));
            assertTrue(out, out.matches("(?s).*Framework Vendor +Apache Software Foundation\\R.*"));
            assertTrue(out, out.matches("(?s).*OS Name +" + Pattern.quote(bc.getProperty("org.osgi.framework.os.name")) + "\\R.*"));
            assertTrue(out, out.matches("(?s).*JVM Version +" + Pattern.quote(System.getProperty("java.version")) + "\\R.*"));
            // The first class path entry must appear on a line of its own, indented by two spaces.
            assertTrue(out, out.contains("\n  " + System.getProperty("java.class.path").split(File.pathSeparator)[0] + "\n"));
            long used = figure(out, "Used");
            assertTrue(out, used > 0 && figure(out, "Total") >= used && figure(out, "Free") > 0);
            // the pool thread "info-pool-task(Bundle 0)" is shown under the system bundle's group
            assertTrue(out, out.contains("\n  /main\n") && out.contains("\n    /System Bundle\n      info-pool-task\n")
                && out.contains("\n    /info-test-group\n      info-test-thread, Minimum Priority\n")
                && out.contains("Active ThreadPoolManager threads are shown in Bundles' ThreadGroups."));
        } finally {
            // Releases both threads even when an assertion above fails.
            done.countDown();
        }
    }

    /** -f is on by default, so -f alone turns it off; -v turns on everything, even an explicit -f false. */
    @Test
    public void optionRules() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            // With no options, only the framework section is printed.
            assertSections(c.run("info.details"), "F----");
            assertSections(c.run("info.d -o -m"), "FO-M-");
            // -f alone turns off the only default section, so nothing is left but the prompt.
            assertEquals("", c.run("info.details -f").replaceAll("system>\\$", "").trim());
            assertSections(c.run("info.details -f false -j"), "--J--");
            // -f true keeps the framework section alongside -t's thread section.
            assertSections(c.run("info.details -f true -t"), "F---R");
            assertSections(c.run("info.details -v -f false"), "FOJMR");

            // the uptime is the tick now less the tick at the framework's start
            System.setProperty("mbs.starttime.tick", String.valueOf(Time.getTick() - 3723000));
            // Read as milliseconds, 3,723,000 is 1 h 2 min 3 s, so the line reads up for 01:02:03;
            // the pattern pins only the seconds.
            String out = c.run("info.details");
            assertTrue(out, Pattern.compile("up for \\d\\d:\\d\\d:03\\R").matcher(out).find());
            // an elapsed time, not a time of day: it goes on past 24 hours
            System.setProperty("mbs.starttime.tick", String.valueOf(Time.getTick() - 90000000));
            out = c.run("info.details");
            // 90,000,000 ms is 25 h; the last digit is left free for the seconds the run itself
            // takes.
            assertTrue(out, Pattern.compile("up for 25:00:0\\d\\R").matcher(out).find());
        }
    }
}
