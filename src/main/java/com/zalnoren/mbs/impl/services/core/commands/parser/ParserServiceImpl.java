/*
 * Runs an interactive command line: it cleans up each line, expands aliases, detects a trailing
 * '&' (background run) and a "| grep" output filter, then sends the command to the built-in
 * default commands, to a named group ("group.command") or to the current group. Command groups sit
 * in a static table shared by every instance. The table maps a lower-case group name to a
 * PluggableCommands object or a ServiceReference, and maps a ServiceReference to the service
 * already fetched for it, so getCommands can fetch services lazily. parseCommand serves
 * interactive input and writes a prompt, while executeCommand runs script lines from
 * executePerformed without prompt, filter or alias expansion. Background commands become
 * ParserRunnable objects, are tracked in threads and run on the static thread pool.
 */
package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.impl.parser.FilteredPrintStream;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Per-instance state is the output streams, the current group, the prompt switch and running
 * background commands; the alias manager, the command table, the thread pool and the security
 * helper are static and shared by all instances.
 */
public class ParserServiceImpl implements ParserService {
    /**
     * Created lazily, under the class lock, the first time parseCommand checks a line for an
     * alias.
     */
    static AliasesManager aliasesManager;
    /**
     * Keys are lower-case group names (value: ServiceReference or PluggableCommands) and
     * ServiceReferences (value: the service fetched for that reference); access that pairs several
     * operations locks on the table itself.
     */
    static Hashtable pluggableCommands = new Hashtable(10);
    static ThreadPoolManager threadPoolManager;
    /**
     * Printed after the group name, so the prompt reads "fw>$", or "system>$" when no group is
     * selected.
     */
    protected static char[] promptChar = new char[]{'>', '$'};
    /**
     * The raw stream set by setOutputStream; writer and fwriter print to it.
     */
    protected java.io.OutputStream output;
    protected java.io.PrintStream writer;
    /**
     * Same object as writer when the output is a PrintStream, otherwise an autoflushing wrapper of
     * the same stream.
     */
    protected java.io.PrintStream fwriter;
    /**
     * The filter stream of the last grep-filtered command; it is not cleared afterwards, so
     * parseCommand's finally block flushes it after every later command too.
     */
    private FilteredPrintStream mFilteredWriter;
    /**
     * Null means no group is selected; writePrompt then shows "system".
     */
    protected String currentGroupName = null;
    /**
     * Captured at construction and handed to ParserServiceCommands when the default commands are
     * created.
     */
    private final java.io.PrintStream systemOut;
    private final java.io.PrintStream systemErr;
    /**
     * True while an alias expansion is being parsed recursively, so the expanded line is not
     * looked up as an alias again.
     */
    private boolean isAlias = false;
    /**
     * ParserRunnable objects of background commands; removeRunnable takes them out again.
     */
    Vector threads;
    protected static Runtime rt = Runtime.getRuntime();
    /**
     * Set by release so finalize does not release twice.
     */
    private boolean released = false;
    private static SecurityUtil securityUtil = null;
    final BundleContext bc;
    /**
     * Created on first use by getDefaultCommands and discarded by release.
     */
    private ParserServiceCommands parserCommands;

    /**
     * Constructs ParserServiceImpl object.
     * @param bc the BundleContext of the requesting component
     */
    public ParserServiceImpl(BundleContext bc) {
        // Public entry point; getInstance uses the other constructor with getContext false.
        this(bc, true);
    }

    /**
     * Replaces the static securityUtil shared by all instances. Output starts at System.out, and
     * the group starts as "fw" when a group of that name is already registered.
     */
    ParserServiceImpl(BundleContext bc, boolean getContext) {
        securityUtil = new SecurityUtil(getContext);
        systemOut = System.out;
        systemErr = System.err;
        output = System.out;
        writer = fwriter = System.out;
        threads = new Vector(1, 1);

        if (pluggableCommands.get("fw") != null) currentGroupName = "fw";
        this.bc = bc;
    }

    /**
     * Lazily builds the default command set; after release nulls it, the next call builds a new
     * one.
     */
    final ParserServiceCommands getDefaultCommands() {
        if (parserCommands == null) {
            parserCommands = new ParserServiceCommands(this, systemOut, systemErr, bc);
        }
        return parserCommands;
    }

    private final void executeDefaultCommand(String[] commandTokens, java.io.PrintStream out) {
        getDefaultCommands().executeDefaultCommand(commandTokens, out);
    }

    /**
     * A null stream is ignored and the old output stays. A PrintStream is used as is for both
     * writers. Any other stream gets two wrappers: writer without autoflush (parseCommand flushes
     * it in its finally block) and fwriter with autoflush.
     */
    public void setOutputStream(java.io.OutputStream output) {
        if (output == null) return;

        this.output = output;
        if (output instanceof java.io.PrintStream) {
            writer = fwriter = (java.io.PrintStream) output;
        } else {
            writer = new java.io.PrintStream(output, false);
            fwriter = new java.io.PrintStream(output, true);
        }
    }

    /**
     * Steps run in a fixed order: space cleanup, "&" or " ?" suffix, tokenizing, alias expansion,
     * grep filter, "dir/" shorthand, then dispatch to a dotted group command, the current group or
     * the defaults. The first token is the command name and the second holds the rest of the line,
     * which getParamsArray splits.
     */
    public void parseCommand(String command) {
        try {
            {
                // Null or blank lines skip straight to the prompt at the end.
                if (command != null && command.trim().length() > 0) {
                    command = removeExtraSpaces(command);
                    boolean useThread = false;
                    command = command.trim();
                    int length = command.length();
                    // The length check keeps a lone "&" from becoming an empty background command.
                    // For example "ls -a&" becomes "ls -a" run on the thread pool.
                    if (length > 1 && command.charAt(length - 1) == '&') {
                        command = command.substring(0, length - 1);
                        useThread = true;
                    } else if (command.endsWith(" ?")) {
                        command = command.substring(0, length - 1).trim();
                        printCommandHelp(command, writer);
                        writePrompt();
                        return;
                    }

                    String[] commandTokens = StringParser.getParsedCommand(command);

                    // An empty token array means nothing to run; only the prompt is shown.
                    if (commandTokens.length == 0) {
                        writePrompt();
                        return;
                    }

                    if (!isAlias) {
                        // Locks on the class because the alias manager is static and shared by all
                        // parser instances.
                        synchronized (ParserServiceImpl.class) {
                            if (aliasesManager == null) aliasesManager = new AliasesManager(bc);
                        }

                        String alias;
                        // The first token is tried as an alias first, then the whole command line,
                        // so both single-word and full-line aliases work. A full-line alias has no
                        // rest of the line to append.
                        if ((alias = aliasesManager.getAlias(commandTokens[0])) == null
                                && (alias = aliasesManager.getAlias(command)) != null) {
                            commandTokens[1] = "";
                        }
                        // The alias text replaces the command name and the rest of the line is
                        // appended, then the result is parsed again with isAlias set. For example,
                        // if "l" maps to "ls -a", then "l x&" becomes "ls -a x&", so the '&' keeps
                        // the background flag.
                        if (alias != null) {
                            isAlias = true;
                            if (useThread) {
                                parseCommand(alias + ' ' + commandTokens[1] + '&');
                            } else {
                                parseCommand(alias + ' ' + commandTokens[1]);
                            }
                            // Cleared only after the recursive call returns, so the whole expanded
                            // command runs without further alias lookups.
                            isAlias = false;
                            return;
                        }
                    }


                    // Filter
                    String[] params = null;
                    boolean ignoreCase = false;
                    String sFilter = null;
                    // Looks for a "| grep" filter in the arguments. The arguments must have at
                    // least three parts, such as "| grep x".
                    if (commandTokens.length > 1) {
                        params = StringParser.getParamsArray(commandTokens[1]);
                        if (null != params) {
                            int filterIndex = -1;
                            if (params.length > 2) {
                                for (int i = 0; i < params.length; ++i) {
                                    if ("|".equals(params[i])) {
                                        filterIndex = i;
                                        break;
                                    }
                                }

                                // filter
                                if (-1 != filterIndex) {
                                    String[] filterOptions = new String[params.length - filterIndex - 1];
                                    System.arraycopy(params, filterIndex + 1, filterOptions, 0, filterOptions.length);
                                    // Only "grep pattern" and "grep option pattern" are
                                    // recognised. With three options and no leading dash, the
                                    // second is the pattern and the third is dropped. Any other
                                    // shape leaves the arguments untouched and sets no filter.
                                    if (1 < filterOptions.length && filterOptions.length < 4 && filterOptions[0].equals("grep")) {
                                        if (2 == filterOptions.length) {
                                            sFilter = filterOptions[1];
                                        } else if (3 == filterOptions.length) {
                                            if (filterOptions[1].equals("-i")) {
                                                ignoreCase = true;
                                                sFilter = filterOptions[2];
                                            } else if (filterOptions[1].startsWith("-")) {
                                                // TODO - have to support other
                                                // options:
                                                sFilter = filterOptions[2];
                                            } else {
                                                sFilter = filterOptions[1];
                                            }
                                        }

                                        // remove filter commands:
                                        commandTokens[1] = "";
                                        // Rebuilds the arguments from the parts before "|", each
                                        // followed by a space, so "-a | grep x" leaves "-a " for
                                        // the command.
                                        for (int i = 0; i < params.length && !params[i].equals("|"); ++i) {
                                            commandTokens[1] += params[i] + " ";
                                        }
                                        commandTokens[1].trim();
                                    }
                                }
                            }
                        }
                    }
                    // Commands that run in this call write here; it becomes the filter stream only
                    // when a grep filter was found.
                    java.io.PrintStream writerToUse = writer;
                    if (null != sFilter) {
                        // The filtered stream wraps the writer of this command, which setoutput
                        // may have changed since the last one.
                        mFilteredWriter = new FilteredPrintStream(writer);

                        mFilteredWriter.setOptions(sFilter, ignoreCase);
                        writerToUse = mFilteredWriter;
                    }

                    // Shorthand: a lone token ending in '/' such as "bin/" runs the default "cd
                    // bin". This is checked before any group lookup.
                    if ((commandTokens[1] == null || commandTokens[1].trim().length() == 0)
                            && commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
                        commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
                        commandTokens[0] = "cd";
                        executeDefaultCommand(commandTokens, writerToUse);
                        writePrompt();
                        return;
                    }

                    isAlias = false;
                    /**
                     * condition to check for calling group command
                     */
                    if (!callGroupCommand(commandTokens, writerToUse, useThread)) {
                        PluggableCommands currentCommands = null;

                        // With no current group only the default commands can run.
                        if (currentGroupName == null) {
                            if (getDefaultCommands().hasCommand(commandTokens[0]))
                                executeDefaultCommand(commandTokens, writerToUse);
                            else writer.println(NLS.fmt("No such command: {0}!", command));
                        } else {
                            currentCommands = getCommands(currentGroupName);

                            // The current group is no longer registered: a default command of that
                            // name still runs, otherwise the selection falls back to "fw" or to no
                            // group.
                            if (currentCommands == null) {
                                if (getDefaultCommands().hasCommand(commandTokens[0]))
                                    executeDefaultCommand(commandTokens, writerToUse);
                                else {
                                    if (pluggableCommands.get("fw") != null) {
                                        currentGroupName = "fw";
                                    } else {
                                        currentGroupName = null;
                                    }
                                    writer.println("Current group is not available!");
                                }
                            } else if (!com.zalnoren.mbs.impl.services.core.commands.parser.Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0])
                                    && getDefaultCommands().hasCommand(commandTokens[0]))
                                executeDefaultCommand(commandTokens, writerToUse);
                            else {
                                // Reached when the current group has the command, or the defaults
                                // do not, so a group command wins over a default command of the
                                // same name.
                                try {
                                    if (useThread) {
                                        // Background runs get writer rather than writerToUse, so a
                                        // grep filter does not apply to their output.
                                        ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer,
                                                command, this);
                                        threads.addElement(runnable);
                                        // Uses the static pool set by setThreadPoolManager.
                                        threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
                                    } else {
                                        currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writerToUse);
                                    }
                                } catch (Throwable exc) {
                                    // Any failure of a group command, including errors, is printed
                                    // rather than passed to the caller.
                                    printThrowable(exc, writer);
                                }
                            }
                        }
                    }
                }
                // Every path that did not return early ends with the prompt, blank lines included.
                writePrompt();
            }
        } finally {
            // Runs even when a command throws, so buffered output written through a
            // non-autoflushing writer is not left unflushed.
            writer.flush();

            // also flush the filteredWriter - if it is
            // instantiated by now:
            if (null != mFilteredWriter) {
                mFilteredWriter.flush();
            }
        }
    }

    /**
     * Picks the CommandInfo array to search. The current group comes first if it has the command,
     * then the defaults. A "group.command" or "system.command" name selects a group, and a plain
     * name falls back to the current group. It then prints name, description, parameters and
     * aliases in columns 15 characters wide.
     */
    private void printCommandHelp(String command, java.io.PrintStream writerToUse) {
        CommandInfo[] commands = null;
        if (currentGroupName != null) {
            PluggableCommands currentGroup = getCommands(currentGroupName);
            if (currentGroup != null) {
                CommandInfo[] currentGroupCommandsInfo = currentGroup.getCommandsInfo();
                if (Utils.hasCommand(currentGroupCommandsInfo, command)) commands = currentGroupCommandsInfo;
            }
        }

        // Reached when no group is selected, the group is gone, or the group does not have the
        // command.
        if (commands == null) {
            if (getDefaultCommands().hasCommand(command)) {
                commands = getDefaultCommands().getCommandsInfo();
            } else {
                int index = command.indexOf('.');
                if (index == -1) {
                    // A plain name with no group selected and no default of that name has nowhere
                    // else to look.
                    if (currentGroupName == null) {
                        writerToUse.println("The command cannot be found!");
                        return;
                    }
                    PluggableCommands cmds = getCommands(currentGroupName);
                    // The selected group has been removed, so the selection falls back to "fw" or
                    // to no group before reporting.
                    if (cmds == null) {
                        if (pluggableCommands.get("fw") != null) {
                            currentGroupName = "fw";
                        } else {
                            currentGroupName = null;
                        }
                        writerToUse.println("Current group is not available!");
                        return;
                    }
                    commands = cmds.getCommandsInfo();
                } else {
                    // For "Fw.ls" the group is "fw" (lower-cased to match the table keys) and the
                    // command is "ls".
                    String groupName = command.substring(0, index).trim()
                            .toLowerCase();
                    command = command.substring(index + 1).trim();
                    if (groupName.equals("system")) {
                        if (getDefaultCommands().hasCommand(command)) {
                            commands = getDefaultCommands().getCommandsInfo();
                        } else {
                            writerToUse.println("The command cannot be found!");
                            return;
                        }
                    } else {
                        PluggableCommands cmds = getCommands(groupName);
                        if (cmds == null) {
                            writerToUse
                                    .println("The specified command group cannot be found!");
                            return;
                        }
                        commands = cmds.getCommandsInfo();
                    }
                }
            }
        }

        if (commands == null) {
            writerToUse.println("The command cannot be found!");
            return;
        }
        // Finds the entry with the command among its names; setting i to commands.length ends the
        // outer loop after the inner break.
        int index = -1;
        for (int i = 0; i < commands.length; i++) {
            String[] names = commands[i].getNames();
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals(command)) {
                    index = i;
                    i = commands.length;
                    break;
                }
            }
        }

        if (index == -1) {
            writerToUse.println("The command cannot be found!");
        } else {
            // The first name is the main name, padded to column 15 before the description is
            // wrapped.
            String[] names = commands[index].getNames();
            writerToUse.print(names[0]);
            PCommandsUtils.printSpaces(writerToUse, 15, names[0].length());
            PCommandsUtils.fillColumnTokenizedConsiderNewLines(writerToUse, 15, commands[index].getDescription());

            String[] params = commands[index].getParams();
            if (params != null && params.length > 0) {
                // Parameters come as name/description pairs: [name1, desc1, name2, desc2] prints
                // two rows, and an odd count prints only a format error.
                if (params.length % 2 == 0) {
                    writerToUse.print("Parameters     ");
                    writerToUse.print(params[0]);
                    PCommandsUtils.printSpaces(writerToUse, 15, params[0].length());
                    PCommandsUtils.fillColumnTokenizedConsiderNewLines(writerToUse, 30, params[1]);
                    for (int i = 2; i < params.length; i += 2) {
                        PCommandsUtils.printSpaces(writerToUse, 15, 0);
                        writerToUse.print(params[i]);
                        PCommandsUtils.printSpaces(writerToUse, 15, params[i].length());
                        PCommandsUtils.fillColumnTokenizedConsiderNewLines(writerToUse, 30, params[i + 1]);
                    }
                } else {
                    writerToUse.println("Incorrect parameters format");
                }
            }
            // Names after the first are aliases: the first sits on the "Aliases" line and the rest
            // are indented to column 15.
            if (names.length > 1) {
                writerToUse.print("Aliases");
                PCommandsUtils.printSpaces(writerToUse, 8, 0);
                writerToUse.println(names[1]);
                for (int i = 2; i < names.length; i++) {
                    PCommandsUtils.printSpaces(writerToUse, 15, 0);
                    writerToUse.println(names[i]);
                }
            }
        }
    }

    /**
     * Collapses each run of spaces outside double quotes into one space and keeps quoted text as
     * is: a␣␣␣"b␣␣c"␣␣d becomes a␣"b␣␣c"␣d. Leading or trailing runs shrink to one space and are
     * not removed, and tabs are left alone.
     */
    public static String removeExtraSpaces(String toCheck) {
        StringBuilder res = new StringBuilder(300);
        boolean usingFirstSpace = false;
        boolean inQuotes = false;
        for (int i = 0; i < toCheck.length(); i++) {
            if (toCheck.charAt(i) == ' ') {
                if (inQuotes) {
                    res.append(toCheck.charAt(i));
                    continue;
                }
                if (!usingFirstSpace) {
                    res.append(toCheck.charAt(i));
                    usingFirstSpace = true;
                }
            } else if (toCheck.charAt(i) == '"') {
                usingFirstSpace = false;
                res.append(toCheck.charAt(i));
                inQuotes = !inQuotes;
            } else {
                res.append(toCheck.charAt(i));
                usingFirstSpace = false;
            }
        }
        return res.toString();
    }

    /**
     * Registers a command service. With a "group" property only group→reference is stored and the
     * service is fetched later by getCommands. Without it, the service is fetched now to read its
     * group name and both group→reference and reference→service are stored. A group already taken
     * keeps its first entry and returns false.
     */
    public boolean addCommands(ServiceReference sref) {
        String group = (String) sref.getProperty("group");
        if (group != null) {
            synchronized (pluggableCommands) {
                // Lower-cases the name inside the lookup so the same name is used for the put.
                if (pluggableCommands.get(group = group.toLowerCase()) != null) return false;
                pluggableCommands.put(group, sref);
            }
            return true;
        }

        PluggableCommands service = (PluggableCommands) securityUtil.getService(sref, bc);
        if (service != null && (group = service.getGroupName()) != null)
            // it should be different from null
            synchronized (pluggableCommands) {
                if (pluggableCommands.get(group = group.toLowerCase()) != null) {
                    // Releases the service fetched above, since it will not be stored.
                    bc.ungetService(sref);
                    return false;
                }
                pluggableCommands.put(group, sref);
                pluggableCommands.put(sref, service);
            }
        else {
            // A service without a group name is not kept.
            if (service != null) bc.ungetService(sref);
            return false;
        }

        return true;
    }

    /**
     * Stores the object directly, with no duplicate check, replacing any earlier entry for that
     * name.
     */
    public void addCommands(String groupName, PluggableCommands commands) {
        pluggableCommands.put(groupName.toLowerCase(), commands);
    }

    public void removeCommands(ServiceReference sref) {
        if (sref == null) return;
        String group = (String) sref.getProperty("group");

        // A reference registered without a "group" property is found through its cached service,
        // whose group name gives the second key to remove.
        if (group == null) {
            synchronized (pluggableCommands) {
                PluggableCommands service = (PluggableCommands) pluggableCommands.remove(sref);
                if (service == null) return;
                pluggableCommands.remove(service.getGroupName().toLowerCase());
            }

            bc.ungetService(sref);
            return;
        }

        group = group.toLowerCase();
        boolean unget = false;
        Object entry;
        ServiceReference cashedRef;
        synchronized (pluggableCommands) {
            entry = pluggableCommands.get(group);
            // Entries added directly as PluggableCommands are not removed through a reference.
            if (entry instanceof PluggableCommands) return;
            // remove the ref only if is correct
            cashedRef = (ServiceReference) entry;
            // Removes the group only when it is registered to this very reference, so a reference
            // that lost a duplicate-name race cannot remove the winner.
            if (cashedRef != null && cashedRef.equals(sref)) {
                pluggableCommands.remove(group);
                // The service is released only if it had been fetched and cached.
                if (pluggableCommands.remove(cashedRef) != null) unget = true;
            }
        }

        if (unget) bc.ungetService(cashedRef);
    }

    /**
     * Group names are looked up as given, so callers pass lower-case names. A reference is
     * resolved through the cache, or else by fetching the service.
     */
    PluggableCommands getCommands(String groupName) {
        PluggableCommands commands = null;
        Object entry = pluggableCommands.get(groupName);
        if (entry instanceof PluggableCommands) return (PluggableCommands) entry;

        ServiceReference sref = (ServiceReference) entry;
        if (sref != null) {
            commands = (PluggableCommands) pluggableCommands.get(sref);
            if (commands == null && (commands = (PluggableCommands) securityUtil.getService(sref, bc)) != null) {
                synchronized (pluggableCommands) {
                    // A null bundle means the service has been unregistered, so nothing is cached
                    // and null is returned.
                    if (sref.getBundle() != null) pluggableCommands.put(sref, commands);
                    else return null;
                }
            }
        }

        return commands;
    }

    /**
     * Handles each location in turn, running each line through executeCommand or just printing it.
     * A location that cannot be opened or read reports the failure and the loop goes on to the
     * next one. An error later in a file prints a stack trace and stops that file only.
     */
    public void executePerformed(String[] scriptLocations, boolean execute, java.io.PrintStream writerToUse) {
        if (scriptLocations == null || scriptLocations.length == 0) {
            writerToUse.println("No script locations are specified!");
            return;
        }

        for (int i = 0; i < scriptLocations.length; ++i) {
            try {
                InputStream stream = getExecInputStream(scriptLocations[i]);
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String command = "";
                // The first line is read on its own so an empty file is reported and skipped.
                try {
                    command = in.readLine();
                    if (command == null) {
                        writerToUse.println("File is empty.");
                        try {
                            in.close();
                        } catch (Exception e) {
                            // ignored
                        }
                        continue;
                    }
                } catch (Exception e) {
                    // A failed read is reported below like a script that cannot be opened.
                    in.close();
                    throw e;
                }
                if (execute) {
                    executeCommand(command);
                } else {
                    writerToUse.println(command);
                }
                try {
                    while (true) {
                        command = in.readLine();
                        if (command == null) {
                            in.close();
                            break;
                        } else {
                            if (execute) {
                                executeCommand(command);
                            } else {
                                writerToUse.println(command);
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace(writerToUse);
                    try {
                        in.close();
                    } catch (Exception e1) {
                        // ignored
                    }
                }
                // Closes again on every way out of the loop; a repeated close of the reader has no
                // effect, and failures are ignored.
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            } catch (Exception ex) {
                if (execute) {
                    writerToUse.println("Could not execute the script.");
                } else {
                    writerToUse.println("Could not type the script.");
                }
                writerToUse.println(NLS.fmt("Exception : {0}.", ex.getMessage()));
                ex.printStackTrace(writerToUse);
            }
        }
    }

    private InputStream getExecInputStream(String location) throws Exception {
        if (location.startsWith("http://") || location.startsWith("ftp://")
                || location.startsWith("file:/")) {
            URL url = new URL(location);
            return url.openStream();
        }

        String execBase = PropertyUtils.getProperty(bc, "mbs.exec.base", "../../pscripts/");
        String fileLocation = location;
        if (execBase != null) {
            fileLocation = execBase + fileLocation;
        }

        if (fileLocation.startsWith("http://") || fileLocation.startsWith("ftp://")
                || fileLocation.startsWith("file:/")) {
            URL url = new URL(fileLocation);
            return url.openStream();
        }

        // absolute locations (with a drive letter or a leading slash or backslash)
        // are used as given, without the exec base
        if (location.length() > 1
                && (location.indexOf(':') != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\')) {
            fileLocation = location;
        }

        // FileInputStream is built by reflection. An InvocationTargetException is unwrapped so the
        // caller sees the real cause, such as a missing file; a non-Exception throwable is
        // rewrapped keeping only its message.
        try {
            Class fisClass = Class.forName("java.io.FileInputStream");
            Class[] argTypes = new Class[]{String.class};
            Constructor fisConstructor = fisClass.getConstructor(argTypes);
            return (InputStream) fisConstructor.newInstance(
                    new Object[]{fileLocation}
            );
        } catch (InvocationTargetException ite) {
            Throwable th = ite.getTargetException();
            throw th instanceof Exception ? (Exception) th : new Exception(th.getMessage());
        } catch (Throwable th) {
            throw th instanceof Exception ? (Exception) th : new Exception(th.getMessage());
        }
    }

    /**
     * Script version of parseCommand: no prompt, no alias expansion, no grep filter, and all
     * output goes to writer. A '#' anywhere cuts off the rest of the line, even inside quotes.
     */
    public void executeCommand(String command) {
        if ("".equals(command) || command == null)
            return;

        command = command.trim();
        if (command.length() <= 0)
            return;
        //ignore comments
        int index = command.indexOf('#');
        if (index != -1) {
            command = command.substring(0, index);
        }

        if (command.length() == 0)
            return;

        // Tested after the comment is cut off without trimming again, so "ls & # x" ends in a
        // space and is not run in the background.
        boolean useThread = command.charAt(command.length() - 1) == '&';
        if (useThread)
            command = command.substring(0, command.length() - 1);

        String[] commandTokens = StringParser.getParsedCommand(command);
        if (commandTokens.length == 0)
            return;

        // Same "dir/" to "cd dir" shorthand as in parseCommand.
        if ((commandTokens[1] == null || commandTokens[1].trim().length() == 0)
                && commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
            commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
            commandTokens[0] = "cd";
            executeDefaultCommand(commandTokens, writer);
            return;
        }

        // Same dispatch order as parseCommand: dotted group command, then the current group (which
        // wins over a default of the same name), then the defaults.
        if (!callGroupCommand(commandTokens, writer, useThread)) {
            PluggableCommands currentCommands = null;

            if (currentGroupName == null) {
                if (getDefaultCommands().hasCommand(commandTokens[0]))
                    executeDefaultCommand(commandTokens, writer);
                else writer.println(NLS.fmt("No such command: {0}!", command));
            } else {
                currentCommands = getCommands(currentGroupName);

                if (currentCommands == null) {
                    if (getDefaultCommands().hasCommand(commandTokens[0]))
                        executeDefaultCommand(commandTokens, writer);
                    else {
                        if (pluggableCommands.get("fw") != null) {
                            currentGroupName = "fw";
                        } else {
                            currentGroupName = null;
                        }
                        writer.println("Current group is not available!");
                    }
                } else if (!Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0])
                        && getDefaultCommands().hasCommand(commandTokens[0]))
                    executeDefaultCommand(commandTokens, writer);
                else {
                    try {
                        if (useThread) {
                            ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer, command,
                                    this);
                            threads.addElement(runnable);
                            threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
                        } else {
                            currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer);
                        }
                    } catch (Throwable exc) {
                        printThrowable(exc, writer);
                    }
                }
            }
        }
    }

    /**
     * Returns false, leaving the command to the caller, when the first token has no '.' or a space
     * or tab comes before the dot. For "system.x" it runs default x, with "system.help" or
     * "system.h" showing help for the defaults. Otherwise it looks the group up in lower case, and
     * "help" shows that group's help. It returns true even when the group is missing, after
     * printing a message.
     */
    private boolean callGroupCommand(String[] commandTokens, java.io.PrintStream writerToUse, boolean useThread) {
        int pointIndex = commandTokens[0].indexOf('.');
        int spaceIndex = commandTokens[0].indexOf(' ');
        int tabIndex = commandTokens[0].indexOf('\t');
        if (pointIndex == -1) {
            return false;
        }
        if (spaceIndex > -1) {
            if (pointIndex > spaceIndex) return false;
        } else {
            if (tabIndex > -1) {
                if (pointIndex > tabIndex) return false;
            } else {
                String groupName = commandTokens[0].substring(0, pointIndex);
                String command = commandTokens[0].substring(pointIndex + 1);
                if (groupName.equals("system")) {
                    // The "system." prefix is stripped from the token so the defaults see the bare
                    // command name.
                    commandTokens[0] = command;
                    if (command.equals("help") || command.equals("h")) {
                        getDefaultCommands().doHelp(StringParser.getParamsArray(commandTokens[1]), writerToUse, "system");
                    } else {
                        executeDefaultCommand(commandTokens, writerToUse);
                    }
                    return true;
                }
                PluggableCommands commands = getCommands(groupName.toLowerCase());
                if (commands != null) {
                    if (command.equals("help")) {
                        getDefaultCommands().doHelp(StringParser.getParamsArray(commandTokens[1]), writerToUse, groupName);
                        return true;
                    }
                    try {
                        if (useThread) {
                            // The background run gets the bare command name as its command text,
                            // and writer rather than writerToUse.
                            ParserRunnable runnable = new ParserRunnable(commands, command, StringParser.getParamsArray(commandTokens[1]), writer, command, this);
                            threads.addElement(runnable);
                            threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
                        } else {
                            commands.executeCommand(command, StringParser.getParamsArray(commandTokens[1]),
                                    writerToUse);
                        }
                    } catch (Throwable exc) {
                        printThrowable(exc, writer);
                    }
                } else writer.println(NLS.fmt("The specified group could not be found: {0}", groupName));
            }
        }
        // True also after reporting an unknown group, so the caller does not try the name again.
        return true;
    }

    /**
     * Returns a new parser with its own output, group and defaults, sharing the static command
     * table and aliases. It passes getContext false, which also replaces the shared securityUtil.
     */
    public ParserService getInstance() {
        return new ParserServiceImpl(bc, false);
    }

    protected java.io.PrintStream getOutput() {
        return writer;
    }

    /**
     * Closes the default commands. A later getDefaultCommands call builds a new set.
     */
    public void release() {
        released = true;
        if (parserCommands != null) {
            parserCommands.close();
            parserCommands = null;
        }
    }

    protected void finalize() {
        if (released) return;
        release();
    }

    /**
     * Must be called before any background command runs, since every '&' path uses this static
     * pool.
     */
    public static void setThreadPoolManager(ThreadPoolManager manager) {
        threadPoolManager = manager;
    }

    /**
     * Releases every service whose reference is a key, that is every service fetched and cached,
     * then empties the shared table for all instances.
     */
    public void clearCommands() {
        Enumeration keys = pluggableCommands.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof ServiceReference) bc.ungetService((ServiceReference) key);
        }
        pluggableCommands.clear();
    }

    /**
     * Called with the ParserRunnable of a background command to take it out of threads.
     */
    final void removeRunnable(ParserRunnable runnable) {
        threads.removeElement(runnable);
    }

    public String getCurrectGroupName() {
        return currentGroupName;
    }

    private boolean promptEnabled = true;

    public void setPromptEnabled(boolean enabled) {
        promptEnabled = enabled;
    }

    /**
     * Prints the group name (or "system") followed by the two prompt characters, for example
     * "fw>$", without a newline.
     */
    private void writePrompt() {
        if (promptEnabled) {
            if (currentGroupName != null && currentGroupName.length() > 0) {
                writer.print(currentGroupName);
            } else {
                writer.print("system");
            }
            writer.print(promptChar);
        }
    }

    /**
     * When Activator.COMMANDS_HIDE_PROPERTY is false the full stack trace is printed; when true
     * only the exception class and message are shown.
     */
    public static void printThrowable(Throwable exc, java.io.PrintStream writer) {
        if (!Activator.COMMANDS_HIDE_PROPERTY) {
            writer.println("Unexpected error occurred!");
            exc.printStackTrace(writer);
        } else {
            writer.println(exc.getClass().getName() + " occurred during execution of commands!");
            writer.println("Exception message: " + exc.getMessage());
        }
    }
}
