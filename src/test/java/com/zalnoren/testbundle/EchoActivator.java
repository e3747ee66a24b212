/*
 * Registers itself in start as a PluggableCommands service with the property group=echo, offering
 * a single command "say". executeCommand prints the command, a colon, and the parameters joined by
 * "+", so say with ["a", "b"] prints "say:a+b". stop does nothing.
 */
package com.zalnoren.testbundle;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** A user's bundle that adds the group "echo" (its description comes from its manifest). */
public class EchoActivator implements BundleActivator, PluggableCommands {

    public void start(BundleContext bc) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("group", "echo");
        bc.registerService(PluggableCommands.class.getName(), this, props);
    }

    public void stop(BundleContext bc) {
    }

    public String getGroupName() {
        return "echo";
    }

    public String getGroupHelpMessage() {
        return "Echoes its arguments";
    }

    public CommandInfo[] getCommandsInfo() {
        return new CommandInfo[] {new CommandInfo(new String[] {"say"}, "Prints the words", null)};
    }

    public void executeCommand(String command, String[] params, PrintStream out) {
        // With no parameters, String.join yields an empty string, so the line is just "say:".
        out.println(command + ":" + String.join("+", params));
    }
}
