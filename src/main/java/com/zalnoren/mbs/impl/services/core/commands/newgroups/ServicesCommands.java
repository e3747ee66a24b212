/*
 * Console commands in the "services" group that list or describe OSGi service references. Both
 * commands take references resolved from the argument, or every registered reference when -a is
 * given, and print "No service references found." when there are none. ls sorts the references by
 * service ID and prints one row per service with its simple class names, providing bundle and PID.
 * details passes each reference to the inherited print with flags for using and providing bundles.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The services commands
 */
public class ServicesCommands extends BuiltinCommands {

  public ServicesCommands(BundleContext bc) {
    super(bc, "services", "Holds commands for working with services.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init() {
    // No service is needed, so the group is always available.
    return true;
  }

  /**
   * Lists a number of informative properties for the service references
   * matching the parameters.
   */
  @Command(description = "Lists the available service(s).")
  public void ls(
      @Option(
        name = "a",
        def = "false",
        description = "Ignores the service argument and prints "
            + "information about ALL services available.")
      boolean doAll,
      @Argument(
        description = "The service reference. The argument is either a "
            + "Service ID, PID or class or an LDAP filter for service "
            + "properties.",
        required = false)
      ServiceReference[] refs) throws InvalidSyntaxException {

    // With -a, the argument is ignored and replaced by every registered reference.
    if (doAll) {
      refs = bundleContext.getAllServiceReferences(null, null);
    }

    // getAllServiceReferences returns null, not an empty array, when nothing matches, so both
    // cases are checked.
    if (refs == null || refs.length == 0) {
      println("No service references found.");
      return;
    }

    // Sorts the array in place by ascending service ID.
    Arrays.sort(refs, idSorter);

    println("%5s %-40s %-40s %s", "ID", "Name", "Bundle", "PID");
    dashLine();

    for (ServiceReference<?> ref : refs) {
      // PID is an optional property; a service without one shows "-".
      Object pid = ref.getProperty(Constants.SERVICE_PID);
      // %5d is filled from the service.id property, which the framework stores as a Long.
      println("%5d %-40s %-40s %s",
          ref.getProperty(Constants.SERVICE_ID),
          ocdToString((String[]) ref.getProperty(
              Constants.OBJECTCLASS)),
          BundleUtils.toString(ref.getBundle()),
          null == pid ? "-" : pid.toString());
    }
  }

  /**
   * Gets the details of the service references matching the parameters.
   */
  @Command(description = "Prints information about the selected service(s).",
      aliases = {"d"})
  public void details(
      @Option(
        name = "p",
        def = "false",
        description = "Print the bundle providing the service.")
      boolean doProvidedServices,
      @Option(
        name = "u",
        def = "false",
        description = "Print the bundle(s) using the service.")
      boolean doUsedService,
      @Option(
        name = "v",
        def = "false",
        description = "Print verbose service information, implies -p and -u.")
      boolean doVerbose,
      @Option(
        name = "a",
        def = "false",
        description = "Ignores the service argument and prints information "
            + "about ALL services available.")
      boolean doAll,
      @Argument(
        description = "The service reference. The argument is either a "
            + "Service ID, PID or class or an LDAP filter for service "
            + "properties.",
        required = false)
      ServiceReference[] refs) throws InvalidSyntaxException {

    if (doAll) {
      refs = bundleContext.getAllServiceReferences(null, null);
    }

    if (refs == null || refs.length == 0) {
      println("No service references found.");
      return;
    }

    for (ServiceReference<?> ref : refs) {
      // -v is ORed into both flags, so -v alone behaves like -u -p; the using flag is passed
      // before the providing flag.
      print(ref, doUsedService | doVerbose, doProvidedServices | doVerbose);
      dashLine();
    }
  }

  /**
   * Shortens each class name to the part after its last dot, so "org.osgi.service.log.LogService"
   * becomes "LogService".
   */
  private final String ocdToString(String[] ocd) {
    final Set<String> names = new HashSet<String>();
    for (String clazz : ocd) {
      final int idx = clazz.lastIndexOf('.');
      // A name with no dot, or whose only dot is its first character, is kept unchanged.
      if (idx > 0) {
        clazz = clazz.substring(idx + 1, clazz.length());
      }
      // The HashSet merges equal simple names from different packages and does not keep the order
      // of the objectClass array.
      names.add(clazz);
    }

    return names.toString();
  }

  /**
   * Compares references by their Long service.id values, which gives ascending registration order
   * for ls.
   */
  private final Comparator<ServiceReference> idSorter = new Comparator<ServiceReference>() {
    @Override
    public int compare(ServiceReference o1, ServiceReference o2) {
      final Long l1 = (Long) o1.getProperty(Constants.SERVICE_ID);
      final Long l2 = (Long) o2.getProperty(Constants.SERVICE_ID);
      return l1.compareTo(l2);
    }
  };

}
