/*
 * Provides a "benchmarks" console command group over BenchmarkCollector services: listing
 * collectors, printing benchmark tables and filtered measurements, and resetting or toggling
 * collectors. init opens a tracker for the collector service and every command reads collectors
 * through it, so init has to run before executeCommand; close releases that tracker and then the
 * inherited ones. Bundle arguments are resolved by BundleUtils.getBundles and matched against the
 * bundle that registered each collector, and with no arguments every tracked collector is used.
 * Output is laid out in fixed-width columns through the inherited print helper.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The class implements Benchmark and Measurements related commands.
 */
public class BenchmarkCommands extends AbstractCommands {

    private static final String GROUP_NAME = "benchmarks";
    /**
     * Each array holds the full command name and then its alias, matched ignoring case.
     */
    private static final String[] LIST_PROVIDERS = {"list", "ls"};
    private static final String[] MEASUREMENTS = {"measurements", "m"};
    private static final String[] BENCHMARKS = {"benchmarks", "b"};
    private static final String[] RESET = {"reset", "r"};
    private static final String[] TOGGLE = {"toggle", "t"};
    
    /**
     * Pairs of parameter syntax and description for the help text; MEASUREMENTS_PARAMS holds three
     * such pairs.
     */
    private static final String[] BUNDLE_PARAMS = {"[bundle]*",
            "The ID, part of symbolic name or location of the bundle which benchmarks you like to operate with"};
    private static final String[] MEASUREMENTS_PARAMS = {"<bundle>",
            "The ID, part of symbolic name or location of the bundle which benchmarks you like to operate with",
            "[-m module]*", "This filter will list only measurements, that comes from the specified module",
            "[-s search]*", "This filter will search the measurements text for the given search substring"};
    
    /**
     * Static, so the help table built by getCommandsInfo is shared by every instance.
     */
    private static CommandInfo[] commandInfos = null;
    
    /**
     * Tracks every registered BenchmarkCollector; set by init and cleared by close.
     */
    private ServiceTracker tracker;
    
    public BenchmarkCommands(BundleContext bc) {
        super(bc, GROUP_NAME, "Holds the Benchmarks and Measurements commands");
    }

    @Override
    public boolean init() {
        tracker = new ServiceTracker(bundleContext, BenchmarkCollector.class.getName(), null);
        tracker.open();
        // Always returns true, so the group starts even with no collector registered; the tracker
        // picks up collectors as they appear.
        return true;
    }
    
    @Override
    public void close() {
        // Closes this class's own tracker before the inherited close releases the trackers in the
        // services map.
        if (null != tracker) {
            tracker.close();
            tracker = null;
        }
        super.close();
    }

    public CommandInfo[] getCommandsInfo() {
        if (null == commandInfos) {
            commandInfos = new CommandInfo[5];
            commandInfos[0] = new CommandInfo(LIST_PROVIDERS, "List all bundles that provides benchmarks/measurements", null);
            commandInfos[1] = new CommandInfo(BENCHMARKS, "List collected benchmarks for all bundles, or only for the selected one(s)", BUNDLE_PARAMS);
            commandInfos[2] = new CommandInfo(MEASUREMENTS, "List all measurements collected by the selected bundle." +
                    " Filter by module or text search", MEASUREMENTS_PARAMS);
            commandInfos[3] = new CommandInfo(RESET, "Resets collected benchmarks and measurement for all bundles or only for the selected one(s)", BUNDLE_PARAMS);
            commandInfos[4] = new CommandInfo(TOGGLE, "Toggles enabled flag on benchmark collectors for all bundles or only for the selected one(s)", BUNDLE_PARAMS);
        }
        return commandInfos;
    }

    /**
     * list ignores params; reset, toggle and benchmarks take zero or more bundle patterns, where
     * none means every collector; measurements needs at least a bundle pattern.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        if (LIST_PROVIDERS[0].equalsIgnoreCase(command) ||
                LIST_PROVIDERS[1].equalsIgnoreCase(command)) {
            listProviders(writer);
        } else if (RESET[0].equalsIgnoreCase(command) ||
                RESET[1].equalsIgnoreCase(command)) {
            reset(params, writer);
        } else if (TOGGLE[0].equalsIgnoreCase(command) ||
                TOGGLE[1].equalsIgnoreCase(command)) {
            toggleEnabled(params, writer);
        } else if (BENCHMARKS[0].equalsIgnoreCase(command) ||
                BENCHMARKS[1].equalsIgnoreCase(command)) {
            benchmarks(params, writer);
        } else if (MEASUREMENTS[0].equalsIgnoreCase(command) ||
                MEASUREMENTS[1].equalsIgnoreCase(command)) {
            if (params.length < 1) {
                writer.println("Incorrect parameters count!");
            } else {
                measurements(params, writer);
            }
        } else {
            writer.println(NLS.fmt("No such command: {0}!", command));
        }
    }
    
    private void listProviders(PrintStream out) {
        // Null when nothing is tracked; the loop condition then leaves only the header printed.
        ServiceReference[] refs = tracker.getServiceReferences();
        
        out.println("Bundle ID  Benchmark Name                          Enabled Bundle");
        PCommandsUtils.printChars(out, '-', 80, true);
        for (int i = 0; refs != null && i < refs.length; i++) {
            ServiceReference ref = refs[i];
            Bundle bundle = ref.getBundle();
            BenchmarkCollector bench = (BenchmarkCollector)tracker.getService(ref);
            // null when the collector went away after the references were read
            if (null == bench) {
                continue;
            }
            // Widths 11, 40 and 8 line up with the header columns above.
            print(out, 11, String.valueOf(bundle.getBundleId()));
            print(out, 40, bench.getName());
            print(out, 8, String.valueOf(bench.isEnabled()));
            out.println(BundleUtils.getBundleName(bundle));
        }
    }
    
    /**
     * params[0] selects the bundle and the remaining tokens are filter options parsed by Filter,
     * which throws IllegalArgumentException on anything but -m or -s. Each collector of the
     * matching bundles gets its own table followed by two blank lines.
     */
    private void measurements(String[] params, PrintStream out) {
        String[] bundle = {params[0]};
        Filter filter = new Filter(params);
        for (BenchmarkCollector collector : getBenchmarkCollectors(bundle)) {
            out.println("Module                        Time Stamp          Message");
            PCommandsUtils.printChars(out, '-', 60, true);
            for (MeasurementsEntry e : collector.getMeasurementsEntries()) {
                if (filter.matches(e)) {
                    print(out, 30, e.getModule());
                    print(out, 20, String.valueOf(e.getTimeStamp()));
                    out.println(e.getText());
                }
            }
            out.println();
            out.println();
        }
    }
    
    private void reset(String[] params, PrintStream out) {
        int count = 0;
        // With no params every tracked collector is reset; the count reports how many were
        // processed, 0 when the patterns matched no bundle.
        for (BenchmarkCollector b : getBenchmarkCollectors(params)) {
            b.reset();
            count++;
        }
        out.println(NLS.fmt("Processed benchmark collectors: {0}", String.valueOf(count)));
    }
    
    private void toggleEnabled(String[] params, PrintStream out) {
        int count = 0;
        for (BenchmarkCollector b : getBenchmarkCollectors(params)) {
            // Each collector is flipped on its own, so collectors in mixed states stay mixed after
            // a toggle.
            b.setEnabled(!b.isEnabled());
            count++;
        }
        out.println(NLS.fmt("Processed benchmark collectors: {0}", String.valueOf(count)));
    }
    
    /**
     * Prints one table per collector with count, total, average, minimum and maximum duration,
     * each time formatted by duration.
     */
    private void benchmarks(String[] params, PrintStream out) {
        for (BenchmarkCollector collector : getBenchmarkCollectors(params)) {
            out.println(NLS.fmt("Benchmarks for {0}", collector.getName()));
            out.println("Module                        Count     Total_Time       Average_Duration Minimum_Duration Maximum_Duration");
            PCommandsUtils.printChars(out, '-', 107, true);
            for (BenchmarkEntry e : collector.getBenchmarkEntries()) {
                print(out, 30, e.getName());
                print(out, 10, String.valueOf(e.getCount()));
                print(out, 17, duration(e.getTotalTime()));
                // The average is total time divided by count with integer division, e.g. 1000 over
                // 3 entries gives 333.
                print(out, 17, duration(e.getTotalTime()/e.getCount()));
                print(out, 17, duration(e.getMinDuration()));
                print(out, 17, duration(e.getMaxDuration()));
                // Ends the row; the second println leaves a blank line after every entry.
                out.println();
                out.println();
            }
        }
    }

    /* Returns the time span as string */
    private static final String duration(final long time) {
        // Splits a millisecond count into days, hours, minutes, seconds and milliseconds without
        // zero padding. For 3723004: 3723 seconds and ms 4, sec 3, then 62 minutes leaves min 2,
        // then 1 hour gives hrs 1 and days 0, so the result is "1:2:3.4".
        long diffInSeconds = time / 1000;
        long ms = (time % 1000);
        long sec = diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long min = (diffInSeconds /= 60) >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long hrs = (diffInSeconds /= 60) >= 24 ? diffInSeconds % 24 : diffInSeconds;
        long days = diffInSeconds /= 24;
        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
            // Days appear only when nonzero: 90000000 ms gives 25 hours, so hrs 1, days 1 and
            // "1T1:0:0.0".
            if (days > 0) {
                sb.append(days).append('T');
            }
            sb.append(hrs).append(':').append(min).append(':').append(sec).append('.').append(ms);
        }
        return sb.toString();
    }
    
    /**
     * With patterns, a collector is kept only if its registering bundle is among the bundles the
     * patterns resolve to; if resolution returns null the result is empty. Without patterns every
     * tracked collector is returned. The result is a new list and is never null.
     */
    final List<BenchmarkCollector> getBenchmarkCollectors(String[] patterns) {
        List<BenchmarkCollector> ret = new ArrayList<BenchmarkCollector>();
        List<Bundle> bundlesList = null;
        if (patterns != null && patterns.length > 0) {
            Bundle[] bundles = BundleUtils.getBundles(patterns, bundleContext);
            if (bundles != null) {
                // The array view is used only for contains checks against each reference's bundle.
                bundlesList = Arrays.asList(bundles);
                ServiceReference[] refs = tracker.getServiceReferences();
                for (int i = 0; refs != null && i < refs.length; i++) {
                    ServiceReference ref = refs[i];
                    // null when the collector went away after the references were read
                    BenchmarkCollector collector = (BenchmarkCollector)tracker.getService(ref);
                    if (null != collector && bundlesList.contains(ref.getBundle())) {
                        ret.add(collector);
                    }
                }
            }
        }
        else {
            // the tracker returns null when no collectors are registered
            Object[] tracked = tracker.getServices();
            if (tracked != null) {
                List services = Arrays.asList(tracked);
                ret.addAll(services);
            }
        }
        return ret;
    }
    
    /**
     * Holds the measurements options after the bundle pattern: each -m adds an exact module name
     * and each -s a text substring, both taken from the next token.
     */
    class Filter {
        final List<String> modules = new ArrayList<String>();
        final List<String> searches = new ArrayList<String>();
        
        Filter(String[] params) {
            // Starts at 1 because params[0] is the bundle pattern, not an option.
            for (int i = 1; params != null && i < params.length; i++) {
                if ("-m".equals(params[i])) {
                    modules.add(params[++i]);
                }
                else if ("-s".equals(params[i])) {
                    searches.add(params[++i]);
                }
                else {
                    throw new IllegalArgumentException("Invalid option: " + params[i]);
                }
            }
        }
        
        /**
         * An entry passes if its module is in the -m list, or no -m was given, and its text
         * contains any -s substring, or no -s was given; null text passes the search test. With
         * "-m net -s timeout", an entry from module net reading "read timeout" matches, while one
         * from module io does not.
         */
        boolean matches(MeasurementsEntry e) {
            if (!modules.isEmpty() && !modules.contains(e.getModule())) {
                return false;
            }
            String text = e.getText();
            if (!searches.isEmpty() && text != null) {
                for (String pattern : searches) {
                    if (text.indexOf(pattern) >= 0) {
                        return true;
                    }
                }
                return false;
            }
            
            return true;
        }
    }

}
