/*
 * Implements the "info" command group, which prints framework, OS, JVM, memory and thread details
 * to a console stream. The details command picks sections from its flags, takes property
 * dictionaries and runtime snapshots from the SystemServiceImpl built in the constructor, and
 * prints them as aligned key/value rows. Memory output comes from the MemoryCommands service when
 * init obtained one, and from JVM runtime figures otherwise. For threads, the root thread group
 * tree is snapshotted, threads marked "(Bundle n)" are moved from the pool group into the group
 * named by that bundle's location, and the tree is printed indented by depth.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.mbs.framework.resman.j9.MemoryCommands;
import com.zalnoren.mbs.impl.services.core.commands.system.RuntimeInfo;
import com.zalnoren.mbs.impl.services.core.commands.system.SystemServiceImpl;
import com.zalnoren.mbs.impl.services.core.commands.system.ThreadGroupInfo;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.time.Time;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;

/**
 * Provides Platform commands.
 */
public class SystemPlugable extends BuiltinCommands {

    protected SystemServiceImpl systemService = null;

    /**
     * Stays null until init runs, and also when getService yields nothing; details then falls back
     * to the Runtime figures from SystemServiceImpl.
     */
    private MemoryCommands memory;


    public SystemPlugable(BundleContext bc) {
        super(bc, "info", "Holds the Framework information commands.");

        this.systemService = new SystemServiceImpl(bc);

    }


    /**
     * Called by PCommands when first registered as a PlugableCommands
     */
    @Override
    public boolean init() {
        memory = getService(MemoryCommands.class);
        return true;
    }


    @Command(description = "Prints the selected info.", aliases = { "d" }
    )
    public void details(PrintStream stream,
                         @Option(name="f", def="true", description="Print framework information.") boolean fw,
                         @Option(name="o", def="false", description="Optionally print OS information.") boolean os,
                         @Option(name="j", def="false", description="Optionally print java information.") boolean java,
                         @Option(name="t", def="false", description="Optionally print threads information.") boolean threads,
                         @Option(name="m", def="false", description="Optionally print memory information.") boolean mem,
                         @Option(name="v", def="false", description="Verbosly print all information above.") boolean verbose) {

        // Verbose turns on every section, overriding any flag that was explicitly set to false.
        if (verbose) {
            fw = true;
            os = true;
            java = true;
            threads = true;
            mem = true;
        }

        if (fw) {
            // Print the OSGi Framework's start time
            long startTime = new Long(PropertyUtils.getProperty(bundleContext, "mbs.starttime", "0")).longValue();
            // Both properties fall back to "0" when unset, so a missing tick makes the duration
            // below the raw current tick.
            long duration = new Long(PropertyUtils.getProperty(bundleContext, "mbs.starttime.tick", "0")).longValue();
            // Time elapsed since the tick recorded at framework start
            duration = Time.getTick() - duration;
            println("Framework uptime info");
            dashLine();
            // The uptime is the elapsed hours, minutes and seconds: a tick difference of 3723000 ms
            // prints as 01:02:03, and hours go on past 24.
            println("Started %tc, up for %02d:%02d:%02d%n", new Object[] {new Long(startTime),
                new Long(duration / 3600000), new Long(duration / 60000 % 60), new Long(duration / 1000 % 60)});

            println("Framework System Properties:");
            dashLine();
            print(systemService.getProperties(SystemServiceImpl.FRAMEWORK));

        }

        if (os) {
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
            println("Memory Information");
            dashLine();

            // Without the memory service only three figures are printed: used is total minus free,
            // as sampled by SystemServiceImpl.
            if (memory == null) {
                RuntimeInfo nfo = systemService.getRuntimeInfo(SystemServiceImpl.MEMORY);
                println("%-40s %s", new Object[] {"Used", String.valueOf(nfo.memoryUsage)});
                println("%-40s %s", new Object[] {"Total", String.valueOf(nfo.totalMemory)});
                println("%-40s %s", new Object[] {"Free", String.valueOf(nfo.freeMemory)});
            } else {
                memory.printAllMemorySpaceSegments(stream);
            }
        }

        if (threads) {
            // Passing true lets threadsPerformed regroup bundle-marked pool threads before
            // printing.
            threadsPerformed(true, stream);
        }
    }


    private void threadsPerformed(boolean modifyPool, PrintStream stream) {
        ThreadGroupInfo info = systemService.getRuntimeInfo(SystemServiceImpl.THREADS).threadsInfo;

        if (modifyPool) {
            // From here on modifyPool records whether any thread was actually moved, so the
            // closing note prints only after a real regrouping.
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


    private static void printThreadInfo(ThreadGroupInfo info, PrintStream stream, int offs) {
        // print the indent for the group
        PCommandsUtils.printChars(stream, ' ', offs, false);

        stream.print('/');
        stream.println(info.name);
        // Each nesting level adds two spaces: the root group prints at 0, its threads and direct
        // subgroups at 2, and their threads at 4.
        offs+=2;

        if (info.activeThreads != null) {
            for (int i=0; i < info.activeThreads.length; i++) {
                PCommandsUtils.printChars(stream, ' ', offs, false);

                stream.println(info.activeThreads[i]);
            }
        }

        if (info.subGroupsInfo != null) {
            for (int i=0; i < info.subGroupsInfo.length; i++) {
                printThreadInfo(info.subGroupsInfo[i], stream, offs);
            }
        }

    }


    /**
     * Looks up the "main" group under the root, then a subgroup of main whose name contains this
     * bundle's location, falling back to main itself as the pool. Any exception is printed and
     * ends the regrouping, keeping the moves already made.
     */
    private boolean modifyPoolThreads(ThreadGroupInfo info) {
        boolean modified = false;

        if (info.subGroupsInfo != null) {
            try {
                ThreadGroupInfo main = getGroupByName(info, "main");

                ThreadGroupInfo thPool = null;
                if (main.subGroupsInfo != null) {
                    thPool = getGroupByName(main, bundleContext.getBundle().getLocation());
                }

                if (thPool == null) {
                    thPool = main;
                }

                String bundleMarker = "(Bundle ";

                for (int i=0; i < thPool.activeThreads.length; i++) {
                    if (thPool.activeThreads[i].indexOf(bundleMarker) > -1) {
                        // this is bundle specific tread
                        String thName = thPool.activeThreads[i];

                        // The offset 8 is the length of "(Bundle ", so an entry "Worker(Bundle
                        // 12), Normal Priority" gives idStr "12" and thRealName "Worker"; the
                        // priority text is dropped from the moved entry.
                        String idStr = thName.substring(thName.indexOf(bundleMarker) + 8, thName.indexOf(')'));
                        String thRealName = thName.substring(0, thName.indexOf(bundleMarker));
                        String groupName = bundleContext.getBundle(Long.parseLong(idStr)).getLocation();

                        // The match is by substring, so the first subgroup of main whose name
                        // contains the location receives the thread.
                        ThreadGroupInfo target = getGroupByName(main, groupName);
                        if (target != null) {
                            if (target.activeThreads == null) {
                                target.activeThreads = new String[1];
                                target.activeThreads[0] = thRealName;
                            } else {
                                int j=0;
                                // find the position corresponding to the name ordering
                                for (; j < target.activeThreads.length && thRealName.compareTo(target.activeThreads[j]) >= 0; j++);

                                String[] newThreads = new String[target.activeThreads.length + 1];
                                newThreads[j] = thRealName;
                                System.arraycopy(target.activeThreads, 0, newThreads, 0, j);
                                System.arraycopy(target.activeThreads, j, newThreads, j + 1, target.activeThreads.length - j);
                                target.activeThreads = newThreads;
                            }
                        } else {
                            // No matching group exists, so a new one is made holding only the
                            // moved thread.
                            target = new ThreadGroupInfo();
                            target.name = groupName;
                            target.activeThreads = new String[1];
                            target.activeThreads[0] = thRealName;

                            if (main.subGroupsInfo != null) {
                                int j=0;
                                // find the position corresponding to the name ordering
                                for (; j < main.subGroupsInfo.length && SystemServiceImpl.compare(target, main.subGroupsInfo[j]) >= 0; j++);

                                ThreadGroupInfo[] newGroups = new ThreadGroupInfo[main.subGroupsInfo.length + 1];
                                newGroups[j] = target;
                                System.arraycopy(main.subGroupsInfo, 0, newGroups, 0, j);
                                System.arraycopy(main.subGroupsInfo, j, newGroups, j + 1, main.subGroupsInfo.length - j);
                                main.subGroupsInfo = newGroups;
                            } else {
                                main.subGroupsInfo = new ThreadGroupInfo[] {target};
                            }
                        }

                        // Removes entry i from the pool by copying the parts before and after it
                        // into an array one shorter.
                        String[] newThPool = new String[thPool.activeThreads.length - 1];
                        System.arraycopy(thPool.activeThreads, 0, newThPool, 0, i);
                        System.arraycopy(thPool.activeThreads, i + 1, newThPool, i, thPool.activeThreads.length - i - 1);
                        thPool.activeThreads = newThPool;

                        modified = true;
                        // Steps back because the next entry has shifted into slot i and still
                        // needs checking.
                        i--;
                    }
                }

            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return modified;
    }


    /**
     * Returns the first direct child whose name contains the given text, not an exact match; null
     * when there are no children or none match.
     */
    private ThreadGroupInfo getGroupByName(ThreadGroupInfo info, String name) {
        if (info.subGroupsInfo != null) {
            for (int i=0; i < info.subGroupsInfo.length; i++) {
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
        // SystemServiceImpl gives an empty array when java.class.path is unset, which prints as "
        // n/a".
        if (classpath == null || classpath.length <= 0) {
            println("  n/a");
        } else {
            for (String e : classpath) {
                println("  %s", new Object[] {e});
            }
        }
      println("");
    }


    /**
     * Prints one row per entry, sorted by key, with the key left-aligned in 40 characters, then a
     * blank line to separate sections.
     */
    void print(Dictionary headers) {
        Enumeration keyEnum = headers.keys();
        Object[] keyArray = Collections.list(keyEnum).toArray();
        Arrays.sort(keyArray);
        for (Object key : keyArray) {
             println("%-40s %s", new Object[]{key, headers.get(key)});
        }
        println("");
    }
}
