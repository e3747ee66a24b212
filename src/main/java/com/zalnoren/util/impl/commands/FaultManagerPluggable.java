/*
 * Provides the "fm" group of console commands, which raise faults through the FaultManager
 * service. init looks the service up once and reports failure when it is missing. executeCommand
 * turns either fault/f with an action argument, or a command named after an action, into a numeric
 * id with getActionID. It then calls fm.fault with an optional message. The help entries are built
 * once into a static array shared by all instances.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class FaultManagerPluggable extends AbstractCommands {
  
  static final String FM_CLAZZ = FaultManager.class.getName();
  
  /**
   * Static, so the help table is built once and shared by all instances.
   */
  static CommandInfo[] commandsInfo = null;
  
  private FaultManager fm;

  public FaultManagerPluggable(BundleContext bc) {
    super(bc, "fm", "Holds the Fault Manager Service commands");
  }
  
  public boolean init() {
    // The service is kept here, and executeCommand uses it without looking it up again.
    this.fm = (FaultManager) super.getService(FM_CLAZZ);
    return fm!=null;
  }

  public void executeCommand(String command, String[] params,
      PrintStream writer) {
    
    String msg = "No message";
    int action;
    // fault takes the action first and the message second, while other commands are the action
    // themselves. So fault with [r, oops] and restart with [oops] both give action 1 with message
    // oops.
    if ("f".equals(command) || "fault".equals(command)) {
      if (params.length < 1) {
        writer.println("Missing fault action");
        return;
      }
      action = getActionID(params[0]);
      if (params.length > 1) {
        msg = params[1];
      }
      
    } else {
      action = getActionID(command);
      if (params.length > 0) {
        msg = params[0];
      }
    }
    // Any negative id is rejected: -1 from unparsable text, and also a negative number typed
    // directly.
    if (action < 0) {
      writer.println("Invalid fault!");
      return;
    }
    writer.println("Generation fault " + action +" with message " + msg);
    fm.fault(action, msg);
  }

  public final CommandInfo[] getCommandsInfo() {
    if (commandsInfo == null) {
      commandsInfo = new CommandInfo[] {
          new CommandInfo(new String[] {"fault", "f"}, "Generate fault",
              new String[] {
                  "action",
                  "The action - log, restart (r), clean_restart (cr), os_restart (or), os_clean_restart (ocr), or any other integer code for action",
                  "[message]", "The message that describes the fault" }),
          new CommandInfo(new String[] {"log"}, "Generate LOG fault",
              new String[] { "[message]", "The message that describes the fault" }),

          new CommandInfo(new String[] {"restart", "r"},
              "Generate FW_RESTART fault", new String[] { "[message]",
                  "The message that describes the fault" }),
          new CommandInfo(new String[] {"clean_restart", "cr"},
              "Generate FW_CLEAN_RESTART fault", new String[] { "[message]",
                  "The message that describes the fault" }),
          new CommandInfo(new String[] {"os_restart", "or"},
              "Generate OS_RESTART fault", new String[] { "[message]",
                  "The message that describes the fault" }),
          new CommandInfo(new String[] {"os_clean_restart", "ocr"},
              "Generate OS_CLEAN_RESTART fault", new String[] { "[message]",
                  "The message that describes the fault" }) };
    }
    return commandsInfo;
  }

  /**
   * Maps an action name or integer code to the fault action id; -1 if invalid.
   */
  private static final int getActionID(String action) {
    action = action.trim();
    if ("log".equals(action)) {
      return 0;
    }
    if ("r".equals(action) || "restart".equals(action)) {
      return 1;
    }
    if ("cr".equals(action) || "clean_restart".equals(action)) {
      return 2;
    }
    if ("or".equals(action) || "os_restart".equals(action)) {
      return 3;
    }
    if ("ocr".equals(action) || "os_clean_restart".equals(action)) {
      return 4;
    }
    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" gives 16 and
    // "010" gives 8. Unparsable text gives -1.
    try {
      return Integer.decode(action).intValue();
    } catch (Throwable t) {
      return -1;
    }
  }
}
