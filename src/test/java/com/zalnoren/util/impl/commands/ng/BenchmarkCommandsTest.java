/*
 * Checks the benchmark commands against a test bundle whose activator sleeps 50 ms on start and 20
 * ms on stop, giving the recorded times known floors. install builds and installs that bundle.
 * figures parses one benchmark line into a count and four millisecond times.
 * assertStartsAndStopsTimed starts, stops and starts again, then checks counts, totals, average,
 * the three event lines and reset; it runs for both consoles U and M. A third test covers toggle,
 * the section options and selections that pick no collector.
 */
package com.zalnoren.util.impl.commands.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** benchmarks: the collector times how long each bundle takes to start and to stop. */
public class BenchmarkCommandsTest {

    /** The activator of the test bundle: starting takes 50 ms, stopping 20 ms. */
    public static class Slow implements BundleActivator {
        public void start(BundleContext bc) throws Exception {
            Thread.sleep(50);
        }

        public void stop(BundleContext bc) throws Exception {
            Thread.sleep(20);
        }
    }

    private static Bundle install(TestConsole c) throws Exception {
        return c.context().installBundle(c.bundle("slow.jar", new String[] {"Bundle-SymbolicName: test.slow",
            "Bundle-Activator: " + Slow.class.getName(), "Import-Package: org.osgi.framework"}, Slow.class)
            .toURI().toString());
    }

    /** @return count, total, avg, min, max (ms) of the benchmark line with the given name */
    private static long[] figures(String out, String name) {
        // The named line carries a count, then total, average, minimum and maximum, each as
        // 0:0:seconds.millis; "0:0:0.052" gives the groups "0" and "052".
        Matcher m = Pattern.compile(Pattern.quote(name) + " +(\\d+)  0:0:(\\d+)\\.(\\d+) +0:0:(\\d+)\\.(\\d+) +0:0:(\\d+)\\.(\\d+) +0:0:(\\d+)\\.(\\d+)").matcher(out);
        assertTrue(out, m.find());
        long[] f = new long[5];
        f[0] = Long.parseLong(m.group(1));
        for (int i = 1; i < 5; i++) {
            // Groups 2i and 2i+1 hold the seconds and millis of the i-th time; 1 and "052" give 1
            // × 1000 + 52 = 1052.
            f[i] = Long.parseLong(m.group(2 * i)) * 1000 + Long.parseLong(m.group(2 * i + 1));
        }
        return f;
    }

    private static void assertStartsAndStopsTimed(TestConsole c, Bundle b) throws Exception {
        // The wall-clock bracket around the three transitions bounds each event's timestamp
        // checked below.
        long before = System.currentTimeMillis();
        b.start();
        b.stop();
        b.start();
        long after = System.currentTimeMillis();
        String name = "test.slow [" + b.getBundleId() + "]";

        String out = c.run("benchmarks.ls");
        assertTrue(out, out.contains("Bundle start/stop times                  true     org.apache.felix.framework [0]"));

        out = c.run("benchmarks.details -v -n test.slow");
        long[] start = figures(out, name + " start");
        assertEquals(2, start[0]);
        // Two starts, each sleeping 50 ms: the minimum is at least 50, and the total covers min
        // plus max. The average is the total halved with integer division, so 52 and 55 give 107
        // and 53.
        assertTrue(out, start[3] >= 50 && start[4] >= start[3] && start[1] >= start[3] + start[4] && start[2] == start[1] / 2);
        long[] stop = figures(out, name + " stop");
        assertEquals(1, stop[0]);
        // A single stop makes total, minimum and maximum the same value of at least 20.
        assertTrue(out, stop[3] >= 20 && stop[1] == stop[3] && stop[4] == stop[3]);
        Matcher m = Pattern.compile(Pattern.quote(name) + " +(\\d+) +(started|stopped) in (\\d+) ms").matcher(out);
        int events = 0;
        while (m.find()) {
            long time = Long.parseLong(m.group(1));
            // Every event must fall within the bracket and last at least 20 ms, the shorter of the
            // two sleeps.
            assertTrue(out, time >= before && time <= after && Long.parseLong(m.group(3)) >= 20);
            events++;
        }
        // Two started events plus one stopped event.
        assertEquals(out, 3, events);

        // The first output line counts the collectors reset; afterwards the collector holds no
        // test.slow data.
        assertEquals("Processed benchmark collectors: 1", c.run("benchmarks.reset").split("\\R")[0]);
        out = c.run("benchmarks.details -v");
        assertFalse(out, out.contains("test.slow"));
    }

    @Test
    public void consoleUTimesBundles() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            assertStartsAndStopsTimed(c, install(c));
        }
    }

    @Test
    public void consoleMTimesBundles() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertStartsAndStopsTimed(c, install(c));
        }
    }

    /** Toggle stops and resumes collecting; the options choose the sections; a selection picks collectors by their bundle. */
    @Test
    public void optionsToggleAndSelection() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.U)) {
            Bundle b = install(c);
            // The collector belongs to bundle 0, so toggling 0 pauses it and the listing shows
            // false.
            assertEquals("Processed benchmark collectors: 1", c.run("benchmarks.toggle 0").split("\\R")[0]);
            assertTrue(c.run("benchmarks.ls").contains("false    org.apache.felix.framework [0]"));
            b.start();
            // The start happened while collecting was paused, so nothing was recorded for it.
            assertFalse(c.run("benchmarks.details -v").contains("test.slow"));
            c.run("benchmarks.toggle");
            // Collecting was resumed by the toggle without arguments, so only this stop gets
            // recorded.
            b.stop();

            // no option: benchmarks only; -m: measurements only; -n matches module or text
            String out = c.run("benchmarks.details");
            assertTrue(out, out.contains("Benchmarks for: Bundle start/stop times") && out.contains(" stop "));
            // The only start was unrecorded, so no " start " line appears even in the benchmark
            // section.
            assertFalse(out, out.contains("Measurements for:") || out.contains(" start "));
            out = c.run("benchmarks.details -m -n stopped");
            assertTrue(out, out.contains("Measurements for:") && out.contains("stopped in "));
            assertFalse(out, out.contains("Benchmarks for:"));
            // Only a stopped event was recorded, so filtering on "started" finds nothing for the
            // bundle.
            assertFalse(c.run("benchmarks.details -v -n started").contains("test.slow"));

            // a bundle that registers no collector: nothing listed, nothing reset
            String id = String.valueOf(b.getBundleId());
            out = c.run("benchmarks.details -v " + id);
            assertFalse(out, out.contains("for:"));
            assertEquals("Processed benchmark collectors: 0", c.run("benchmarks.reset " + id).split("\\R")[0]);
            assertEquals("Processed benchmark collectors: 0", c.run("benchmarks.toggle " + id).split("\\R")[0]);
            // a selection that matches no bundle selects no collector, so the data below is kept
            assertFalse(c.run("benchmarks.details -v nosuch").contains("for:"));
            assertEquals("Processed benchmark collectors: 0", c.run("benchmarks.reset nosuch").split("\\R")[0]);
            assertEquals("Processed benchmark collectors: 0", c.run("benchmarks.toggle nosuch").split("\\R")[0]);
            out = c.run("benchmarks.details -v 0");
            // The no-op reset and toggle above left the recorded stop in place.
            assertTrue(out, out.contains("test.slow [" + id + "] stop") && out.contains("stopped in "));
        }
    }
}
