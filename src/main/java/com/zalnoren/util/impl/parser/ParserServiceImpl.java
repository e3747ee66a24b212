/*
 * Interprets console command lines and dispatches each one to the built-in default commands or to
 * a pluggable command group. parseCommand trims the line and may turn it into a help request. It
 * then expands aliases and applies an optional "| grep" filter. Last, it tries a "group.command"
 * word before falling back to the current group or the defaults. Pluggable groups live in one
 * static table shared by every instance: a lowercase group name maps to a service reference or to
 * a directly added commands object, and each fetched reference maps to its service so it is
 * fetched once. Lines ending in '&' run on the pool given to setThreadPoolManager, which has to be
 * set first. Script files pass each line through executeCommand, which skips the alias, grep, help
 * and prompt handling.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.impl.services.core.commands.parser.StringParser;
import com.zalnoren.mbs.framework.resman.ResourceManager;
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

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class ParserServiceImpl
implements ParserService {
    /**
     * Created lazily in parseCommand with double-checked locking and shared by all instances;
     * volatile lets other threads see the fully built manager.
     */
    static volatile AliasesManager aliasesManager;
    /**
     * Shared group table: lowercase group name to ServiceReference or PluggableCommands, plus
     * ServiceReference to its fetched PluggableCommands once a reference has been resolved.
     */
    static Hashtable pluggableCommands;
    static ThreadPoolManager threadPoolManager;
    /**
     * Printed whole after the group name, so the prompt reads for example "system>$".
     */
    protected static char[] promptChar;
    protected OutputStream output;
    /**
     * writer is the stream commands print to and need not auto-flush, which is why parseCommand
     * flushes it in its finally block; fwriter is an auto-flushing stream on the same output.
     */
    protected PrintStream writer;
    protected PrintStream fwriter;
    /**
     * Filter stream of the latest grep command, kept so the finally block in parseCommand can
     * flush it; each grep command replaces it.
     */
    private FilteredPrintStream m_filteredWriter;
    /**
     * Null means no group is selected and the default commands apply; reset to null when the
     * selected group has disappeared.
     */
    protected String currentGroupName;
    /**
     * The process streams as they were at construction, handed to the default commands regardless
     * of later setOutputStream calls.
     */
    private PrintStream systemOut;
    private PrintStream systemErr;
    /**
     * True while an alias expansion is being parsed, so the expanded line is not looked up as an
     * alias again.
     */
    private boolean isAlias;
    /**
     * Background runnables handed to the thread pool; removeRunnable takes them out again.
     */
    Vector threads;
    protected static Runtime rt;
    /**
     * Set by release so that finalize does not release a second time.
     */
    private boolean released;
    /**
     * Static, yet replaced by every constructor call.
     */
    private static SecurityUtil securityUtil;
    final BundleContext bc;
    /**
     * Null when no ResourceManager service was registered at construction; context switching
     * around command calls is then skipped.
     */
    final ResourceManager resman;
    Bundle bundle;
    /**
     * Built on first use by getDefaultCommands and dropped by release.
     */
    private ParserServiceCommands parserCommands;

    static {
        pluggableCommands = new Hashtable(10);
        promptChar = new char[]{'>', '$'};
        rt = Runtime.getRuntime();
        securityUtil = null;
    }

    /**
     * Starts writing to System.out; setOutputStream redirects it later.
     */
    public ParserServiceImpl(BundleContext bc) {
        this.currentGroupName = null;
        this.isAlias = false;
        this.released = false;
        securityUtil = new SecurityUtil(true);
        this.systemOut = System.out;
        this.systemErr = System.err;
        this.output = System.out;
        this.fwriter = this.writer = System.out;
        this.threads = new Vector(1, 1);
        // The "fw" group is preselected only if it is already in the shared table when this
        // instance is built.
        if (pluggableCommands.get("fw") != null) {
            this.currentGroupName = "fw";
        }
        this.bc = bc;
        ServiceReference ref = bc.getServiceReference(ResourceManager.class.getName());
        this.resman = (ResourceManager)(null == ref ? null : bc.getService(ref));
        this.bundle = bc.getBundle();
    }

    /**
     * Lazily builds the default command set; after release has discarded it, the next call builds
     * a fresh one.
     */
    private final ParserServiceCommands getDefaultCommands() {
        if (this.parserCommands == null) {
            this.parserCommands = new ParserServiceCommands(this, this.systemOut, this.systemErr, this.bc);
        }
        return this.parserCommands;
    }

    private final void executeDefaultCommand(String[] commandTokens, PrintStream out) {
        this.getDefaultCommands().executeDefaultCommand(commandTokens, out);
    }

    /**
     * A null stream is ignored and the previous output kept. A PrintStream is used directly for
     * both writers; any other stream gets one non-flushing and one auto-flushing PrintStream.
     */
    public void setOutputStream(OutputStream output) {
        if (output == null) {
            return;
        }
        this.output = output;
        if (output instanceof PrintStream) {
            this.fwriter = (PrintStream)output;
            this.writer = (PrintStream)output;
        } else {
            this.writer = new PrintStream(output, false);
            this.fwriter = new PrintStream(output, true);
        }
    }

    /**
     * Runs one interactive line and prints the prompt afterwards unless an alias expansion
     * returned early, in which case the nested call prints it. The steps are: trimming, the
     * background or help suffix, tokenising, alias expansion, the grep filter, the "name/"
     * shortcut, and finally dispatch.
     */
    public void parseCommand(String command) {
        try {
            // A blank line only redraws the prompt.
            if (command == null || command.trim().length() <= 0) {
                this.writePrompt();
                return;
            }
            boolean useThread = false;
            command = command.trim();
            int length = command.length();
            String[] commandTokens;
            // Requiring length above 1 keeps a lone "&" as a command word; "ss&" becomes "ss" run
            // in the background.
            if (length > 1 && command.charAt(length - 1) == '&') {
                command = command.substring(0, length - 1);
                useThread = true;
            } else if (command.endsWith(" ?")) {
                command = command.substring(0, length - 1).trim();
                this.printCommandHelp(command, this.writer);
                this.writePrompt();
                return;
            }
            // Index 0 is used as the command word and index 1 as the rest of the line throughout
            // this method.
            if ((commandTokens = StringParser.getParsedCommand(command)).length == 0) {
                this.writePrompt();
                return;
            }
            String alias = null;
            if (!this.isAlias) {
                if (aliasesManager == null) {
                    synchronized (ParserServiceImpl.class) {
                        if (aliasesManager == null) {
                            aliasesManager = new AliasesManager(this.bc);
                        }
                    }
                }
                // An alias is looked up first by the command word, then by the whole line, so
                // multi-word aliases also match; a whole-line alias has no rest of the line to append.
                if ((alias = aliasesManager.getAlias(commandTokens[0])) == null
                        && (alias = aliasesManager.getAlias(command)) != null) {
                    commandTokens[1] = "";
                }
                if (alias != null) {
                    // Example: if getAlias("ll") returned "ls -l", the line "ll /tmp" is reparsed
                    // as "ls -l /tmp", with isAlias keeping that inner call from expanding again.
                    this.isAlias = true;
                    if (useThread) {
                        // The expansion keeps the arguments after the alias word and the
                        // background marker.
                        this.parseCommand(alias + ' ' + commandTokens[1] + '&');
                    } else {
                        this.parseCommand(alias + ' ' + commandTokens[1]);
                    }
                    this.isAlias = false;
                    return;
                }
            }
            String[] params = null;
            boolean ignoreCase = false;
            String sFilter = null;
            // Supports output filtering of the form "command args | grep [-i] pattern"
            if (commandTokens.length > 1 && (params = StringParser.getParamsArray(commandTokens[1])) != null) {
                int filterIndex = -1;
                // Needs at least three parameters, such as "x | grep". Example: "ls -l | grep -i
                // foo" gives params [-l, |, grep, -i, foo]. The filter options are [grep, -i,
                // foo], so ignoreCase is set, the pattern is "foo", and the arguments are rebuilt
                // as "-l ".
                if (params.length > 2) {
                    int i = 0;
                    while (i < params.length) {
                        if ("|".equals(params[i])) {
                            filterIndex = i;
                            break;
                        }
                        ++i;
                    }
                    if (filterIndex != -1) {
                        String[] filterOptions = new String[params.length - filterIndex - 1];
                        System.arraycopy(params, filterIndex + 1, filterOptions, 0, filterOptions.length);
                        // Only "grep pattern" or "grep option pattern" after the pipe is
                        // recognised; anything else leaves the pipe and its words in the command's
                        // arguments.
                        if (1 < filterOptions.length && filterOptions.length < 4 && filterOptions[0].equals("grep")) {
                            if (2 == filterOptions.length) {
                                sFilter = filterOptions[1];
                            } else if (3 == filterOptions.length) {
                                if (filterOptions[1].equals("-i")) {
                                    ignoreCase = true;
                                    sFilter = filterOptions[2];
                                } else if (filterOptions[1].startsWith("-")) {
                                    sFilter = filterOptions[2];
                                } else {
                                    // With two words and no dash, the first word is taken as the
                                    // pattern.
                                    sFilter = filterOptions[1];
                                }
                            }
                            // The arguments are rebuilt from the parameters before the first "|",
                            // each followed by one space.
                            commandTokens[1] = "";
                            for (int i2 = 0; i2 < params.length && !params[i2].equals("|"); ++i2) {
                                commandTokens[1] = commandTokens[1] + params[i2] + " ";
                            }
                            commandTokens[1].trim();
                        }
                    }
                }
            }
            PrintStream writerToUse = this.writer;
            if (sFilter != null) {
                // The filtered stream wraps the writer of this command, which setOutputStream may
                // have changed since the last one; setOptions sets the pattern.
                this.m_filteredWriter = new FilteredPrintStream(this.writer);
                this.m_filteredWriter.setOptions(sFilter, ignoreCase);
                writerToUse = this.m_filteredWriter;
            }
            // A command word ending in '/' with no arguments becomes a "cd" default command on the
            // name without the slash, e.g. "fw/" runs "cd fw".
            if ((commandTokens[1] == null || commandTokens[1].trim().length() == 0) && commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
                commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
                commandTokens[0] = "cd";
                this.executeDefaultCommand(commandTokens, writerToUse);
                this.writePrompt();
                return;
            }
            this.isAlias = false;
            // Dispatch order after a qualified "group.command" word: with no current group only
            // default commands run. If the current group is gone, defaults still run, and any
            // other command word clears the group. If the group lacks the word but the defaults
            // have it, the default wins. Otherwise the group itself gets the command.
            if (!this.callGroupCommand(commandTokens, writerToUse, useThread)) {
                PluggableCommands currentCommands = null;
                if (this.currentGroupName == null) {
                    if (this.getDefaultCommands().hasCommand(commandTokens[0])) {
                        this.executeDefaultCommand(commandTokens, writerToUse);
                    } else {
                        // The message quotes the whole line, not just the command word.
                        this.writer.println(NLS.fmt("No such command: {0}!", new Object[]{command}));
                    }
                } else if ((currentCommands = this.getCommands(this.currentGroupName)) == null) {
                    if (this.getDefaultCommands().hasCommand(commandTokens[0])) {
                        this.executeDefaultCommand(commandTokens, writerToUse);
                    } else {
                        this.currentGroupName = null;
                        this.writer.println("Current group is not available!");
                    }
                } else if (!Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0]) && this.getDefaultCommands().hasCommand(commandTokens[0])) {
                    this.executeDefaultCommand(commandTokens, writerToUse);
                } else {
                    try {
                        // A background command writes to the plain writer, so a grep filter does
                        // not apply to it, and it stays in threads until removeRunnable drops it.
                        if (useThread) {
                            ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), this.writer, command, this);
                            this.threads.addElement(runnable);
                            threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", new Object[]{commandTokens[0]}));
                        } else {
                            // The call runs in the command object's resource context, and the
                            // bundle context is restored in finally only when a switch token was
                            // returned.
                            String ctx = this.resman != null ? this.resman.switchToObjectContext(currentCommands) : null;
                            try {
                                currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writerToUse);
                            }
                            finally {
                                if (ctx != null) {
                                    this.resman.switchToBundleContext(this.bundle);
                                }
                            }
                        }
                    }
                    catch (Throwable exc) {
                        // Every Throwable, errors included, is printed to the output and not
                        // passed to the caller.
                        ParserServiceImpl.print(exc, this.writer);
                    }
                }
            }
            this.writePrompt();
            return;
        }
        finally {
            // Flushes both streams even on early returns, since the writer may not auto-flush and
            // the prompt is printed without a newline.
            this.writer.flush();
            if (null != this.m_filteredWriter) {
                this.m_filteredWriter.flush();
            }
        }
    }

    /**
     * First picks the CommandInfo table to search. That is the defaults if they know the word; for
     * "group.name", the defaults when the group is "system" and the named group otherwise; for a
     * plain word, the current group. It then prints the first entry whose names include the word.
     */
    private void printCommandHelp(String command, PrintStream writerToUse) {
        CommandInfo[] commands;
        if (this.getDefaultCommands().hasCommand(command)) {
            commands = this.getDefaultCommands().getCommandsInfo();
        } else {
            int index = command.indexOf('.');
            if (index == -1) {
                if (this.currentGroupName == null) {
                    writerToUse.println("The command cannot be found!");
                    return;
                }
                PluggableCommands cmds = this.getCommands(this.currentGroupName);
                if (cmds == null) {
                    this.currentGroupName = null;
                    writerToUse.println("Current group is not available!");
                    return;
                }
                commands = cmds.getCommandsInfo();
            } else {
                // The group part is lowercased to match the keys in the shared table; the command
                // part keeps its case.
                String groupName = command.substring(0, index).trim().toLowerCase();
                command = command.substring(index + 1).trim();
                if (groupName.equals("system")) {
                    if (!this.getDefaultCommands().hasCommand(command)) {
                        writerToUse.println("The command cannot be found!");
                        return;
                    }
                    commands = this.getDefaultCommands().getCommandsInfo();
                } else {
                    PluggableCommands cmds = this.getCommands(groupName);
                    if (cmds == null) {
                        writerToUse.println("The specified command group cannot be found!");
                        return;
                    }
                    commands = cmds.getCommandsInfo();
                }
            }
        }
        if (commands == null) {
            writerToUse.println("The command cannot be found!");
            return;
        }
        // Find the first command that has the requested name among its names
        int index = -1;
        int i = 0;
        // The labelled break leaves both loops at the first match, so an earlier entry wins over a
        // later one sharing a name.
        search:
        while (i < commands.length) {
            String[] names = commands[i].getNames();
            for (int j = 0; j < names.length; ++j) {
                if (names[j].equals(command)) {
                    index = i;
                    break search;
                }
            }
            ++i;
        }
        if (index == -1) {
            writerToUse.println("The command cannot be found!");
        } else {
            String[] names = commands[index].getNames();
            // Each row puts its name in a 15-column field, e.g. a 2-character name is followed by
            // 13 spaces, with the text wrapped after it.
            writerToUse.print(names[0]);
            PCommandsUtils.printSpaces(writerToUse, 15, names[0].length());
            PCommandsUtils.fillColumn(writerToUse, 15, commands[index].getDescription());
            String[] params = commands[index].getParams();
            if (params != null && params.length > 0) {
                // Params come as name and description pairs, so an odd count cannot be laid out.
                // Example: [-a, all, -l, long] prints "-a" after the 15-character "Parameters
                // " label, then "-l" on a row indented 15 spaces.
                if (params.length % 2 != 0) {
                    writerToUse.println("Incorrect parameters format");
                } else {
                    writerToUse.print("Parameters     ");
                    writerToUse.print(params[0]);
                    PCommandsUtils.printSpaces(writerToUse, 15, params[0].length());
                    PCommandsUtils.fillColumnTokenized(writerToUse, 30, params[1]);
                    int k = 2;
                    while (k < params.length) {
                        PCommandsUtils.printSpaces(writerToUse, 15, 0);
                        writerToUse.print(params[k]);
                        PCommandsUtils.printSpaces(writerToUse, 15, params[k].length());
                        PCommandsUtils.fillColumnTokenized(writerToUse, 30, params[k + 1]);
                        k += 2;
                    }
                }
            }
            // names[0] is the main name; the rest are listed as shortcuts, after the 9-character
            // label padded by 6 to reach column 15.
            if (names.length > 1) {
                writerToUse.print("Shortcuts");
                PCommandsUtils.printSpaces(writerToUse, 6, 0);
                writerToUse.println(names[1]);
                int k = 2;
                while (k < names.length) {
                    PCommandsUtils.printSpaces(writerToUse, 15, 0);
                    writerToUse.println(names[k]);
                    ++k;
                }
            }
        }
    }

    /**
     * A reference with a "group" property is stored under its lowercased group without fetching
     * the service; getCommands fetches it on first use. Otherwise the service is fetched to read
     * its group name, and both mappings are stored. Returns false when the group is already taken,
     * giving the fetched service back.
     */
    public boolean addCommands(ServiceReference sref) {
        String group = (String)sref.getProperty("group");
        if (group != null) {
            synchronized (pluggableCommands) {
                if (pluggableCommands.get(group = group.toLowerCase()) != null) {
                    return false;
                }
                pluggableCommands.put(group, sref);
            }
            return true;
        }
        PluggableCommands service = (PluggableCommands)securityUtil.getService(sref, this.bc);
        if (service != null && (group = service.getGroupName()) != null) {
            synchronized (pluggableCommands) {
                if (pluggableCommands.get(group = group.toLowerCase()) != null) {
                    this.bc.ungetService(sref);
                    return false;
                }
                pluggableCommands.put(group, sref);
                pluggableCommands.put(sref, service);
            }
            return true;
        }
        // A service without a group name is not kept.
        if (service != null) {
            this.bc.ungetService(sref);
        }
        return false;
    }

    /**
     * Stores the object directly under the lowercased name, replacing whatever entry that name
     * had.
     */
    public void addCommands(String groupName, PluggableCommands commands) {
        pluggableCommands.put(groupName.toLowerCase(), commands);
    }

    /**
     * For a reference without a "group" property, removes its cached service and that service's
     * group entry, then gives the service back. For one with the property, only an entry holding
     * this same reference is removed, and the service is given back only if it had been fetched. A
     * directly added object is left in place.
     */
    public void removeCommands(ServiceReference sref) {
        if (sref == null) {
            return;
        }
        String group = (String)sref.getProperty("group");
        if (group == null) {
            synchronized (pluggableCommands) {
                PluggableCommands service = (PluggableCommands)pluggableCommands.remove(sref);
                if (service == null) {
                    return;
                }
                pluggableCommands.remove(service.getGroupName().toLowerCase());
            }
            this.bc.ungetService(sref);
            return;
        }
        group = group.toLowerCase();
        boolean unget = false;
        ServiceReference cashedRef = null;
        synchronized (pluggableCommands) {
            Object entry = pluggableCommands.get(group);
            if (entry instanceof PluggableCommands) {
                return;
            }
            cashedRef = (ServiceReference)entry;
            if (cashedRef != null && cashedRef.equals(sref)) {
                pluggableCommands.remove(group);
                if (pluggableCommands.remove(cashedRef) != null) {
                    unget = true;
                }
            }
        }
        if (unget) {
            this.bc.ungetService(cashedRef);
        }
    }

    /**
     * Expects an already lowercased name. A directly added object is returned as is. A reference
     * returns its cached service or fetches and caches it. Unknown names give null.
     */
    PluggableCommands getCommands(String groupName) {
        PluggableCommands commands = null;
        Object entry = pluggableCommands.get(groupName);
        if (entry instanceof PluggableCommands) {
            return (PluggableCommands)entry;
        }
        ServiceReference sref = (ServiceReference)entry;
        if (sref != null && (commands = (PluggableCommands)pluggableCommands.get(sref)) == null) {
            commands = (PluggableCommands)securityUtil.getService(sref, this.bc);
            if (commands == null) {
                return null;
            }
            synchronized (pluggableCommands) {
                // A null bundle means the reference's service has been unregistered, so nothing is
                // cached and null is returned.
                if (sref.getBundle() == null) {
                    return null;
                }
                pluggableCommands.put(sref, commands);
            }
        }
        return commands;
    }

    /**
     * Runs each script in order, or only prints its lines when execute is false. A script that
     * cannot be opened or read at its first line is reported, and the next one is tried. A failure
     * after the first line prints its stack trace and ends that script.
     */
    public void executePerformed(String[] scriptLocations, boolean execute, PrintStream writerToUse) {
        if (scriptLocations == null || scriptLocations.length == 0) {
            writerToUse.println("No script locations are specified!");
            return;
        }
        int i = 0;
        while (i < scriptLocations.length) {
            try {
                InputStream stream = this.getExecInputStream(scriptLocations[i]);
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                String command = "";
                try {
                    command = in.readLine();
                    if (command == null) {
                        writerToUse.println("File is empty.");
                        try {
                            in.close();
                        }
                        catch (Exception exception) {
                        }
                        // Advances here because continue skips the increment at the bottom of the
                        // loop, so each location is visited once.
                        ++i;
                        continue;
                    }
                }
                catch (Exception exception) {
                    // A failed read is reported below like a script that cannot be opened.
                    in.close();
                    throw exception;
                }
                if (execute) {
                    this.executeCommand(command);
                } else {
                    writerToUse.println(command);
                }
                try {
                    while ((command = in.readLine()) != null) {
                        if (execute) {
                            this.executeCommand(command);
                            continue;
                        }
                        writerToUse.println(command);
                    }
                    try {
                        in.close();
                    }
                    catch (Exception exception) {
                    }
                }
                catch (Throwable throwable) {
                    // Ends the current script only; the outer loop still moves on to the next
                    // location.
                    throwable.printStackTrace(writerToUse);
                    try {
                        in.close();
                    }
                    catch (Exception exception) {
                    }
                }
                try {
                    in.close();
                }
                catch (Exception exception) {}
            }
            catch (Exception ex) {
                if (execute) {
                    writerToUse.println("Could not execute the script.");
                } else {
                    writerToUse.println("Could not type the script.");
                }
                writerToUse.println(NLS.fmt("Exception : {0}.", new Object[]{ex.getMessage()}));
            }
            ++i;
        }
    }

    private InputStream getExecInputStream(String location) throws Exception {
        URL url;
        if (location.startsWith("http://") || location.startsWith("ftp://") || location.startsWith("file:/")) {
            url = new URL(location);
            return url.openStream();
        }
        String execBase = PropertyUtils.getProperty(this.bc, "mbs.exec.base", "../../pscripts/");
        String fileLocation = location;
        if (execBase != null) {
            fileLocation = execBase + fileLocation;
        }
        // This check runs before the absolute-path test below, so with a URL base every non-URL
        // location is appended to the base.
        if (fileLocation.startsWith("http://") || fileLocation.startsWith("ftp://") || fileLocation.startsWith("file:/")) {
            url = new URL(fileLocation);
            return url.openStream();
        }
        // Absolute paths are used as given instead of relative to the exec base
        if (location.length() > 1 && (location.indexOf(':') != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\')) {
            fileLocation = location;
        }
        try {
            Class fisClass = Class.forName("java.io.FileInputStream");
            Class[] argTypes = new Class[]{String.class};
            Constructor fisConstructor = fisClass.getConstructor(argTypes);
            return (InputStream)fisConstructor.newInstance(fileLocation);
        }
        catch (InvocationTargetException ite) {
            Throwable th = ite.getTargetException();
            throw th instanceof Exception ? (Exception)th : new Exception(th.getMessage());
        }
        catch (Throwable th) {
            throw th instanceof Exception ? (Exception)th : new Exception(th.getMessage());
        }
    }

    /**
     * Script form of parseCommand: the result always goes to the writer, and no prompt, alias,
     * help suffix or grep filter is applied.
     */
    public void executeCommand(String command) {
        if (command == null || (command = command.trim()).length() <= 0) {
            return;
        }
        // Everything from the first '#' on is dropped, even inside quotes, so "ls # list" runs "ls
        // ".
        int index = command.indexOf('#');
        if (index != -1) {
            command = command.substring(0, index);
        }
        if (command.length() == 0) {
            return;
        }
        boolean useThread = command.charAt(command.length() - 1) == '&';
        if (useThread) {
            command = command.substring(0, command.length() - 1);
        }
        String[] commandTokens = StringParser.getParsedCommand(command);
        if (commandTokens.length == 0) {
            return;
        }
        if ((commandTokens[1] == null || commandTokens[1].trim().length() == 0) && commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
            commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
            commandTokens[0] = "cd";
            this.executeDefaultCommand(commandTokens, this.writer);
            return;
        }
        // Same dispatch order as in parseCommand, with the unfiltered writer in every branch.
        if (!this.callGroupCommand(commandTokens, this.writer, useThread)) {
            PluggableCommands currentCommands = null;
            if (this.currentGroupName == null) {
                if (this.getDefaultCommands().hasCommand(commandTokens[0])) {
                    this.executeDefaultCommand(commandTokens, this.writer);
                } else {
                    this.writer.println(NLS.fmt("No such command: {0}!", new Object[]{command}));
                }
            } else if ((currentCommands = this.getCommands(this.currentGroupName)) == null) {
                if (this.getDefaultCommands().hasCommand(commandTokens[0])) {
                    this.executeDefaultCommand(commandTokens, this.writer);
                } else {
                    this.currentGroupName = null;
                    this.writer.println("Current group is not available!");
                }
            } else if (!Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0]) && this.getDefaultCommands().hasCommand(commandTokens[0])) {
                this.executeDefaultCommand(commandTokens, this.writer);
            } else {
                try {
                    if (useThread) {
                        ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), this.writer, command, this);
                        this.threads.addElement(runnable);
                        threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", new Object[]{commandTokens[0]}));
                    } else {
                        String ctx = this.resman != null ? this.resman.switchToObjectContext(currentCommands) : null;
                        try {
                            currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), this.writer);
                        }
                        finally {
                            if (ctx != null) {
                                this.resman.switchToBundleContext(this.bundle);
                            }
                        }
                    }
                }
                catch (Throwable exc) {
                    ParserServiceImpl.print(exc, this.writer);
                }
            }
        }
    }

    /**
     * Returns false when the command word has no '.' or its '.' comes after a space or tab, so the
     * caller does its own lookup. For a word with neither, "fw.ss" splits into group "fw" and
     * command "ss". Here "system" runs the defaults, "help" lists the group's help, and any other
     * command goes to the group.
     */
    private boolean callGroupCommand(String[] commandTokens, PrintStream writerToUse, boolean useThread) {
        int pointIndex = commandTokens[0].indexOf('.');
        int spaceIndex = commandTokens[0].indexOf(' ');
        int tabIndex = commandTokens[0].indexOf('\t');
        if (pointIndex == -1) {
            return false;
        }
        if (spaceIndex > -1) {
            if (pointIndex > spaceIndex) {
                return false;
            }
        } else if (tabIndex > -1) {
            if (pointIndex > tabIndex) {
                return false;
            }
        } else {
            String groupName = commandTokens[0].substring(0, pointIndex);
            String command = commandTokens[0].substring(pointIndex + 1);
            // Compared before lowercasing, so only the exact lowercase "system" selects the
            // default commands.
            if (groupName.equals("system")) {
                commandTokens[0] = command;
                this.executeDefaultCommand(commandTokens, writerToUse);
                return true;
            }
            PluggableCommands commands = this.getCommands(groupName.toLowerCase());
            if (commands != null) {
                if (command.equals("help")) {
                    this.getDefaultCommands().doHelp(StringParser.getParamsArray(commandTokens[1]), writerToUse, groupName);
                } else {
                    try {
                        if (useThread) {
                            // The background runnable gets the plain writer, like the other
                            // background paths.
                            ParserRunnable runnable = new ParserRunnable(commands, command, StringParser.getParamsArray(commandTokens[1]), this.writer, command, this);
                            this.threads.addElement(runnable);
                            threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", new Object[]{commandTokens[0]}));
                        } else {
                            String ctx = this.resman != null ? this.resman.switchToObjectContext(commands) : null;
                            try {
                                commands.executeCommand(command, StringParser.getParamsArray(commandTokens[1]), writerToUse);
                            }
                            finally {
                                if (ctx != null) {
                                    this.resman.switchToBundleContext(this.bundle);
                                }
                            }
                        }
                    }
                    catch (Throwable exc) {
                        ParserServiceImpl.print(exc, this.writer);
                    }
                }
            } else {
                this.writer.println(NLS.fmt("The specified group could not be found: {0}", new Object[]{groupName}));
            }
        }
        // True also when the group was unknown, so the caller does not report the line a second
        // time.
        return true;
    }

    /**
     * The new instance shares the static group table, aliases and thread pool but has its own
     * output, current group and default commands.
     */
    public ParserService getInstance() {
        return new ParserServiceImpl(this.bc);
    }

    protected PrintStream getOutput() {
        return this.writer;
    }

    /**
     * A later command rebuilds the default commands through getDefaultCommands.
     */
    public void release() {
        this.released = true;
        if (this.parserCommands != null) {
            this.parserCommands.close();
            this.parserCommands = null;
        }
    }

    @Override
    public void finalize() {
        if (this.released) {
            return;
        }
        this.release();
    }

    /**
     * Static, so one pool serves background commands of every instance.
     */
    public static void setThreadPoolManager(ThreadPoolManager manager) {
        threadPoolManager = manager;
    }

    /**
     * The only reference keys are those whose service was fetched, so exactly those services are
     * given back before the whole table, directly added objects included, is emptied.
     */
    public void clearCommands() {
        Enumeration keys = pluggableCommands.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!(key instanceof ServiceReference)) continue;
            this.bc.ungetService((ServiceReference)key);
        }
        pluggableCommands.clear();
    }

    final void removeRunnable(ParserRunnable runnable) {
        this.threads.removeElement(runnable);
    }

    public static void print(Throwable exc, PrintStream writer) {
        BundleContext bc = FrameworkUtil.getBundle(ParserServiceImpl.class).getBundleContext();
        // Any value other than "false", in any letter case, turns on full stack traces; otherwise
        // only the exception's toString is printed.
        boolean debug = !"false".equalsIgnoreCase(PropertyUtils.getProperty(bc, "mbs.parser.debug", null));
        writer.println("Unexpected error has occurred :");
        if (debug) {
            exc.printStackTrace(writer);
        } else {
            writer.println(exc.toString());
        }
    }

    public String getCurrectGroupName() {
        return this.currentGroupName;
    }

    private boolean promptEnabled = true;

    public void setPromptEnabled(boolean enabled) {
        this.promptEnabled = enabled;
    }

    /**
     * Prints without a newline, e.g. "fw>$" with group "fw" selected and "system>$" when the group
     * is null or empty.
     */
    private void writePrompt() {
        if (this.promptEnabled) {
            if (this.currentGroupName != null && this.currentGroupName.length() > 0) {
                this.writer.print(this.currentGroupName);
            } else {
                this.writer.print("system");
            }
            this.writer.print(promptChar);
        }
    }

}
