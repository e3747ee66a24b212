/*
 * Provides the "benchmarks" shell commands over every BenchmarkCollector service seen by one
 * tracker: listing collectors, printing their benchmark and measurement entries, resetting them,
 * and flipping their enabled flag. init must run first because every command reads the tracker it
 * creates. All per-bundle work goes through getBenchmarkCollectors, which narrows the tracked
 * collectors to the selected bundles or returns all of them. listBenchmarks and listMeasurements
 * then print one table section per collector that has entries, filtered by an optional name
 * substring.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class BenchmarkCommands extends BuiltinCommands
{
    /**
     * Created in init and shared by all commands, and it is the only source of collectors in this
     * class.
     */
    private ServiceTracker<BenchmarkCollector, BenchmarkCollector> tracker;
  
    public BenchmarkCommands(BundleContext bc) {
        super(bc, "benchmarks", "Holds the Benchmarks and Measurements commands.");
    }
    
    public boolean init() {
        tracker = getServiceTracker(BenchmarkCollector.class);
        // Always returns true, so this command set stays available with zero collectors, and the
        // commands then print n/a or process none.
        return true;
    }
   
    @Command(description = "List the bundles providing benchmarks/measurements.")
    public void ls() {        
        ServiceReference<BenchmarkCollector>[] refs = tracker.getServiceReferences();
        if(null == refs) {
            println("n/a");
        } else {
            println("%-40s %-8s %s", NAME, "Enabled", BUNDLE);
            dashLine();
            for (ServiceReference<BenchmarkCollector> ref : refs) {
                Bundle bundle = ref.getBundle();
                // The tracker returns null if the collector goes away after the references are
                // read; such a collector is skipped.
                BenchmarkCollector bench = tracker.getService( ref );
                if (null == bench) {
                    continue;
                }
                println("%-40s %-8s %s",
                        bench.getName(),
                        String.valueOf( bench.isEnabled() ), 
                        BundleUtils.toString(bundle));                
            }
        }
    }    
    
    @Command(description = "List the benchmarks and|or measurements for the selected bundle(s).", aliases = "d")
    public void details(@Option(name = "b", def = "false", description = "Print detailed information about the collected benchmarks.")boolean doBench,
              @Option(name = "m", def = "false", description = "Print detailed information about the collected measurements.")boolean doMeasures,
              @Option(name = "n", def = "", description = "The name of benchmark or measurements entry to print. Sub-string match is used.")String name,
              @Option(name = "v", def = "false", description = "Verbose output, implies -b and -m") boolean verbose,
              @Argument(required = false, description = "The bundles. If not set - all bundles are assumed.") Bundle [] bundles) {

        // Option resolution: -v turns on both tables. With neither -b nor -m, only the benchmark
        // table is printed, so -m by itself prints only measurements.
        if(verbose) {
            doMeasures = true;
            doBench = true;
        }
        if(!doBench && !doMeasures) {
            doBench = true;
        }
        // The empty default of -n becomes null, which both listing methods read as no name filter.
        if(name != null && name.length() == 0) {
            name = null;
        }
        
        if(doBench) {
            listBenchmarks(bundles, name);
        }
        
        if(doMeasures) {
            listMeasurements(bundles, name);
        }            
    }
    
    @Command(description = "Resets collected benchmarks and measurement for all bundles or for the selected one(s).")
    public void reset(@Argument(required = false, description = "The bundles. If not set - all bundles are assumed.") Bundle [] bundles) {
        // Counts the collectors visited and reports the number as a string, so with no collectors
        // it prints 0.
        int count = 0;
        for (BenchmarkCollector b : getBenchmarkCollectors(bundles)) {
            b.reset();
            ++ count;
        }
        println("Processed benchmark collectors: %s", String.valueOf(count));
    }
        
    @Command(description = "Toggles enabled flag on benchmarks collectors for all bundles or for the selected one(s).")
    public void toggle(@Argument(required = false, description = "The bundles. If not set - all bundles are assumed.") Bundle [] bundles) {
        int count = 0;
        for (BenchmarkCollector b : getBenchmarkCollectors(bundles)) {
            // Each collector flips on its own, so a mixed set stays mixed with every flag
            // inverted.
            b.setEnabled( ! b.isEnabled());
            ++ count;
        }
        println("Processed benchmark collectors: %s", String.valueOf(count));
    }
    
    
    private void listBenchmarks (Bundle [] bundles, String name) {
        println("%-30s %6s  %-12s %-12s %-12s %s", NAME, "Count", TIME, "Avg.Duration", "Min.Duration", "Max.Duration" );
        dashLine();
        // The header prints once before the loop, and a collector with a null or empty entry array
        // adds no section at all.
        for (BenchmarkCollector collector : getBenchmarkCollectors( bundles )) {
            BenchmarkEntry [] entries = collector.getBenchmarkEntries();
            if(null != entries && entries.length > 0) {
                println("Benchmarks for: %s", collector.getName());
                dashLine();
                for (BenchmarkEntry e : entries) {
                    if(name == null || e.getName().indexOf(name) >= 0) {
                        // The average is total divided by count, and a zero count is divided by 1
                        // so the total is shown instead of failing. For example, total 3000 with
                        // count 4 gives 750, which duration prints as 0:0:0.750.
                        println("%-30s %6s  %-12s %-12s %-12s %s",
                                e.getName(),
                                String.valueOf(e.getCount()),
                                duration(e.getTotalTime()),
                                duration(e.getTotalTime() / (e.getCount() == 0 ? 1 : e.getCount())),
                                duration(e.getMinDuration()),
                                duration(e.getMaxDuration()));
                    }
                }
            }
        }        
    }
    
    private void listMeasurements (Bundle [] bundles, String name) {
        println("%-30s %-20s %s", NAME, TIME, "Message");
        dashLine();
        for (BenchmarkCollector collector : getBenchmarkCollectors( bundles )) {
            MeasurementsEntry [] entries = collector.getMeasurementsEntries();
            if(null != entries && entries.length > 0) {
                println("Measurements for: %s", collector.getName());
                dashLine();
                for (MeasurementsEntry e : entries) {
                    String mod = e.getModule();
                    String txt = e.getText();
                    // A measurement is kept when the name occurs in its module or in its text. Its
                    // timestamp prints as a raw number, not through duration.
                    if(name == null || (mod.indexOf(name) >= 0 || txt.indexOf(name) >= 0)) {
                        println("%-30s %-20s %s", mod, String.valueOf(e.getTimeStamp()), txt);
                    }
                }
            }
        }
    }
    
    /**
     * Treats the value as milliseconds and splits it into days, hours, minutes, seconds and
     * milliseconds, with no zero padding. For 90061001: seconds 90061, ms 1, sec 1; minutes 1501
     * give min 1; hours 25 give hrs 1 and days 1, so the result is 1T1:1:1.1. Negative values are
     * clamped to 0 and print 0:0:0.0, and the day prefix appears only when days is above 0.
     */
    private static CharSequence duration(long time) {
        if(time < 0) {
            time = 0;
        }
        
        long diffInSeconds = time / 1000;
        long ms = time % 1000;
        // Each ternary gives the same value as a plain modulo, since a value below the limit is
        // its own remainder. The compound divisions carry the quotient on to the next unit.
        long sec = diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long min = (diffInSeconds /= 60) >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long hrs = (diffInSeconds /= 60) >= 24 ? diffInSeconds % 24 : diffInSeconds;
        long days = diffInSeconds /= 24;
        
        StringBuilder sb = new StringBuilder();
        if(days > 0) {
            sb.append(days).append('T');
        }
        sb
            .append(hrs).append(':')
            .append(min).append(':')
            .append(sec).append('.')
            .append(ms);
        return sb;
    }
    
    private List<BenchmarkCollector> getBenchmarkCollectors(Bundle[] bundles) {        
        List<BenchmarkCollector> ret = new ArrayList<BenchmarkCollector>();
        // With a selection, only collectors whose registering bundle is in the list are kept (none
        // when it matched no bundle); otherwise every tracked collector is returned.
        if(bundles != null) {
            // Membership uses Bundle equality, checked for each reference against the bundle that
            // registered it.
            List<Bundle> bundlesList = Arrays.asList(bundles);
            ServiceReference<BenchmarkCollector>[] refs = tracker.getServiceReferences();
            for (int i = 0; refs != null && i < refs.length; ++i) {
                ServiceReference<BenchmarkCollector> ref = refs[i];
                // null when the collector went away after the references were read
                BenchmarkCollector collector = tracker.getService( ref );
                if(null != collector && bundlesList.contains(ref.getBundle())) {
                    ret.add( collector );
                }
            }                          
        } else {
            // the tracker returns null when no collector is registered
            Object[] tracked = tracker.getServices();
            if(tracked != null) {
                // getServices returns Object[], so the raw list is what lets the elements be added
                // to the typed result.
                List services = Arrays.asList(tracked);
                ret.addAll( services );
            }
        }
        
        return ret;
    }
}
