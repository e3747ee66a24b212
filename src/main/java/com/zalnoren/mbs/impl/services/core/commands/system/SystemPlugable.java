/*
 * Registers an "info" command set whose details command prints framework uptime and properties, OS
 * and JVM properties with the classpath, memory figures, a thread-group tree and raw thread
 * stacks, each section chosen by a boolean option. The threads and memory commands are fixed
 * shortcuts into details. Every section pulls its data on demand from the SystemServiceImpl
 * created in the constructor, either as a property Dictionary or as a RuntimeInfo selected by a
 * constant. Before the thread tree is printed, threads tagged with a bundle id are moved out of
 * the pool group into a group named after that bundle's location.
 */
package com.zalnoren.mbs.impl.services.core.commands.system;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.threads.ThreadStackUtils;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide the implementation of the system command extension.
 */
public class SystemPlugable extends BuiltinCommands {

    /**
     * Service supplying the system properties and runtime information.
     */
    protected SystemServiceImpl systemService;
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemPlugable.class.getName());
    
    /**
     * The command set is registered under the name "info"; the service created here is the only
     * data source for all sections.
     */
    public SystemPlugable(BundleContext bc) {
        super(bc, "info", "Holds the Framework information commands.");
        
        systemService = new SystemServiceImpl(bc);
    }

    @Override
    public boolean init() {
    	return true;
    }    

    @Override
	public CommandInfo[] getCommandsInfo() {
        // One CommandInfo lists all six command names together with the seven options that details
        // accepts.
        CommandInfo toReturn = new CommandInfo(new String[]{
		        		"details","d",
		        		"threads","th",
		        		"memory","mem"},
		        		"Prints the selected information." +        		
		        		"The th and threads aliases print thread information (Ignores other options)." +
		        		"The mem and memory aliases print memory information (Ignores other options).",
                    new String[]{
		                	"-f","Print framework information.",
		                	"-o","Print OS information.",
		                	"-j","Print java information.",
		                	"-t","Print threads information.",
		                	"-ts", "Print threads state and stack traces.",
		                	"-m","Print memory information.",
		                	"-v","Verbosely print all information above."
                	});
        return new CommandInfo[]{toReturn};
    }

    /**
     * All seven option parameters are accepted but ignored; only the thread section is printed.
     */
    @Command(description = "", aliases = { "th" })
    public void threads(PrintStream stream,
		    @Option(name = "f", def = "false", description = "Print framework information.") boolean fw,
		    @Option(name = "o", def = "false", description = "Print OS information.") boolean os,
		    @Option(name = "j", def = "false", description = "Print java information.") boolean java,
		    @Option(name = "t", def = "false", description = "Print threads information.") boolean threads,
		    @Option(name = "ts", def = "false", description = "Print threads states and stack traces") boolean threadStacks,
		    @Option(name = "m", def = "false", description = "Print memory information.") boolean mem,
		    @Option(name = "v", def = "false", description = "Verbosely print all information above.") boolean verbose) {
    	details(stream, false, false, false, true, false, false, false);
    }
    
    /**
     * Same as threads, but only the memory section is printed.
     */
    @Command(description = "", aliases = { "mem"})
    public void memory(PrintStream stream,
		    @Option(name = "f", def = "false", description = "Print framework information.") boolean fw,
		    @Option(name = "o", def = "false", description = "Print OS information.") boolean os,
		    @Option(name = "j", def = "false", description = "Print java information.") boolean java,
		    @Option(name = "t", def = "false", description = "Print threads information.") boolean threads,
		    @Option(name = "ts", def = "false", description = "Print threads states and stack traces") boolean threadStacks,
		    @Option(name = "m", def = "false", description = "Print memory information.") boolean mem,
		    @Option(name = "v", def = "false", description = "Verbosely print all information above.") boolean verbose) {
    	details(stream, false, false, false, false, false, true, false);
    }

    @Command(description = "Prints the selected information. If no options are set, prints framework information.", aliases = { "d"})
    public void details(PrintStream stream, 
    		            @Option(name = "f", def = "false", description = "Print framework information.") boolean fw,
					    @Option(name = "o", def = "false", description = "Print OS information.") boolean os,
					    @Option(name = "j", def = "false", description = "Print java information.") boolean java,
					    @Option(name = "t", def = "false", description = "Print threads information.") boolean threads,
					    @Option(name = "ts", def = "false", description = "Print threads state and stack traces") boolean threadStacks,
					    @Option(name = "m", def = "false", description = "Print memory information.") boolean mem,
					    @Option(name = "v", def = "false", description = "Verbosely print all information above.") boolean verbose) {
    	
    	if (!fw && !os && !java && !threads && !threadStacks && !mem && !verbose) {
    		//If none of the options is set the command will print only framework information
    		fw = true;
    	}
    	
    	if (verbose) {
    		//All the information is printed when the -v option is set.
    		mem = true;
    		threads = true;
    		threadStacks = true;
    		java = true;
    		os = true;
    		fw = true;
    	}
    	
    	if (fw) {
            //print framework information
            long startTime = new Long(PropertyUtils.getProperty(bundleContext, "mbs.starttime", "0")).longValue();
            // Both properties default to "0", and a value that is not a decimal long makes the
            // Long constructor throw NumberFormatException. The start time is read as epoch
            // milliseconds for Date.
            long duration = new Long(PropertyUtils.getProperty(bundleContext, "mbs.starttime.tick", "0")).longValue();
            
            // Uptime is the current tick minus the tick recorded at start, and it is treated as
            // milliseconds below.
            duration = Time.getTick() - duration;
            
            println("Framework uptime info");
            dashLine();
            
            Date startDate = new Date(startTime);
            
            // Formatted with the default locale and time zone.
            println("Started %s", new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy").format(startDate));
            
	        // Each unit is the total in that unit minus what the larger unit already covers. For
	        // example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, printed as "Up for:
	        // 1 days, 1 hours, 1 minutes, 1 seconds". Days and hours are omitted when zero;
	        // minutes and seconds are always printed.
	        long days = TimeUnit.MILLISECONDS.toDays(duration);
	        long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
	        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
	        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
	        
	        println("Up for: " + (days > 0 ? (days + " days, ") : "") +
	        		(hours > 0 ? (hours + " hours, ") : "") +
	        		minutes + " minutes, " + seconds + " seconds");
	        println("");
	        
	        println("Framework System Properties:");
	        dashLine();
	        print(systemService.getProperties(SystemServiceImpl.FRAMEWORK));
        }
        
        if (os) {
        	//print operating system properties
        	println("OS System Properties:");
            dashLine();
            print(systemService.getProperties(SystemServiceImpl.OS));
        }
        
        if (java) {
        	println("JVM System Properties:");
            dashLine();
            print(systemService.getProperties(SystemServiceImpl.JVM));
            printClasspath();
        }
                
        if (mem) {
            //print memory information
            println("Memory Information");
            dashLine();
            // Values are printed as stored in RuntimeInfo, without unit conversion, with each
            // label left-aligned in a 40-character column.
            RuntimeInfo runtimeInfo = systemService.getRuntimeInfo(SystemServiceImpl.MEMORY);
            println("%-40s %s", new Object[] {"Used",String.valueOf(runtimeInfo.memoryUsage)});
            println("%-40s %s", new Object[] {"Total",String.valueOf(runtimeInfo.totalMemory)});
            println("%-40s %s", new Object[] {"Free",String.valueOf(runtimeInfo.freeMemory)});
        }
        
        if (threads) {
        	//print runtime thread information
            threadsPerformed(true, stream);
        }
        
        if (threadStacks) {
        	//print thread stack states
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// The dump is collected in memory and printed as one string decoded with the platform
        	// default charset.
        	ThreadStackUtils.logThreadDump(baos);
            println("%s", new String(baos.toByteArray()));
        }
    }
    
    /**
     * Fetches a fresh thread snapshot and, when modifyPool is true, regroups bundle-tagged pool
     * threads first. modifyPool is then reused to record whether any thread moved, which decides
     * whether the closing note is printed. The tree itself is written straight to stream, while
     * headings go through the inherited println.
     */
    private void threadsPerformed(boolean modifyPool, PrintStream stream) {
        ThreadGroupInfo info = systemService.getRuntimeInfo(SystemServiceImpl.THREADS).threadsInfo;

        if (modifyPool) {
            modifyPool = modifyPoolThreads(info);
        }

        println("Runtime Threads Info");
        dashLine();

        println("Format : <thread group name>");
        println("           <thread name>, <priority>");
        printThreadInfo(info, stream, 0);
        
        if (modifyPool) {
            println("\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.");
        }
    }
    
    /**
     * Prints the group as /name indented by offs spaces, then its threads and subgroups two spaces
     * deeper, recursing. A root at 0 prints its threads at 2 and a child group's threads at 4.
     */
    private static void printThreadInfo(ThreadGroupInfo info, 
    		PrintStream stream, int offs) {
    	PCommandsUtils.printChars(stream, ' ', offs, false);
        stream.print('/');
        stream.println(info.name);
        offs += 2;
        if (info.activeThreads != null) {
            for (int i = 0; i < info.activeThreads.length; i++) {
            	PCommandsUtils.printChars(stream, ' ', offs, false);
                stream.println(info.activeThreads[i]);
            }
        }

        if (info.subGroupsInfo != null) {
            for (int i = 0; i < info.subGroupsInfo.length; i++) {
                printThreadInfo(info.subGroupsInfo[i], stream, offs);
            }
        }
    }

    /**
     * Moves each pool thread whose text contains "(Bundle <id>)" into the group named after that
     * bundle, and returns true if at least one was moved. Returns false at once when the root has
     * no subgroups.
     */
    private boolean modifyPoolThreads(ThreadGroupInfo info) {
        boolean modified = false;
        if (info.subGroupsInfo != null) {
        	try {
	            // main is the first root subgroup whose name contains "main". The pool is main's
	            // subgroup containing this bundle's location, or main itself when none matches.
	            ThreadGroupInfo main = getGroupByName(info, "main");
	            ThreadGroupInfo thPool = null;
	            if (main != null && main.subGroupsInfo != null) {
	                thPool = getGroupByName(main, bundleContext.getBundle().getLocation());
	            }
	            if (thPool == null) {
	                thPool = main;
	            }
	
	            if (thPool != null) {
	            	String bundleMarker = "(Bundle ";
	                for (int i = 0; i < thPool.activeThreads.length; i++) {
                        if (thPool.activeThreads[i].indexOf(bundleMarker) > -1) {
                        	String thName = thPool.activeThreads[i];
                        	// The id is the text between the marker and the first ')', and the
                        	// displayed name is everything before the marker. An id with no
                        	// installed bundle maps to the group name "system".
                        	String idStr = thName.substring(thName.indexOf(bundleMarker) + bundleMarker.length(), thName.indexOf(')'));
                        	String thRealName = thName.substring(0, thName.indexOf(bundleMarker));
                        	Bundle gBundle = bundleContext.getBundle(Long.parseLong(idStr));
                        	
                        	String groupName = null != gBundle ? gBundle.getLocation() : "system";
                        	// The target is looked up only among main's direct subgroups, by
                        	// substring of the group name.
                        	ThreadGroupInfo target = getGroupByName(main, groupName);
                        	
	                        if (target != null) {
	                        	if (target.activeThreads == null) {
	                                target.activeThreads = new String[1];
	                                target.activeThreads[0] = thRealName;
	                            } else {
	                                // Inserts after any equal names so the list stays sorted;
	                                // adding b to [a, c] stops j at c and yields [a, b, c].
	                                int j = 0;
	                                while (j < target.activeThreads.length && thRealName.compareTo(target.activeThreads[j]) >= 0) {
	                                    j++;
	                                }
	
	                                String[] newThreads = new String[target.activeThreads.length + 1];
	                                newThreads[j] = thRealName;
	                                System.arraycopy(target.activeThreads, 0, newThreads, 0, j);
	                                System.arraycopy(target.activeThreads, j, newThreads, j + 1, target.activeThreads.length - j);
	                                target.activeThreads = newThreads;
	                            }
	                        } else {
	                            // No matching group exists, so one is created with this single
	                            // thread and inserted into main's subgroups at the position given
	                            // by SystemServiceImpl.compare.
	                            target = new ThreadGroupInfo();
	                            target.name = groupName;
	                            target.activeThreads = new String[1];
	                            target.activeThreads[0] = thRealName;
	
	                            if (main.subGroupsInfo != null) {
	                                int j = 0;
	                                while (j < main.subGroupsInfo.length && SystemServiceImpl.compare(target, main.subGroupsInfo[j]) >= 0) {
	                                    j++;
	                                }
	
	                                ThreadGroupInfo[] newGroups = new ThreadGroupInfo[main.subGroupsInfo.length + 1];
	                                newGroups[j] = target;
	                                System.arraycopy(main.subGroupsInfo, 0, newGroups, 0, j);
	                                System.arraycopy(main.subGroupsInfo, j, newGroups, j + 1, main.subGroupsInfo.length - j);
	                                main.subGroupsInfo = newGroups;
	                            } else {
	                                // When main had no subgroups, the new group becomes its only
	                                // one.
	                                main.subGroupsInfo = new ThreadGroupInfo[] {target};
	                            }
	                        }
	
	                        // The moved thread is cut from the pool, and i is decremented so the
	                        // element shifted into slot i is examined next.
	                        String[] newThPool = new String[thPool.activeThreads.length - 1];
	                        System.arraycopy(thPool.activeThreads, 0, newThPool, 0, i);
	                        System.arraycopy(thPool.activeThreads, i + 1, newThPool, i, thPool.activeThreads.length - i - 1);
	                        thPool.activeThreads = newThPool;
	                        modified = true;
	                        i--;
                        }
	                }
	            }
        	} catch (Exception exc) {
        		// Any exception, such as one from a non-numeric id, is logged. Moves already done
        		// stay in place, and the method returns whether any happened.
        		LOGGER.error("Error modifying thread pool", exc);
        	}
        }
        
        return modified;
    }

    /**
     * Matches by substring, not equality, and searches only direct subgroups, returning the first
     * hit or null.
     */
    private ThreadGroupInfo getGroupByName(ThreadGroupInfo info, String name) {
        if (info.subGroupsInfo != null) {
            for (int i = 0; i < info.subGroupsInfo.length; i++) {
                if (info.subGroupsInfo[i].name.indexOf(name) > -1) {
                    return info.subGroupsInfo[i];
                }
            }
        }

        return null;
    }
    
    private void printClasspath() {
        println("JVM's classpath :");
        dashLine();

        String[] classpath = systemService.getRuntimeInfo(SystemServiceImpl.CLASSPATH).classpath;
        // A null or empty classpath prints "n/a" instead of entries.
        if (classpath != null && classpath.length > 0) {
            for (String entry : classpath) {
                println("  %s",entry);
            }
        } else {
            println("  n/a");
        }
        println("");
    }
    
	void print(Dictionary headers) {
		Enumeration enumeration = headers.keys();
		
        Object[] keys = Collections.list(enumeration).toArray();
        // Keys are sorted so the output order is stable. Arrays.sort needs them mutually
        // comparable, so mixed key types would throw ClassCastException.
        Arrays.sort(keys);
        for (Object key : keys) {
        	println("%-40s %s", key, headers.get(key));
        }
        println("");
	}
}
