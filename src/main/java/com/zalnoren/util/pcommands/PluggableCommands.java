package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands. Groups are registered as services under this interface's name;
 * the optional String service property "group" names the group so that the parser can fetch the
 * service lazily.
 */
public interface PluggableCommands {

    /**
     * Should agree with the "group" service property when that property is set, since both name
     * the group.
     */
    String getGroupName();

    /**
     * Shown after the group name when the groups are listed, as in "keyman" followed by "Key
     * Management Commands".
     */
    String getGroupHelpMessage();

    /**
     * The commands of this group, for help and for finding which group has a command.
     */
    CommandInfo[] getCommandsInfo();

    /**
     * Runs the command with the given parameters, printing to out.
     */
    void executeCommand(String command, String[] params, PrintStream out) throws Exception;
}
