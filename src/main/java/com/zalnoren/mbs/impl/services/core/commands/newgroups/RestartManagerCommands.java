/*
 * Console commands in the "rm" group for the restart manager service. restart builds a restart
 * type bitmask and a flags bitmask from its options and passes them with the reason. details
 * reports which restart types and factory resets the service supports, then prints the current and
 * the last restart info. The service is looked up once in init, and init returns false when it is
 * absent.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.framework.restartmanager.RestartInfo;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import org.osgi.framework.BundleContext;

/**
 * The RestartManager commands.
 */
public class RestartManagerCommands extends BuiltinCommands {

  private RestartManager service;

  public RestartManagerCommands(BundleContext bc) {
    super(bc, "rm", "Holds the Restart Manager Service commands.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init() {
    // Looked up once; later commands use this reference without fetching it again.
    service = getService(RestartManager.class);
    return service != null;
  }

  /**
   * Performs the restart operation.
   */
  @Command(description = "Performs restart operation - default is framework "
      + "restart.")
  public void restart(@Option(
      name = "o",
      def = "false",
      description = "Perform OS restart instead of Framework Restart.")
  boolean restartOs, @Option(
      name = "a",
      def = "false",
      description = "Perform OS restart and Framework Restart.")
  boolean restartBoth, @Option(
      name = "or",
      def = "false",
      description = "Perform OS factory reset after restart "
          + "(not always supported).")
  boolean osReset, @Option(
      name = "fr",
      def = "false",
      description = "Perform Framework factory reset after restart "
          + "(not always supported).")
  boolean fwReset, @Argument(description = "Reason for the restart.")
  String reason) {

    // Both values start empty and the option blocks below OR bits into them.
    int type = 0;
    int flags = 0;

    // type 2 = OS restart, flag 0x8000 = OS factory reset
    if (restartOs || restartBoth) {
      // Set by -o or -a; -or adds its flag only inside this block, so -or without either is
      // ignored.
      type |= 2;
      if (osReset) {
        flags |= 0x8000;
      }
    }

    // type 1 = framework restart, flag 1 = framework factory reset
    if (!restartOs || restartBoth) {
      // Runs unless -o is given alone: no options give type 1, -o gives 2, -a gives 3 (with or
      // without -o), and -fr is ignored when only -o is set.
      type |= 1;
      if (fwReset) {
        flags |= 1;
      }
    }

    service.restart(type, flags, reason);
  }

  /**
   * Gets some information about the supported restart types and previously
   * occurred restart events.
   */
  @Command(description = "Get information about the supported restart types "
      + "and previously occurred restart events.", aliases = {"d"})
  public void details() {
    final int types = service.getSupportedTypes();

    println("--- Supported restart types ---");

    // Uses the same bits as restart: type bit 1 with parameter bit 1 for framework factory reset,
    // type bit 2 with 0x8000 for OS factory reset.
    if ((types & 1) != 0) {
      print("  Framework Restart");
      int p = service.getSupportedParameters(1);
      if ((p & 1) != 0) {
        println(" (supports factory reset)");
      } else {
        println("");
      }
    }
    if ((types & 2) != 0) {
      print("  OS Restart");
      int p = service.getSupportedParameters(2);
      if ((p & 0x8000) != 0) {
        println(" (with factory reset)");
      } else {
        println("");
      }
    }

    RestartInfo info = service.getCurrentRestartInfo();

    println("--- Current Restart Info ---");
    printRestartInfo(info);

    info = service.getLastRestartInfo();

    println("--- Last Restart Info ---");
    printRestartInfo(info);
  }

  private void printRestartInfo(RestartInfo info) {
    // Either info may be null, which prints "N/A" instead of the fields.
    if (null == info) {
      println("  %s", "N/A");
      return;
    }

    final int type = info.getType();
    // Any positive parameter value counts as a factory reset.
    final boolean reset = info.getParameters() > 0;
    // Type 2 prints OS, type 3 prints both, and any other value, including 1, prints Framework
    // Restart.
    println("%20s: %s", "Type",
        type == 2
            ? "OS Restart" : type == 3 ? "OS and Framework Restart" : "Framework Restart");
    println("%20s: %s", "Factory Reset", String.valueOf(reset));
    println("%20s: %s", "Time", String.valueOf(info.getTimestamp()));
    println("%20s: %s", "Reason", info.getReason());
    println("%20s: %s", "Error", info.getError());
  }
}
