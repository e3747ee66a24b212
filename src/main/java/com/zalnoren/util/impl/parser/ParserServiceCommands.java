/*
 * Implements the "system" command group of a text command console: it describes its commands in a
 * shared sixteen-entry table and carries out a tokenized command line through
 * executeDefaultCommand, which picks a branch by first character, then by exact name, and hands
 * off to a private helper that prints to the given stream. Several helpers share state with the
 * parser service: cd, help and cmdlist read or clear parserService.currentGroupName, and dump
 * swaps System.out and System.err with parserService.fwriter. The instance also keeps its own
 * state across calls: the dump toggle, the last memory thread, and one event listener with a
 * registration flag per kind. close() undoes each of these before the base class closes.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.impl.services.core.commands.parser.StringParser;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Registered under GROUP_NAME like any pluggable group, but its commands run through
 * executeDefaultCommand, while the inherited doExecuteCommand route fails.
 */
class ParserServiceCommands extends AbstractCommands {
    /**
     * Passed to the base constructor, and compared ignoring case in doEnter, where it means "leave
     * every group" rather than "enter a group".
     */
    public static final String GROUP_NAME = "system";
    
    /**
     * True means the next dump call redirects the console streams; false means they are redirected
     * now and must be restored, which close also checks.
     */
    private boolean dumpState = true;
    /**
     * Kept so that dump and close can put back the streams that were active before any
     * redirection.
     */
    private final PrintStream systemOut;
    private final PrintStream systemErr;
    
    /**
     * The last memory thread started by meminfo; doMemInfo stops it before handling a new request,
     * and close stops it if it still runs.
     */
    private MemoryThread memThread;
    /**
     * Created on the first listen and reused after that, because the framework removes a listener
     * only by the same object that was added.
     */
    private ParserEventListener eventListener;
    /**
     * These three flags hold the state each listener kind should be in; listen flips them before
     * acting, and close reads them to know what to remove.
     */
    private boolean serviceListenerRegistered = false;
    private boolean bundleListenerRegistered = false;
    private boolean frameworkListenerRegistered = false;

    /**
     * The parser service to which these commands are associated.
     */
    private final ParserServiceImpl parserService;
    
    /**
     * Creates instance of this class.
     * @param parserService the parser service to which this commands
     * instance is associated.
     * @param systemOut the original stream used for printing in the system.out
     * @param systemErr the original stream used for printing in the system.err
     * @param bc BundleContext object
     */    
    ParserServiceCommands(ParserServiceImpl parserService, final PrintStream systemOut,
        final PrintStream systemErr, BundleContext bc) {
        // The same help text is printed as a fixed row for the system group by doGroups.
        super(bc, GROUP_NAME, "Holds the system commands");
        this.parserService = parserService;
        this.systemOut = systemOut;
        this.systemErr = systemErr;
    }
    
    /**
     * No setup is needed, so initialization always succeeds.
     */
    public boolean init() {
        return true;
    }
    
    /**
     * Shared by all instances and built lazily without locking; two threads may both build it, but
     * each builds identical contents, so either result is usable. It is published only when full.
     */
    private static volatile CommandInfo[] defaultCommandsInfo;
    
    /**
     * The order of the entries is the order in which cmdlist and help print commands; names[0] of
     * each entry is the name shown as the command, and any further names are its shortcuts.
     */
    public final CommandInfo[] getCommandsInfo(){
        if (defaultCommandsInfo == null) {
            // The array size must match the number of entries filled below; an unfilled slot would
            // be null and break the help and cmdlist printers. It is filled as a local array of the
            // same name and stored in the shared field once every slot is set.
            CommandInfo[] defaultCommandsInfo = new CommandInfo[16];
            // Each params array alternates a parameter form and its explanation, so it must have
            // an even length; the description printer skips an odd-length entry with an
            // "Unsupported commands format" line.
            defaultCommandsInfo[0] = new CommandInfo(
                new String[] { "help", "h", "?" },
                "Prints the help message for the current command group or " +
                "the help message of the optional parameter group name. Type help? for more details.", new String[] {
                    "[-d]", "Prints the description messages", 
                    "[-s]", "Prints the command shortcuts",
                    "NAME { NAME}", "Prints the help message for the specified group",
                    "missing", "Prints the help message for the current group."
                });
            defaultCommandsInfo[1] = new CommandInfo(
                new String[] { "cd" },
                "Changes the current command group", new String[] {
                    "NAME", "Enters the specified group",
                    ".. or missing", "Enter the SYSTEM group."     
                });
            defaultCommandsInfo[2] = new CommandInfo(
                new String[] { "groups", "gr" },
                "Prints all registered group names", StringParser.EMPTY_STRING_ARRAY);
            defaultCommandsInfo[3] = new CommandInfo(
                new String[] { "cmdlist", "cmdls" },
                "Prints all commands in the current group", StringParser.EMPTY_STRING_ARRAY);
            defaultCommandsInfo[4] = new CommandInfo(
                new String[] { "dump" },
                "Redirects the System.out to the current output", StringParser.EMPTY_STRING_ARRAY);
            defaultCommandsInfo[5] = new CommandInfo(
                new String[] { "exec" },
                "Reads and executes scripts", new String[] {
                    "LOCATION", "The location of the script for execution"
                });
            defaultCommandsInfo[6] = new CommandInfo(
                new String[] { "type" },
                "Reads and types scripts", new String[] {
                    "LOCATION", "The location of the script for typing"
                });
            defaultCommandsInfo[7] = new CommandInfo(
                new String[] { "set" },
                "Lists/changes system properties", new String[] {
                    "NAME", "Shows the property value",
                    "NAME=VALUE", "Sets the value to the specified property",
                    "-c, -C", "Lists all properties which contain the specified NAME",
                    "-s, -S", "Lists all properties which start with the specified NAME",
                    "-e, -E", "Lists all properties which end with the specified NAME",
                    "-r, -R", "Removes the property with the specified NAME",
                    "-i, -I", "Ignores the case when filtering properties",
                    "-f, -F", "Loads properties from the specified file",
                    "missing", "Lists all system properties."
                });
            defaultCommandsInfo[8] = new CommandInfo(
                new String[] { "meminfo", "mi" },
                "Starts/stops the memory info thread", new String[] {
                        "TIME", "Starts the thread with the specified interval (in seconds)",
                        "missing", "Stops the memory info thread"
                });
            defaultCommandsInfo[9] = new CommandInfo(
                new String[] { "listen" },
                "Adds/removes service/bundle/framework listener", new String[] {
                    "[-s], [-S]", "Changes the service listener state", 
                    "[-b], [-B]", "Changes the bundle listener state", 
                    "[-f], [-F]", "Changes the framework listener state",
                    "[-d], [-D]", "Prints detailed information for the received event",
                    "missing", "Changes all service, bundle and framework " +
                                                  "listener states"          
                });
            defaultCommandsInfo[10] = new CommandInfo(
                new String[] { "alias", "al" },
                "Manages the aliases", new String[] {
                    "NAME=CMD", "Sets the command as alias with the specified name",
                    "NAME", "Shows the command with the specified alias name (if exists)",
                    "[-d NAME]", "Deletes the specified alias",
                    "[-d]", "Deletes all aliases",
                    "missing", "Lists the available aliases"
                });
            // A null params array is allowed: the description printer replaces it with one blank
            // pair, so the command still gets a row.
            defaultCommandsInfo[11] = new CommandInfo(
                new String[] { "exit", "e" },
                "Exits the JVM process", null);
            defaultCommandsInfo[12] = new CommandInfo(
                new String[] { "gc" },
                "Calls garbage collector", null);
            defaultCommandsInfo[13] = new CommandInfo(
                new String[] { "platforminfo", "pi" },
                "Prints all information for the platform",
                new String[]{"[-f|-F NAME]", "Prints the information in the specified location"});
            defaultCommandsInfo[14] = new CommandInfo(
                new String[] { "resetthreadpool", "rstp" },
                "Resets idle threads in the Thread Pool Manager", null);
            defaultCommandsInfo[15] = new CommandInfo(
                new String[] { "listTimers", "lst" },
                "Prints the registered TimerListeners", null);
            // Publishing only after every slot is set keeps other threads from seeing null entries
            // through the volatile field.
            ParserServiceCommands.defaultCommandsInfo = defaultCommandsInfo;
        }
        // The local array is out of scope here, so this reads the shared field; a thread that lost
        // the build race returns the other thread's array, which has the same contents.
        return defaultCommandsInfo; 
    }
    
    /**
     * Any call fails with an unchecked exception; this group's commands are carried out by
     * executeDefaultCommand instead.
     */
    protected void doExecuteCommand(String command, String[] params, PrintStream writer) {
        throw new RuntimeException();
    }
    
    /**
     * Executes the commands which are supported by the system group.
     * @param commandTokens the command name followed by its parameters string
     * @param out the stream used for printing current message
     */
    final void executeDefaultCommand(String[] commandTokens, PrintStream out) {
        String command;
        try{
            command = commandTokens[0];
            String[] arg;
            
            // The first character only narrows the choice; every case then checks the full names,
            // and a name that shares the letter but matches none, such as "hx", returns without
            // printing anything.
            switch(command.charAt(0)){
                case 'r':
                    // The static thread pool manager may be absent, in which case the command
                    // reports itself unsupported instead of failing on null.
                    if(command.equals("resetthreadpool") || command.equals("rstp")) {
                        if (ParserServiceImpl.threadPoolManager == null) {
                            out.println("Command not supported");
                            return;
                        }
                        ParserServiceImpl.threadPoolManager.reset();
                    }
                    return;
                    
                case 'h' :
                case '?' :
                    if (!command.equals("help") && !command.equals("h")
                        && !command.equals("?")) {
                        return;
                    }
                    // A null third argument makes doHelp use the current group rather than a named
                    // one.
                    doHelp(StringParser.getParamsArray(commandTokens[1]), out, null);
                    return;
                case 'a' :
                    if (!command.equals("alias") && !command.equals("al")) {
                        return;
                    }
                    doAliases(StringParser.getParamsArray(commandTokens[1]), out);
                    return;
                case 'g' :
                    if (command.equals("groups") || command.equals("gr")) {
                        // Passes the static registry table shared by all registered groups.
                        doGroups(ParserServiceImpl.pluggableCommands, out);
                    } else if(command.equals("gc")) {
                        // After requesting a collection, prints total minus free heap in bytes;
                        // for example total 67108864 and free 41943040 print 25165824.
                        System.gc();
                        Runtime rt = Runtime.getRuntime();
                        out.println(NLS.fmt("Used memory is: {0}", Long.toString(rt.totalMemory() - rt.freeMemory())));
                    }
                    return;
                case 'c' :
                    if (command.equals("cd")) {
                        arg = StringParser.getParamsArray(commandTokens[1]);
                        // With no parameters, cd returns to the system group by clearing
                        // currentGroupName, and only reports a problem when no group was selected.
                        if (arg.length == 0) {
                            if (parserService.currentGroupName == null) {
                                out.println("There is no selected group!");
                                return;
                            }
                            parserService.currentGroupName = null;
                            return;
                        }
                        // Two or more names are rejected, since only one group can be entered at a
                        // time.
                        if (arg.length != 1) {
                            out.println("Incorrect parameters count!");
                            out.println("Usage: cd <group name>.");
                            return;
                        }
                        // ".." has the same effect as no parameter: it clears the current group.
                        if (arg[0].equals("..")) {
                            if (parserService.currentGroupName == null) {
                                out.println("There is no selected group!");
                                return;
                            }
                            parserService.currentGroupName = null;
                            return;
                        }
                        // doEnter returns false only for a name that is not registered, which
                        // leaves the current group unchanged.
                        if (!doEnter(arg[0])) {
                            out
                                .println(NLS.fmt("Incorrect group name: {0}", arg[0]));
                        }
                    } else if (command.equals("cmdlist") || command.equals("cmdls")) {
                        doCmdList(out);
                    }
                    return;                                
                case 't' :
                    if (command.equals("type")) {
                        // type and exec differ here only in the boolean passed to
                        // executePerformed: false for type, true for exec.
                        parserService.executePerformed(StringParser.getParamsArray(commandTokens[1]), false,
                            out);
                    }
                    return;                                
                case 'e' :
                    if (command.equals("exec")) {
                        parserService.executePerformed(StringParser.getParamsArray(commandTokens[1]), true,
                            out);
                        return;
                    }
                    // The 'e' case also serves exit and its shortcut e, checked only after exec
                    // has been ruled out.
                    if (!command.equals("exit") && !command.equals("e")) {
                        return;
                    }
                    doExit(out);
                    return;                                
                case 's' :
                    if (command.equals("set")) {
                        doSet(StringParser.getParamsArray(commandTokens[1]), out);
                    }
                    return;
                case 'd' :
                    if (command.equals("dump")) {
                        // With a null stream nothing is printed and the toggle does not flip, so
                        // the next call still performs the same action.
                        if (out != null) {
                            if (dumpState) {
                                out.println("System.out and System.err are redirected to current console.");
                                    
                                // set the streams
                                System.setOut(parserService.fwriter);
                                System.setErr(parserService.fwriter);
                            }
                            else {
                                out.println("System.out and System.err are restored to the original streams.");
                                // reset default streams
                                System.setOut(systemOut);
                                System.setErr(systemErr);
                            }
                            // Flipped only after the swap, so each call alternates between
                            // redirecting and restoring.
                            dumpState = !dumpState;
                        }
                    }
                    // Leaving the switch ends the method as well, since nothing follows it, so
                    // this behaves like the return used by the other cases.
                    break;
                case 'm' :
                    if (command.equals("meminfo") || command.equals("mi")) {
                        doMemInfo(commandTokens, out);
                    }
                    return;
                case 'b' :
                    if (command.equals("bg")) {
                        // Holding the list's lock keeps its size and elements from changing
                        // between the emptiness check and the numbered listing, which starts at 1.
                        synchronized (parserService.threads) {
                            if (parserService.threads.size() == 0)
                                out.println("There are no background commands.");
                            else {
                                out.println("Current background commands:");
                                for (int i = 0; i < parserService.threads.size(); i++)
                                    out.println(
                                        (i + 1)
                                            + ". "
                                            + parserService.threads.elementAt(i)
                                                .toString());
                            }
                            return;
                        }
                    }
                    return;
                case 'l' :
                    if (command.equals("listen")) {
                        doListen(StringParser.getParamsArray(commandTokens[1]), out);
                        return;
                    } 
                    
                    if (command.equals("listTimers") || command.equals("lst")) {
                            // The timer service is fetched through the base class; without one the
                            // command reports itself unsupported.
                            Timer timer = getService(Timer.class);
                            if (null == timer) {
                                out.println("Command not supported");
                                return;
                            }
                            try {
                                // timersDump is looked up by reflection on the runtime class of
                                // the timer, so if that class lacks the method the resulting
                                // exception is printed as a stack trace to the output.
                                Method m = timer.getClass().getMethod("timersDump", 
                                    new Class[] { PrintStream.class });
                                m.invoke(timer, new Object[] { out });
                            } catch (Throwable t) {
                                t.printStackTrace(out);
                            }
                            return;
                    } 
                    return;
                case 'p' :
                    if (command.equals("platforminfo") || command.equals("pi")) {
                        // Parameters are split here, so "-f NAME" arrives as two tokens.
                        doPlatformInfo(StringParser.getParamsArray(commandTokens[1]), out);
                        return;
                    }
                    return;
            }                
        } catch(Throwable t) {
            // Errors from any branch end up here and are reported on the same output stream.
            ParserServiceImpl.print(t, out);
        }
    }
    
    /**
     * Lists or changes the system properties.
     * @param params the command parameters
     * @param out the stream used for printing current message
     */    
    private final void doSet(String[] params, PrintStream out) {
        // A flag (-c, -s, -e, -r, -f) sets the mode for every later non-flag parameter until
        // another flag replaces it, and -i affects only filters that come after it. For example
        // "set -s java. -i -e HOME" lists keys starting with "java." with case kept, then keys
        // ending with "home" ignoring case.
        boolean ignoreCase = false;
        
        // the sequence
        // <br>0-param without parameter
        // <br>2-c
        // <br>4-s
        // <br>8-e
        // <br>16-r
        // <br>32-f
        int sequence = 0;
        // Counts flag parameters, so that after the loop a call made only of flags can be told
        // apart from one with values.
        int count = 0;
        for(int i = 0; i < params.length; i++) {
            if(params[i].equalsIgnoreCase("-c")) {
                sequence = 2;
                count++;
            } else if(params[i].equalsIgnoreCase("-s")) {
                sequence = 4;
                count++;
            } else if(params[i].equalsIgnoreCase("-e")) {
                sequence = 8;
                count++;
            } else if(params[i].equalsIgnoreCase("-r")) {
                sequence = 16;
                count++;
            } else if(params[i].equalsIgnoreCase("-f")) {
                sequence = 32;
                count++;
            } else if(params[i].equalsIgnoreCase("-i")) {
                ignoreCase = true;
                count++;
            } else {
                // A value is handled by the mode that is current when it is reached; mode 0 means
                // no flag has appeared yet.
                switch(sequence) {
                    case 2:
                    case 4:
                    case 8:
                        // filtering after -c, -s or -e
                        printProperties(sequence, params[i], ignoreCase, out);
                    break;
                    case 16:
                        // in case of -r
                        if(bundleContext.getProperty(params[i]) != null) {
                            PropertyUtils.removeProperty(params[i]);
                            out.println(NLS.fmt("The property with name {0} was removed.", params[i]));
                        } else {
                            out.println("The specified property cannot be found!");
                        }
                    break;
                    case 32:
                        String fileURL = params[i];
                        // An empty file name is reported instead of being passed to the file
                        // stream.
                        if(fileURL == null || fileURL.length() == 0) {
                            out.println("File must be specified!");
                            break;
                        }
                        
                        InputStream stream = null;
                        try {
                            // Opening happens outside the try-with-resources, so a missing file
                            // gets its own message and nothing needs closing.
                            stream = new FileInputStream(fileURL);
                        } catch(FileNotFoundException fileE) {
                            out.println(NLS.fmt("File {0} could not be found!", fileURL));
                            break;
                        }
                        
                        Properties newProperties = new Properties();
                        // The stream is closed when loading ends, on success or error.
                        try (InputStream in = stream) {
                            newProperties.load(in);
                            Enumeration keys = newProperties.keys();
                            while(keys.hasMoreElements()) {
                                // Properties.load produces string keys and values, so these casts
                                // hold for loaded entries.
                                String key = (String)keys.nextElement();
                                if(key != null) {
                                    // Each loaded entry is set and echoed in the enumeration order
                                    // of the Properties table, which is not sorted.
                                    PropertyUtils.setProperty(key, (String)newProperties.get(key));
                                    out.println(NLS.fmt("Setting system property {0} with value {1}.", key, newProperties.getProperty(key)));
                                }
                            }
                        } catch(IOException ioE) {
                            out.println(NLS.fmt("Problem loading properties from file {0}!", fileURL));
                        }
                    break;
                    default:
                        // Without a flag, a parameter with no '=' shows one property and one with
                        // '=' sets it; only the first '=' splits, so "a=b=c" sets a to "b=c".
                        int eqPos = params[i].indexOf('=');
                            
                        if(eqPos == -1) {
                               // will print the property with the specified key
                               String propValue = bundleContext.getProperty(params[i]);
            
                               if(propValue != null) {
                                out.println("  " + params[i] + " = " + propValue);
                               } else {
                                   out.println(NLS.fmt("The property {0} could not be found!", params[i]));
                               }
                        } else {
                            // will change the specified property
                            String propName = params[i].substring(0, eqPos).trim();
                            String value = params[i].substring(eqPos + 1).trim();
                            // Both sides are trimmed first, so "=x" is rejected for its empty name
                            // while "a=" sets a to an empty string.
                            if(propName.length() == 0) {
                                out.println("The property name is not specified!");
                            } else {
                                PropertyUtils.setProperty(propName, value);
                                out.println(NLS.fmt("Setting system property {0} with value {1}.", propName, value));
                            }
                        }
                    break;
                }
            }
        }
        
        // A call made only of flags, such as "set -c" or even "set -i", gets the parameter-count
        // error; a call with no parameters lists every property unfiltered.
        if(count == params.length && count > 0) {
            out.println("Incorrect parameters count! See the help for details.");
        } else if(count == params.length && count == 0) {
            printProperties(0, "", false, out);
        }
    }
    
    /**
     * Manages the aliases.
     * @param params the command parameters
     * @param out the stream used for printing current message
     */    
    private final void doAliases(String[] params, PrintStream out) {
        String info;
        
        // The shared alias manager is created on first use under the class lock, and the check is
        // repeated inside the lock so that two threads do not each create one.
        if (ParserServiceImpl.aliasesManager == null) {
            synchronized (ParserServiceImpl.class) {
                if (ParserServiceImpl.aliasesManager == null) {
                    ParserServiceImpl.aliasesManager = new AliasesManager(bundleContext);
                }
            }
        }
        
        int index, count = 0;
        boolean delete = false;
        // First pass: every "-d" anywhere in the list turns on delete mode for all names and is
        // nulled out of the caller's array, so the second pass skips it.
        for (int i = 0; i < params.length; i++) {
            if (params[i].equalsIgnoreCase("-d")) {
                delete = true;
                params[i] = null;
                count++;
            }
        }
        // When nothing but "-d" flags was given, "alias -d" clears every alias and a bare "alias"
        // lists them; with names present, only those names are handled below.
        if(params.length == count) {
            if (delete) {
                ParserServiceImpl.aliasesManager.clearAllProperties();
                info = "The aliases list is deleted.";
                out.println(info);
            } else {
                ParserServiceImpl.aliasesManager.printProperties(out);
            }
        }
        
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null || params[i].length() == 0) {
                continue;
            }
            // A parameter without '=' is an alias name, and one with '=' is name=command; either
            // way, delete mode removes the name.
            index = params[i].indexOf('=');
            if (index == -1) {
                // the alias name as parameter
                if (delete) {
                    ParserServiceImpl.aliasesManager.removeProperty(params[i]);
                    info = NLS.fmt("Removing alias {0}.", params[i]);
                } else {
                    String value = ParserServiceImpl.aliasesManager.getAlias(params[i]);
                    if (value == null) {
                        info = "This alias cannot be found. Please, check the name.";
                    } else {
                        info = NLS.fmt("Alias: {0} = {1}", params[i], value);
                    }
                }
            } else {
                // the name=command syntax
                String name;
                name = params[i].substring(0, index).trim();
                // In delete mode the command part after '=' is ignored and only the name is
                // removed.
                if (delete) {
                    ParserServiceImpl.aliasesManager.removeProperty(name);
                    info = NLS.fmt("Removing alias {0}.", name);
                } else {
                    String value = params[i].substring(index + 1).trim();
                    // An empty command part removes an existing alias of that name, or reports
                    // that it cannot be found.
                    if (value.trim().length() != 0) {
                        // The value printed is the one setAlias returns, not necessarily the text
                        // entered.
                        value = ParserServiceImpl.aliasesManager.setAlias(name, value);
                        info = NLS.fmt("Setting alias: {0} = {1}", name, value);
                    } else {
                        String v = ParserServiceImpl.aliasesManager.getAlias(name);
                        if (v == null) {
                            info = "This alias cannot be found. Please, check the name.";
                        } else {
                            ParserServiceImpl.aliasesManager.removeProperty(name);
                            info = NLS.fmt("Removing alias {0}.", name);
                        }
                    }
                }
            }
            // One message is printed per handled parameter, in parameter order.
            out.println(info);
        }
    }
    
    /**
     * Run one after another by doPlatformInfo through parseCommand, so their outputs appear in
     * this order; each is a full command line with its own group prefix and parameters.
     */
    private static final String[] PLATFORM_INFO_COMMANDS = {
        "info.details -v",
        "set",
        "fw.ls",
        "fw.bundle *",
        "fw.services -a -p -b -u",
        "fw.pkginfo"
    };

    /**
     * Prints the platform information in a single command.
     * @param params contains the required parameters for the
     * command execution.
     * @param writer the stream used for printing the result
     */    
    private void doPlatformInfo(String[] params, PrintStream writer) {
        // By default the commands run on this service and print wherever it prints. Only the exact
        // shape "-f NAME" (or "-F NAME") redirects; any other parameter list is ignored.
        ParserService parser = parserService;
        OutputStream os = null;
        if (params != null && params.length == 2 && params[0].equalsIgnoreCase("-f")) { 
            try {
                // The file goes to a separate parser instance, so the output of the console's own
                // parser is left unchanged.
                os = new FileOutputStream(params[1]);
                parser = parserService.getInstance();
                parser.setOutputStream(os);
            } catch(Throwable th) {
                // A failure while creating the file or attaching it reports the name, closes
                // whatever was opened, and runs none of the commands.
                writer.println(NLS.fmt("Cannot create file with name {0} ", params[1]));
                if (null != os) {
                    try {
                        os.close();
                    } catch(IOException e) {
                        //ignore exception
                    }                    
                }
                return;
            }
        } 
        for(String cmd : PLATFORM_INFO_COMMANDS) {
            parser.parseCommand(cmd);
        }
        // The file is closed only after every command has run, so all their output reaches it.
        if (null != os) {
            try {
                os.close();
            } catch(IOException e) {
                //ignore exception
            }
        }
    }
    
    /**
     * Adds/removes service/bundle/framework listener.
     * @param ops the operations as a string array
     * @param out the stream used for printing current message
     */    
    private final void doListen(String[] ops, PrintStream out) {
        // Each option flips its kind's flag, and the add or remove that follows obeys the final
        // flag. For example "listen -s -s" with the service listener off flips twice, leaves it
        // off, and prints "Removing Service Listener".
        int i;
        boolean proceedService = false;
        boolean proceedBundle = false;
        boolean proceedFramework = false;
        boolean details = false;
        
        // One listener object serves all three event kinds.
        if(eventListener == null) {
            eventListener = new ParserEventListener(parserService);
        }
            
        // With no options all three flags flip together, so if only the service listener was on,
        // "listen" turns it off and turns bundle and framework on.
        if(ops.length == 0) {
            // all options must be proceeded
            // swap the listener states
            serviceListenerRegistered = !serviceListenerRegistered;
            bundleListenerRegistered = !bundleListenerRegistered;
            frameworkListenerRegistered = !frameworkListenerRegistered;
                
            proceedService = true;
            proceedBundle = true;
            proceedFramework = true;
            
        } else {
            // proceeding the options
            for(i = 0; i < ops.length; i++) {
                // handling the operations
                if(ops[i].equalsIgnoreCase("-s")) {
                    // service listener option
                    serviceListenerRegistered = !serviceListenerRegistered;
                    proceedService = true;
                } else if(ops[i].equalsIgnoreCase("-b")) {
                    // bundle listener option
                    bundleListenerRegistered = !bundleListenerRegistered;
                    proceedBundle = true;
                } else if(ops[i].equalsIgnoreCase("-f")) {
                    // framework listener option
                    frameworkListenerRegistered = !frameworkListenerRegistered;
                    proceedFramework = true;
                } else if(ops[i].equalsIgnoreCase("-d")) {
                    // detailed listen required
                    details = true;
                } else {
                    // An unknown option is reported, but the valid options around it still take
                    // effect.
                    out.println(NLS.fmt("Unsupported parameter : {0}!", ops[i]));
                }
            }
        }
            
        // Set on every call, so a listen without -d turns detailed output off; "listen -d" alone
        // changes only the detail setting.
        eventListener.setDetails(details);
        
        if(proceedService) {
            // add/remove service listener
            if(serviceListenerRegistered) {
                out.println("Adding Service Listener ...");
                bundleContext.addServiceListener(eventListener);
            } else {
                out.println("Removing Service Listener ...");
                bundleContext.removeServiceListener(eventListener);
            }
        }
            
        if(proceedBundle) {
            // add/remove bundle listener
            if(bundleListenerRegistered) {
                out.println("Adding Bundle Listener ...");
                bundleContext.addBundleListener(eventListener);
            } else {
                out.println("Removing Bundle Listener ...");
                bundleContext.removeBundleListener(eventListener);
            }
        }
            
        if(proceedFramework) {
            // add/remove framework listener
            if(frameworkListenerRegistered) {
                out.println("Adding Framework Listener ...");
                bundleContext.addFrameworkListener(eventListener);
            } else {
                out.println("Removing Framework Listener ...");
                bundleContext.removeFrameworkListener(eventListener);
            }
        }
    }
    
    /**
     * Prints all commands of the current group.
     * @param out the output stream
     */
    private final void doCmdList(PrintStream out) {
        // Lists only the first name of each command in the current group, or in the system group
        // when no group is selected.
        PluggableCommands cmds;
        
        if(parserService.currentGroupName == null) {
            cmds = this;
        } else if(null != (cmds = parserService.getCommands(parserService.currentGroupName))) {
        } else {
            // Reached when the selected group is no longer registered; unlike help, this path
            // keeps currentGroupName as it is and shows the system commands.
            cmds = this;
            out.println("Current group is not available!");
        }
        
        String grName = cmds.getGroupName();
        
        CommandInfo[] commands = cmds.getCommandsInfo();
        
        out.println(NLS.fmt("Commands list for {0}", grName));
        
        for(int i = 0; i < commands.length; i++) {
            out.println("  " + commands[i].getNames()[0]);
        }
    }
    
    /**
     * Starts/stops the memory info thread.
     * @param tokens the command tokens
     * @param out the stream used for printing current message
     */    
    private final void doMemInfo(String[] tokens, PrintStream out) {
        // tokens[1] is the raw parameter string, parsed as a whole, so "mi 5" works while "mi 5 6"
        // fails to parse.
        int timeout;
        
        // The memory thread runs on the shared thread pool, so without a pool manager the command
        // cannot run.
        if (ParserServiceImpl.threadPoolManager == null) {
            out.println("Command not supported");
            return;
        }
        
        // a running memory thread is stopped before the command is handled
        if(memThread != null) {
            boolean stopped = false;
            if(memThread.getRunningState()) {
                stopped = true;
                memThread.changeRunningState();
            }
            
            // without an interval there is nothing more to do
            if(tokens[1] == null || tokens[1].length() == 0) {
                // memThread stays non-null after a stop, so every later bare "mi" prints "already
                // been stopped" rather than "No memory thread is running".
                if(!stopped) {
                    out.println("Memory thread has already been stopped.");
                }
                return;
            }
        } else {
            // no memory thread is running and no interval is given
            if(tokens[1] == null || tokens[1].length() == 0) {
                out.println("No memory thread is running at the moment.");
                return;
            }
        }
        
        // getting the parameter (the interval in seconds)
        try {
            timeout = Integer.parseInt(tokens[1]);
            // the interval must be within its range
            if(timeout < 2 || timeout > 10) {
                out.println(NLS.fmt("Incorrect parameter value : {0}!", tokens[1]));
                out.println("The value must be between 2 and 10.");
                return;
            }
        } catch(Exception exc) {
            // Non-numeric text such as "abc" fails in parseInt and ends here.
            out.println(NLS.fmt("Illegal argument passed : {0}", tokens[1]));
            return;
        }
        // Seconds are converted to milliseconds, so 5 becomes 5000; a new thread object is made
        // for each start.
        memThread = new MemoryThread(timeout * 1000, parserService);
        ParserServiceImpl.threadPoolManager.execute(memThread, "Memory Info Thread");
    }  

    /**
     * Prints the help for the current group or help for the commands.
     * @param params the command parameters
     * @param out the stream used for printing current message
     * @param otherGroupName the group whose help is printed instead of the
     * current group, or null for the current group
     */    
    final void doHelp(String[] params, PrintStream out, String otherGroupName) {
        // Only the exact forms "-d" and "-s" are options here, with case kept, unlike the set,
        // alias and listen options.
        boolean printDescr = false;
        boolean printShortcuts = false;
        PluggableCommands commands;
        
        // A caller that passes a group name prints that group's help and never clears the current
        // group.
        boolean current = otherGroupName == null;
        
        String groupName = current
            ? parserService.currentGroupName
            : otherGroupName;
        
        if (params != null) {
            int c = 0;
            // Other dash tokens are counted in c and reported, so the checks below can tell
            // whether any group names remain.
            for (int i = 0; i < params.length; i++) {
                if (params[i].equals("-d")) {
                    printDescr = true;
                } else if (params[i].equals("-s")) {
                    printShortcuts = true;
                } else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
                    c++;
                    out.println(NLS.fmt("Unsupported option: {0} ", params[i]));
                }
            }
            // When every token is an option, params is dropped so that the group help path runs.
            // For example "-d -s" gives 0 + 2 = 2, "-d -x" gives 1 + 1 = 2, and "-x" gives c = 1,
            // all equal to the token count.
            if (printDescr && printShortcuts && c + 2 == params.length) {
                params = null;
            } else if ((printDescr || printShortcuts) && c + 1 == params.length) {
                params = null;
            } else if (c == params.length){
                params = null;
            } 
        }        
        if (params == null || params.length == 0) {
            // With no group selected, the system group's help is printed along with the extra
            // lines for background execution.
            if(groupName == null) {
                printCommandHelp(this, printDescr, printShortcuts, out);
                printAdditionalDesciprionMessage(out);
                
                return;
            }
            
            if(null != (commands = parserService.getCommands(groupName))) {
                printCommandHelp(commands, printDescr, printShortcuts, out);                
                printDesciprionMessage(out);
                return;
            }
            
            // A current group that is no longer registered is cleared here, so the next command
            // runs in the system group.
            if(current) {
                parserService.currentGroupName = null;
                out.println("Current group is not available!");
            } else {
                out.println(NLS.fmt("The specified group could not be found: {0}", groupName));
            }
            
        } else {
            // Each name is lowercased before lookup; unknown names that do not start with '-' are
            // reported, while dash tokens left in the list are skipped silently.
            boolean printed = false;
            for (int i = 0; i < params.length; i++) {
                if ((commands = parserService.getCommands(
                    params[i].toLowerCase())) == null) {
                    if (params[i].length() > 0 && params[i].charAt(0) != '-') {                    
                        out.println(NLS.fmt("Incorrect group name: {0}", params[i].toLowerCase()));
                    }
                    continue;
                }
                printCommandHelp(commands, printDescr, printShortcuts, out);
                printed = true;
            }
            // If none of the given names matched and the current group is meant, the system
            // group's help is printed as a fallback.
            if (!printed && current) {
                printCommandHelp(this, printDescr, printShortcuts, out);
                printAdditionalDesciprionMessage(out);
            } else {
                printDesciprionMessage(out);
            }
        }
    }
    
    /**
     * Stops the system bundle and exits the JVM if a forced exit is configured
     * or stopping fails.
     * @param out the stream used for printing current message
     */
    private final void doExit(PrintStream out) {
        out.println("Exit.");
        try {
            // read before the stop, which invalidates the system bundle's context
            boolean forceExit = "true".equalsIgnoreCase(bundleContext.getProperty("mbs.forced.exit"));
            // Bundle 0 is the framework's system bundle; stopping it shuts the framework down.
            Bundle systemBundle = bundleContext.getBundle(0);
            if (systemBundle != null) {
                systemBundle.stop();
            }
            // Without the forced-exit property the JVM is left to end on its own after the
            // framework stops; with it, the process exits with status 0.
            if(forceExit) {
                System.exit(0);
            }
        } catch (Exception exc) {
            // Any failure while reading the property or stopping the bundle also ends the process
            // with status 0.
            System.exit(0);
        }
    }
    
    /**
     * Changes the current group.
     * @param groupName The group name.
     * @return true if the group is correct.
     */
    private final boolean doEnter(String groupName) {
        // The system group name, in any case, clears the current group; other names are lowered
        // before lookup, so "Foo" enters "foo".
        if(groupName.equalsIgnoreCase(GROUP_NAME)) {
            parserService.currentGroupName = null;
            return true;
        }
            
        groupName = groupName.toLowerCase();
        
        // The registry is keyed by the lowercased name; for an unknown name currentGroupName is
        // left as it was.
        if (parserService.getCommands(groupName) == null) {
            return false;
        }
        parserService.currentGroupName = groupName;
        return true;
    }
    
    /**
     * Gets the group description from the Provided-Services Manifest attribute.
     * @param ref Service reference
     * @return description
     */
    private static String getDescriptionFromManifest(ServiceReference ref) {
        // The same fallback text is returned when there is no reference, no header, no matching
        // clause, or a header that cannot be parsed.
        if (ref == null) {
            return "<<Use \"help group_name\" to get real help message.>>";
        }
        // Reads the header from the manifest of the bundle that registered the service.
        Object plugAttr = ref.getBundle().getHeaders().get("Provided-Services");
        if (plugAttr == null) {
            return "<<Use \"help group_name\" to get real help message.>>";
        }
                
        try {
            ManifestHeader header = 
                ManifestParser.parseValue(plugAttr.toString(), "Provided-Services", false);
            List attributes = header.asList();
            for (int i = 0; i < attributes.size(); i++) {
                ManifestClause cm = ((ManifestClause) attributes.get(i));
                String clazz = cm.getAttributeAsString("class");
                // The first clause whose class attribute contains "PluggableCommands" as a
                // substring and which has a description attribute supplies the text.
                if (clazz != null && clazz.indexOf("PluggableCommands") != -1 &&
                    cm.getAttribute("description") != null) {
                    return cm.getAttributeAsString("description");
                }
            }
            return "<<Use \"help group_name\" to get real help message.>>";
        } catch(InvalidManifestException exc) {
            return "<<Use \"help group_name\" to get real help message.>>";
        }
    }
    
    /**
     * Prints all registered groups.
     * @param pPluggableCommands a Hashtable with the registered
     * PluggableCommands, keyed by group name
     * @param out the output stream
     */
    private static final void doGroups(Hashtable pPluggableCommands, PrintStream out) {
        // Prints a 31-dash rule under the header, then the fixed system row, then the other groups
        // sorted by name.
        out.println("Group Name          Description");
        PCommandsUtils.printChars(out, '-', 31, true);
        
        // print system group name
        out.println("system              Holds the system commands");
        
        Map pluggableCommands = new TreeMap();
        
        // The table's own monitor is the lock Hashtable methods use, so holding it stops
        // registrations from changing the table while it is copied.
        synchronized(pPluggableCommands) {
            // copy the entries with group name keys into a sorted map
            for (Iterator i = pPluggableCommands.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Object key = entry.getKey();
                
                // The table also holds non-string keys: service references mapped to their
                // commands objects; only string keys name groups.
                if(!(key instanceof String)) {
                    continue;
                }
                
                Object val = entry.getValue();
                
                if(val instanceof ServiceReference) {
                    // A group mapped to a service reference is replaced by its commands object
                    // when the table already holds one for that reference.
                    Object svc = pPluggableCommands.get(val);
                    if(svc instanceof PluggableCommands) {
                        val = svc;
                    }
                }
                
                pluggableCommands.put((String) key, val);
            }
        }
            
        // description is not reset per entry, so a value of neither type reprints the previous
        // group's description.
        String description = null;
        for (Iterator i = pluggableCommands.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Object commands = entry.getKey();
            
            if(!(commands instanceof String)) {
                continue;
            }
                        
            String name = (String) commands;
            out.print(name);
            
            // Pads the name toward the 20-character column where the header's "Description"
            // begins.
            PCommandsUtils.printSpaces(out, 20, name.length());
            
            commands = entry.getValue();
            if(commands instanceof ServiceReference) {
                // For a reference the description comes first from its "description" property,
                // then from a commands object stored under the reference, and last from the bundle
                // manifest.
                description = (String) ((ServiceReference) commands).getProperty("description");
                if (description == null) {
                    PluggableCommands c = (PluggableCommands) pPluggableCommands.get(commands);
                    description = c != null
                      ? c.getGroupHelpMessage()
                      : getDescriptionFromManifest((ServiceReference) commands);
                }
            } else if (commands instanceof PluggableCommands) {
                description = ((PluggableCommands) commands).getGroupHelpMessage();
            }
            out.println(description);
        }
    }

    /**
     * sequence 2 keeps keys containing param, 4 keys starting with it, 8 keys ending with it, and
     * 0 keeps every key. For example "set -c -i HOME" matches "user.home", because both are
     * lowercased before the test while the original key is printed.
     */
    private final void printProperties(int sequence, String param, boolean ignoreCase, PrintStream writer) {
        Dictionary props = PropertyUtils.getProperties(bundleContext);
        Enumeration keys = props.keys();
        // With no properties at all, nothing is printed, not even the no-match message.
        if(props.size() > 0) {
            String[] propsArr = PCommandsUtils.sort(keys, props.size(), true, false);
            boolean headersPrinted = false;
            
            for(int i = 0; i < propsArr.length; i++) {
                Object value = props.get(propsArr[i]);
                // Entries whose values are not strings are skipped and never printed.
                if(value == null || !(value instanceof String)) {
                    continue;
                }
                
                String realKey = ignoreCase ? propsArr[i].toLowerCase() : propsArr[i];
                param = ignoreCase ? param.toLowerCase() : param;
                
                switch(sequence) {
                    case 2:
                        if(realKey.indexOf(param) == -1) {
                            continue;
                        }
                    break;
                    case 4:
                        if(!realKey.startsWith(param)) {
                            continue;
                        }
                    break;
                    case 8:
                        if(!realKey.endsWith(param)) {
                            continue;
                        }
                    break;
                }
                
                // The header is printed just before the first matching row, so a filter that
                // matches nothing prints only the message below.
                if(!headersPrinted) {
                    PCommandsUtils.printChars(writer, ' ', 13, false);
                    writer.print("Key");
                    PCommandsUtils.printChars(writer, ' ', 22, false);
                    writer.println("Value");
                    PCommandsUtils.printChars(writer, '-', 53, true);
                    headersPrinted = true;
                }
                
                writer.print(propsArr[i]);
                // Values start at column 32, and fillColumnSpecial continues from the offset that
                // padding the key returned.
                int off = PCommandsUtils.printSpaces(writer, 32, propsArr[i].length());
                PCommandsUtils.fillColumnSpecial(writer, 32, value.toString(), off);
            }
            
            if(!headersPrinted) {
                writer.println("There are no system properties which match the specified filter.");
            }
        }
    }
    
    /**
     * Prints name, first parameter form and its text in columns at 0, 15 and 30, with each further
     * pair on its own row indented by 15. For cd: "cd", "NAME", "Enters the specified group", then
     * ".. or missing" with its text on the next row.
     */
    private static final void printCommandsDescriptionMessage(
        CommandInfo[] commands, String name, PrintStream out) {
        
        if (commands == null) {
            out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
        } else {
            boolean printed = false;
            for (int i = 0; i < commands.length; i++) {
                String[] names = commands[i].getNames();
                String[] params = commands[i].getParams();
                // An entry without parameters gets one blank pair, so its name still gets a row.
                if (params == null || params.length == 0) {
                    params = new String[] { "", "" };
                }
                if (params.length % 2 != 0) {
                    out.println("  Unsupported commands format!");
                    continue;
                }
                // The table header is printed before the first valid entry; if the array is empty
                // or every entry has an odd length, only the closing message appears.
                if (!printed) {
                    out.println();
                    out.println(NLS.fmt("Commands supported by {0} group", name));
                    out.println("Command        Parameters     Description");
                    PCommandsUtils.printChars(out, '-', 50, true);
                    printed = true;
                }
                out.print(names[0]);
                PCommandsUtils.printSpaces(out, 15, names[0].length());
                out.print(params[0]);
                PCommandsUtils.printSpaces(out, 15, params[0].length());
                PCommandsUtils.fillColumnTokenized(out, 30, params[1]);
                for (int j = 2; j < params.length; j += 2) {
                    PCommandsUtils.printSpaces(out, 15, 0);
                    out.print(params[j]);
                    PCommandsUtils.printSpaces(out, 15, params[j].length());
                    PCommandsUtils.fillColumnTokenized(out, 30, params[j + 1]);
                }
            }    
            if (!printed) {
                out.println(NLS.fmt("There are no command descriptions for the group with name {0}", name));
            }
        }
    }
    
    /**
     * Only commands with more than one name are listed: the second name on the same row, each
     * further name on its own row indented by 15. For help: "help" with "h", then "?" below.
     */
    private static final void printCommandsShortcutMessage(
        CommandInfo[] commands, String name, PrintStream out) {
        if (commands == null) {
            out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
        } else {
            out.println();
            out.println(NLS.fmt("Commands supported by {0} group", name));
            out.println("Command        Shortcut");
            PCommandsUtils.printChars(out, '-', 22, true);
            for (int i = 0; i < commands.length; i++) {
                String[] names = commands[i].getNames();
                if (names.length > 1) {
                    out.print(names[0]);
                    PCommandsUtils.printSpaces(out, 15, names[0].length());
                    out.println(names[1]);
                    for (int j = 2; j < names.length; j++) {
                        PCommandsUtils.printSpaces(out, 15, 0);
                        out.println(names[j]);
                    }
                }
            }
        }
    }
    
    /**
     * Prints each command's first name with its description wrapped from column 15, one command
     * per row.
     */
    private static final void printCommandsHelpMessage(
        CommandInfo[] commands, String name, PrintStream out) {
        if (commands == null) {
            out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
        } else {
            out.println();
            out.println(NLS.fmt("Commands supported by {0} group", name));
            out.println("Command        Description");
            PCommandsUtils.printChars(out, '-', 50, true);
            for (int i = 0; i < commands.length; i++) {
                String[] names = commands[i].getNames();
                out.print(names[0]);
                PCommandsUtils.printSpaces(out, 15, names[0].length());
                PCommandsUtils.fillColumnTokenized(out, 15, commands[i].getDescription());
            }
        }
    }
    
    /**
     * -d and -s can both be given, and then the description table is printed before the shortcut
     * table; with neither, the plain help table is printed.
     */
    private static final void printCommandHelp(PluggableCommands cmd, boolean printDescr,
        boolean printShortcuts, PrintStream out) {
        if (printDescr) {
            printCommandsDescriptionMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
        }
        if (printShortcuts) {
            printCommandsShortcutMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
        }
        if (!printDescr && !printShortcuts) {
            printCommandsHelpMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
        }
    }
    
    private static final void printDesciprionMessage(PrintStream out) {
        out.println();
        out.print("help");
        // "help" is 4 characters, so this pads it to the 15-character command column.
        PCommandsUtils.printSpaces(out, 15, 4);
        PCommandsUtils.fillColumnTokenized(out, 15,
            "Prints the help message for the current command group or " +
            "the help message of the optional parameter group name. Type help? for more details.");
        // Follows help for a named group; unlike printAdditionalDesciprionMessage it includes the
        // help line and leaves out the background-execution line.
        out.println("[group.]cmd ?               Prints help message of the specified command");
        out.println("[group]/                   Enters the specified group. If the name is missing enters the system group");
        out.println("Type <help system> if you want to see the system commands help.");
    }

    /**
     * Follows the system group's help and adds the line about running a command in background mode
     * with a trailing '&'.
     */
    private static final void printAdditionalDesciprionMessage(PrintStream out) {
        out.println("[group.]cmd ?               Prints help message of the specified command");
        out.println("[group.]cmd [params]&      Executes the command in background mode");
        out.println("[group]/                   Enters the specified group. If the name is missing enters the system group");
        out.println("Type <help system> if you want to see the system commands help.");
    }
    
    /**
     * Closes this object and frees all its resources.
     */
    @Override
    public void close() {

        // If dump left the streams redirected, the saved originals are put back and the toggle is
        // reset.
        if(!dumpState) {
            System.setOut(systemOut);
            System.setErr(systemErr);
            dumpState = !dumpState;
        }
        
        // A running memory thread is asked to stop and the reference dropped; a thread that
        // already stopped keeps its reference.
        if(memThread != null && memThread.getRunningState()) {
            memThread.changeRunningState();
            memThread = null;
        }
        
        // should remove listeners
        if(serviceListenerRegistered) {
            bundleContext.removeServiceListener(eventListener);
        }
        if(bundleListenerRegistered) {
            bundleContext.removeBundleListener(eventListener);
        }
        if(frameworkListenerRegistered) {
            bundleContext.removeFrameworkListener(eventListener);
        }
        
        // Cleared after removal so that a later listen starts again from the unregistered state.
        frameworkListenerRegistered = false;
        bundleListenerRegistered = false;
        serviceListenerRegistered = false;
        
        // The base class is closed only after this group's own cleanup has finished.
        super.close();
    }
    
    /**
     * Checks a name against this group's shared command table through Utils.hasCommand.
     */
    final boolean hasCommand(String command) {
        return Utils.hasCommand(getCommandsInfo(), command);
    }
}
