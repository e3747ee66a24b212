/*
 * Console commands in the "um" group for the update manager service. update merges the -p
 * parameters and an optional image folder into a new map, maps -t to an image type code and asks
 * the service to update that image. details decodes the supported-actions bitmask with the same
 * codes, prints the last update status, and shows the current version of each supported image. The
 * service is looked up once in init, and init returns false when it is absent.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.mbs.impl.services.core.commands.parser.Utils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * The UpdateManager commands.
 */
public class UpdateManagerCommands extends BuiltinCommands {

  private UpdateManager service;

  public UpdateManagerCommands(BundleContext bc) {
    super(bc, "um", "Holds the Update Manager Service commands");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init() {
    // Looked up once; later commands use this reference without fetching it again.
    service = getService(UpdateManager.class);
    return service != null;
  }

  /**
   * Updates OSGi image, JVM or OS.
   */
  @SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
  @Command
  (
      description ="Triggers update of the OSGi stack image, JVM image or"
       + " OS image.")
  public void update
  (
      @Option
      (
          name = "t",
          def = "osgi",
          description = "Specifies the type of image. "
      + "Can be: 'osgi' (default), 'os' or 'jvm'."
      ) 
      String pType, 
      @Option
      (
          name = "p",
          def = "<nil>",
          description = "Specifies additional parameter for the update."
      ) 
      Map<?, ?> params,
      @Argument
      (
          required = false,
          description = "The folder, containing the update image."
      + " If not specified, the update manager will search "
      + "for the update in the default location."
      )
      File updateFolder)
      throws Exception  {
    // Copies into a new map, so the caller's map is not changed; it stays empty when -p was not
    // given.
    final Map<Object, Object> parameters = new HashMap<Object, Object>();
    if (null != params) {
      parameters.putAll(params);
    }
    if (null != updateFolder) {
      // Put after putAll, so the folder path replaces any "image.location" passed with -p.
      parameters.put("image.location",
                     updateFolder.getAbsolutePath());
    }

    // For example, "-t jvm" gives 2; an unknown type gives -1 and no update is attempted.
    final int type = getImageType(pType);
    if (type < 0) {
      println("Invalid image type: %s. Use 'osgi', 'os' or 'jvm'!", pType);
      return;
    }

    println("Starting update...");

    // Exceptions from the service propagate out of the command, so "Success." appears only when
    // updateImage returns normally.
    service.updateImage(parameters, type);

    println("Success.");
  }

  /**
   * Gets some status information and information about the supported updates
   * type and versions of current images.
   */
  @Command(
  description = "Retrieves some status information and supported updates type.",
    aliases = {"d"})
  public void details(final PrintStream out) {
    String osgiVer = null;
    String jvmVer = null;
    String osVer = null;
    // Bit 1 is OSGi, 2 is JVM and 4 is OS, the same codes getImageType returns.
    final int actions = service.getSupportedActions();

    println("--- Supported Actions ---");

    // 1 = OSGi image, 2 = JVM image, 4 = OS image
    if ((actions & 1) != 0) {
      println("  OSGi Image Update");
      // A version is fetched only for supported types; the others stay null and are skipped in the
      // version section.
      osgiVer = service.getCurrentImageVersion(1);
    }
    if ((actions & 2) != 0) {
      println("  JVM Image Update");
      jvmVer = service.getCurrentImageVersion(2);
    }
    if ((actions & 4) != 0) {
      println("  OS Image Update");
      osVer = service.getCurrentImageVersion(4);
    }

    println("--- Last Update Status Information ---");

    final Map status = service.getLastUpdateStatus();
    if (status == null) {
      println("  n/a");
    } else {
      // The status entries are copied into a Hashtable, which Utils.print writes to the command's
      // stream.
      final Hashtable props = new Hashtable();
      props.putAll(status);
      Utils.print(props, out);
    }

    println("--- Versions of current images ---");

    if (null != osgiVer) {
      println("%30s : %s", "OSGi Framework", osgiVer);
    }
    if (null != jvmVer) {
      println("%30s : %s", "Java Virtual Machine", jvmVer);
    }
    if (null != osVer) {
      println("%30s : %s", "Operating System", osVer);
    }
  }

  private static int getImageType(String type) {
    // Surrounding spaces are trimmed but case is not ignored: " os " gives 4 while "OS" gives -1.
    type = type.trim();
    if ("osgi".equals(type)) {
      return 1;
    } else if ("os".equals(type)) {
      return 4;
    } else if ("jvm".equals(type)) {
      return 2;
    }

    return -1;
  }

}
