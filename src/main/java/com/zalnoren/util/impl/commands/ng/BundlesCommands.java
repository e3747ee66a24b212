/*
 * Implements the shell commands of the "bundles" group for the OSGi framework: starting, stopping,
 * updating, restarting, uninstalling, installing and resolving bundles, plus showing bundle
 * details and listing bundles. Each annotated command method takes its options and the selected
 * bundles or locations, and handles every bundle on its own, so one failure is printed and the
 * loop moves on. Option flags are OR-ed into an OSGi start or stop mask before any bundle is
 * touched. install reuses start for its -s and -S options. update sends every bundle through
 * updateBundle, which picks between Bundle.update and the FrameworkAccess service. ls orders
 * bundles with BundleSorter, and BundleSorter and ls pick the same displayed name through
 * getDisplayName and one shared display code.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.impl.parser.Utils;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * Implements built-in commands for working with bundles
 */
public class BundlesCommands extends BuiltinCommands {
  /**
   * Takes a single %s for the bundle name, and is printed only when -v is given.
   */
  private final static String BSUCCESS = "Operation completed succesfully for bundle %s";
  /**
   * The second %s receives the exception's getMessage(), which can be null, so the line may end in
   * "null".
   */
  private final static String BFAIL = "Operation failed for bundle %s: %s";
  /**
   * Printed when the bundle is already in the target state, and the operation is then skipped for
   * that bundle.
   */
  private final static String BSTATE = "Bundle %s is already in required state.";

  /**
   * Registers this command group under the name "bundles" with its description, and keeps the
   * context used later as bundleContext.
   */
  public BundlesCommands(BundleContext bc) {
    super(bc, "bundles", "Holds commands for working with bundles.");
  }

  @Override
  public boolean init() {
    // Returns true without doing any setup.
    return true;
  }

  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Starts the selected bundle(s).",
       aliases = { "s" })
  public void start(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation completes.") boolean verbose,
       @Option(name = "t", def = "false", description = "The bundle start operation is transient and the persistent auto-start setting of the bundle is not modified.") boolean pTransient,
       @Option(name = "l", def = "false", description = "The bundle start operation must activate the bundle according to the bundle's declared activation policy.") boolean lazy,
       @Option(name = "m", def = "0", description = "The bundle start operation is given the specified mask /see Bundle.start(int options)/.") int mask,
       @Argument(description = "The bundle(s) on which to perform the requested operation.") Bundle[] bundles) {
    // The -t and -l flags are OR-ed into whatever mask -m supplied, so they add to it. For
    // example, "-m 0 -t -l" gives START_TRANSIENT | START_ACTIVATION_POLICY.
    if (pTransient) {
      mask |= Bundle.START_TRANSIENT;
    }

    if (lazy) {
      mask |= Bundle.START_ACTIVATION_POLICY;
    }

    // A bundle that is STARTING or ACTIVE is reported with BSTATE and not started again. Every
    // other state goes on to the start-level check.
    for (Bundle b : bundles) {
      String name = BundleUtils.toString(b);
      int state = b.getState();
      if ((Bundle.STARTING == state) || (Bundle.ACTIVE == state)) {
        println(BSTATE, name);
      }
      else {
        // The framework start level is read from the system bundle (id 0) for each bundle. If the
        // bundle's own level is higher, it is reported and skipped rather than started. For
        // example, with the framework at level 3, a bundle at level 5 gets the message and the
        // loop continues.
        BundleStartLevel bsl = b.adapt(BundleStartLevel.class);
        FrameworkStartLevel fwsl = bundleContext.getBundle(0).adapt(FrameworkStartLevel.class);


        if (fwsl.getStartLevel() < bsl.getStartLevel()) {
          println("Bundle %s cannot be started, it has start level %s, " +
                  "higher than the framework start level - %s",
                  name, String.valueOf(bsl.getStartLevel()),
                  String.valueOf(fwsl.getStartLevel()));

          continue;
        }

        // Catching Throwable means runtime errors thrown out of a bundle's activator are also
        // reported for that bundle. They do not end the loop.
        try {
          b.start(mask);
          if (verbose) {
            println(BSUCCESS, name);
          }
        }
        catch (Throwable t) {
          println(BFAIL, name, t.getMessage());
          if (verbose) {
            t.printStackTrace(out);
          }
        }
      }
    }
  }


  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Stops the selected bundle(s).")
  public void stop(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation completes.") boolean verbose,
       @Option(name = "t", def = "false", description = "The bundle stop is transient and the persistent auto-start setting of the bundle is not modified.") boolean pTransient,
       @Option(name = "k", def = "false", description = "The bundle stop operation is performed even if the bundle is in STARTING/STOPPING state.") boolean ignoreIntermidiateStates,
       @Option(name = "m", def = "0", description = "The bundle stop operation is given the specified mask /see Bundle.stop(int options)/.") int mask,
       @Argument(description = "The bundle(s) on which to perform the requested operation.") Bundle[] bundles) {
    // STOP_TRANSIENT is OR-ed in the same way -t works for start, so any -m bits stay set.
    if (pTransient) {
      mask |= Bundle.STOP_TRANSIENT;
    }

    if (ignoreIntermidiateStates) {
      // framework-specific flag: stop even if the bundle is in STARTING/STOPPING state
      mask |= 0x40000000;
    }

    for (Bundle b : bundles) {
      String name = BundleUtils.toString(b);
      int state = b.getState();
      // Only ACTIVE bundles are stopped, and with -k also STARTING or STOPPING ones.
      if (Bundle.ACTIVE != state
          && !(ignoreIntermidiateStates && (Bundle.STARTING == state || Bundle.STOPPING == state))) {
        println(BSTATE, name);
      }
      else {
        // Failures are handled per bundle, as in start. Only the message is printed, and the stack
        // trace is added with -v.
        try {
          b.stop(mask);
          if (verbose) {
            println(BSUCCESS, name);
          }
        }
        catch (Throwable t) {
          println(BFAIL, name, t.getMessage());
          if (verbose) {
            t.printStackTrace(out);
          }
        }
      }
    }
  }



  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Updates the selected bundle(s).",
       aliases = {"up"})
  public void update(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation completes.") boolean verbose,
       @Option(name = "k", def = "false", description = "Keeps (do not delete) the data files of the bundle(s) being update.") boolean keepFiles,
       @Option(name = "l", def = "", description = "Updates the bundle from the specified location/URL. This option works, "+
           "if only 1 bundle is selected!") String location,
       @Argument(description = "The bundle(s) on which to perform the requested operation.") Bundle[] bundles) {
    // The -l option defaults to an empty string, which becomes null here. From this point on, only
    // null means "no location given".
    if (location != null && location.length() == 0) {
      location = null;
    }

    // A single location cannot apply to several bundles, so the command stops before updating any
    // bundle and prints the whole selection instead.
    if (location != null && bundles.length > 1) {
      println("Option -l cannot be used with more than one matching bundle. The current " +
              "set of bundles is: %s", Arrays.asList(bundles).toString());
      return;
    }


    // Only BundleException is caught in this loop. Any other exception from updateBundle leaves
    // the loop, and the remaining bundles are not updated.
    for (Bundle b : bundles) {
      String name = BundleUtils.toString(b);

      // updateBundle decides whether the plain framework update is enough or whether
      // FrameworkAccess is needed.
      try {
        updateBundle(b, location, keepFiles, out);
        if (verbose) {
          println(BSUCCESS, name);
        }
      }
      catch (BundleException t) {
        println(BFAIL, name, t.getMessage());
        if (verbose) {
          t.printStackTrace(out);
        }
      }
    }
  }




  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Restarts the selected bundle(s).",
       aliases = {"rs"})
  public void restart(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.") boolean verbose,
       @Option(name = "o", def = "true", description = "If this flag is set, bundles are restarted one after another." +
               " Otherwise, all bundles are first stopped, and then all started again.")
       boolean order,
       @Argument(description = "The bundles on which to perform the requested operation.") Bundle[] bundles) {
    // In the first pass every bundle is stopped. With -o, which is the default, each bundle is
    // also started again right away.
    for (Bundle b : bundles) {
      String name = BundleUtils.toString(b);

      // The system bundle is skipped in both passes. Stopping it through stop() here is never
      // attempted.
      if (b.getBundleId() == 0) {
        println("The system bundle cannot be restarted! Use 'update' command instead!");
        continue;
      }

      // A failed stop is printed but does not skip the start that follows, so a bundle that could
      // not be stopped is still asked to start.
      try {
        b.stop();
      }
      catch (BundleException t) {
        println("Stop operation failed on bundle %s! Error: %s.", name, t.getMessage());
        if (verbose) {
          t.printStackTrace(out);
        }
      }


      // With order set, each bundle is stopped and then started before the next one is touched.
      // Without it, the second loop below starts all of them after every stop is done.
      if (order) {
        try {
          b.start();
        }
        catch (BundleException t) {
          println("Start operation failed on bundle %s! Error: %s.", name, t.getMessage());

          if (verbose) {
            t.printStackTrace(out);
          }
        }
      }
    }

    // This second pass runs only when -o is false. It starts the bundles in the same order in
    // which they were given.
    if (!order) {
      for (Bundle b : bundles) {
        String name = BundleUtils.toString(b);

        // The system bundle was reported in the first pass.
        if (b.getBundleId() == 0) {
          continue;
        }

        try {
          b.start();
        }
        catch (BundleException t) {
          println("Start operation failed on bundle %s! Error: %s.", name, t.getMessage());
          if (verbose) {
            t.printStackTrace(out);
          }
        }
      }
    }
  }



  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Uninstalls the selected bundle(s).",
       aliases = {"un"})
  public void uninstall(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.") boolean verbose,
       @Argument(description = "The bundle(s) on which to perform the requested operation.") Bundle[] bundles) {
    // Bundles that are already UNINSTALLED are reported with BSTATE. Any other state leads to an
    // uninstall attempt, whose failures are printed without stopping the loop.
    for (Bundle b : bundles) {
      String name = BundleUtils.toString(b);

      int state = b.getState();
      if (Bundle.UNINSTALLED == state) {
        println(BSTATE, name);
      }
      else {
        try {
          b.uninstall();
          if (verbose) {
            println(BSUCCESS, name);
          }
        }
        catch (Throwable t) {
          println(BFAIL, name, t.getMessage());
          if (verbose) {
            t.printStackTrace(out);
          }
        }
      }
    }
  }



  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Installs the selected URL(s) or File(s) as bundle(s).",
       aliases = {"i"})
  public void install(PrintStream out,
       @Option(name = "v", def = "false", description = "Print verbose error message, when the operation fails.") boolean verbose,
       @Option(name = "f", def = "false", description = "Install the bundle, without copying the their jar file(s) in the framework persistent storage. " +
               "This option doesn't work with URL, but accepts only file and folder locations.") boolean doFromFile,
       @Option(name = "S", def = "false", description = "The bundle start operation is invoked after all bundles are installed.") boolean startAll,
       @Option(name = "s", def = "false", description = "The bundle start operation is invoked after each bundle is installed.") boolean doStart,
       @Option(name = "t", def = "false", description = "The bundle start operation is transient and the persistent auto-start setting of the bundle is not modified.") boolean doTransient,
       @Option(name = "l", def = "false", description = "The bundle start operation must activate the bundle according to the bundle's declared activation policy.") boolean doLazy,
       @Option(name = "m", def = "0", description = "The bundle start operation is given the specified mask /see Bundle.start(int options)/.") int mask,
       @Option(name = "d", def = "false", description = "Creates a separate data folder for the bundle(s) outside the default storage area. " +
               "If the name of the bundle is <path/to>/bundle.jar, it's data folder will become 'path/to/data'. " +
               "Please note, that this option implies -f.")

       boolean separateData,
       @Argument(description = "The locations from which to install the bundles. It can be a file, folder or URL.") String[] locations)
  {

    // The flags are built into the mask exactly as in start. Passing doTransient and doLazy to
    // start again later sets the same bits a second time, which leaves the mask unchanged.
    if (doTransient) {
      mask |= Bundle.START_TRANSIENT;
    }

    if (doLazy) {
      mask |= Bundle.START_ACTIVATION_POLICY;
    }

    // Keeping the data in a separate folder requires installing from the file, so -d forces -f.
    if (separateData) {
      doFromFile = true;
    }

    // -S takes priority over -s, so each bundle is started only once, in the final pass.
    if (startAll) {
      doStart = false; // if we want to do start all, we should not step care of start each, even if such flag is set
    }

    // The service may be missing. In that case every location is installed through bundleContext
    // from its URL form, even when -f or -d was given.
    FrameworkAccess fwAccess = getService(FrameworkAccess.class);
    List<Bundle> bundles = new ArrayList<Bundle>();

    for (String uri : locations) {
      try {
        // FrameworkAccess is used only when it is present and -f (or -d) is set. Its second
        // argument is true unless -d asked for a separate data folder.
        Bundle bundle = 	null == fwAccess || !doFromFile ? bundleContext.installBundle(BundleUtils.toURL(uri)) :
          fwAccess.installBundleFromFile(uri, !separateData);

        // Only locations that installed without an exception reach this list, so a later -S starts
        // just those bundles.
        bundles.add(bundle);

        // Each bundle is started through the start command as soon as it is installed. A failed
        // start is printed by start and does not stop the remaining installs.
        if (doStart) {
          start(out, verbose, doTransient, doLazy, mask, new Bundle[] { bundle });
        }
      }
      catch (Throwable t) {
        // With -v only the stack trace is printed. Without it, only the one-line message naming
        // the location is printed.
        if (verbose) {
          t.printStackTrace(out);
        }
        else {
          println("Install failed for location %s! Error: %s.", uri, t.getMessage());
        }
      }
    }

    // If no location installed, the array is empty and start does nothing.
    if (startAll) {
      start(out, verbose, doTransient, doLazy, mask, bundles.toArray(new Bundle[ bundles.size() ]));
    }
  }



  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Resolves the selected bundle(s).")
  public void resolve(PackageAdmin packageAdmin,
       @Argument(required = false,
                 description = "The bundles on which to perform the requested operation. If missing, resolve is performed on global scope.")
       Bundle[] bundles) {
    // If no bundles were given, the argument stays null. PackageAdmin then resolves all unresolved
    // bundles, which is the global scope that the option description refers to.
    packageAdmin.resolveBundles(bundles);
    // The confirmation is printed whatever resolveBundles returned, so it says the request was
    // sent, not that resolving succeeded.
    println("Send request to resolve the following bundles: %s", toString(bundles));
  }




  @com.zalnoren.util.pcommands.annotations.Command(
       description = "Prints information about the selected bundle(s).",
       aliases = {"d"})
  public void details(PrintStream out,
       @Option(name = "m", def = "false", description = "Print manifest information.") boolean doManifest,
       @Option(name = "s", def = "false", description = "Print the services, provided by this bundle.") boolean doProvidedServices,
       @Option(name = "u", def = "false", description = "Print the services, used by this bundle.") boolean doUsedService,
       @Option(name = "r", def = "false", description = "Print the required bundles, for this one to operate.") boolean doRequired,
       @Option(name = "f", def = "false", description = "Print bundle fragment/host information.") boolean doFragment,
       @Option(name = "v", def = "false", description = "Verbosely print all information above.")  boolean verbose,
       @Argument(required = false, description = "The bundles.") Bundle[] bundles) {
    // -v turns on every optional section, whichever individual flags were given.
    if (verbose) {
      doFragment = true;
      doRequired = true;
      doUsedService = true;
      doProvidedServices = true;
      doManifest = true;
    }

    for (Bundle b : bundles) {
      println("Information about bundle %s", b);
      // The "%22s" format right-aligns each label in a 22-character column, so the values line up
      // under one another.
      println("%"+ 22 + "s %s", "ID", String. valueOf(b.getBundleId()));
      println("%"+ 22 + "s %s", "State", getBundleState(b));
      println("%"+ 22 + "s %s", "Location", b.getLocation());
      println("%"+ 22 + "s %s", "Start Level",
              String.valueOf(b.adapt(BundleStartLevel.class).getStartLevel()));

      if (b.getState() == Bundle.ACTIVE) {
        // the data folder is available only for active bundles
        println("%"+ 22 + "s %s", "Data Folder", b.getBundleContext().getDataFile("").getAbsolutePath());
      }


      if (doManifest) {
        println("--- Manifest Information ---");
        // The manifest headers are written straight to out by Utils.print, not through println.
        Utils.print(b.getHeaders(), out);
      }

      if (doProvidedServices) {
        println("--- Provided Services ---");
        // getRegisteredServices returns null when the bundle has registered no services, and that
        // case is shown as "N/A".
        ServiceReference<?>[] refs = b.getRegisteredServices();
        if (null == refs) {
          println("N/A");
        }
        else {
          for (ServiceReference<?> ref : refs) {
            // The two boolean arguments differ between provided and used services. Each reference
            // is followed by an empty line.
            print(ref, true, false);
            println("");
          }
        }
      }

      if (doUsedService) {
        println("--- Used Services ---");
        // getServicesInUse also returns null when the bundle uses no services, and that case is
        // shown as "N/A".
        ServiceReference<?>[] refs = b.getServicesInUse();
        if (null == refs) {
          println("N/A");
        }
        else {
          for (ServiceReference<?> ref : refs) {
            print(ref, false, true);
            println("");
          }
        }
      }

      if (doRequired) {
        println("--- Required Bundles ---");

        // PackageAdmin is looked up again for each bundle and each section. If it is missing, only
        // this section reports the problem, and the other sections still print.
        PackageAdmin packageAdmin = getService(PackageAdmin.class);
        if (null == packageAdmin) {
          println("Service %s not available!", "PackageAdmin");
        }
        else {
          // The lookup goes by symbolic name, so the result describes the bundles with that name.
          // Each RequiredBundle is printed as the name of its bundle, and all of them are joined
          // into one list.
          RequiredBundle[] req = packageAdmin.getRequiredBundles(b.getSymbolicName());

          if (null == req) {
            println("N/A");
          }
          else {
            List<String> names = new ArrayList<String>(req.length);
            for (RequiredBundle rb : req) {
              names.add(BundleUtils.toString(rb.getBundle()));
            }

            println(names.toString());
          }
        }
      }


      if (doFragment) {
        println("--- Extension Information (Fragment/Host Bundles) ---");

        PackageAdmin packageAdmin = getService(PackageAdmin.class);
        if (null == packageAdmin) {
          println("Service %s not available!", "PackageAdmin");
        }
        else {
          // Hosts and fragments are printed independently, each one only when PackageAdmin
          // returned a non-null array. "N/A" appears only when both are null.
          Bundle[] hosts = packageAdmin.getHosts(b);
          if (null != hosts) {
            println("%"+ 22 + "s %s", "Host bundles", toString(hosts));
          }

          Bundle[] fragments = packageAdmin.getFragments(b);
          if (null != fragments) {
            println("%"+ 22 + "s %s", "Fragment bundles", toString(fragments));
          }

          if (null == hosts && null == fragments) {
            println("N/A");
          }
        }
      }

      // A dash line follows each bundle's block so that several bundles stay apart in the output.
      dashLine();
    }
  }


  @com.zalnoren.util.pcommands.annotations.Command(
       description = "List the installed bundle(s).")
  public void ls(
          @Option(name = "s", def = "false", description = "Sort the output using the display name." ) boolean sort,
          @Option(name = "r", def = "false", description = "Sort in reverse order." ) boolean reverse,
          @Option(name = "i", def = "false", description = "Use case-insensitive sorting." ) boolean caseInsensitive,
          @Option(name = "n", def = "false", description = "Use the bundle name when displaying it. (default is symbolic name)" ) boolean showName,
          @Option(name = "l", def = "false", description = "Use the bundle location when displaying it. (default is symbolic name)" ) boolean showLocation,
    @Argument(required = false, description = "The bundles") Bundle[] bundles ) {

      // An empty or missing selection prints nothing at all, not even the header.
      if ( bundles == null || bundles.length == 0 ) {
          return;
      }

      BundleSorter sorter  = new BundleSorter();
      sorter.byName = sort;
      sorter.caseInsensitive = caseInsensitive;
      sorter.reverse = reverse;
      // The display code is 2 for the bundle name, 1 for the location and 0 for the symbolic name,
      // and -n wins over -l. The same code drives both sorting and printing, so the list is sorted
      // by the text that is actually shown.
      sorter.display = showName ? 2 : showLocation ? 1 : 0;

      // The array passed in is sorted in place. Without -s, the sorter orders the bundles by id.
      Arrays.sort( bundles, sorter );
      String title = showName ? "Name" : showLocation ? "Location" : "Symbolic Name";
      println("%4s %-16s %s", "ID", "State", title );
      dashLine();
      for ( Bundle bundle : bundles ) {
          // The ID is right-aligned in 4 columns and the state is left-aligned in 16. The id is
          // boxed because the formatter needs an object for %d.
          println("%4d %-16s %s", new Long(bundle.getBundleId()), getBundleState(bundle), getDisplayName( bundle, sorter.display ) );
      }
  }

  /**
   * ls sets the fields before sorting. The comparator reads them on every call, so they must not
   * change while a sort is running.
   */
  static class BundleSorter implements Comparator<Bundle> {
      boolean byName = false;
      boolean reverse = false;
      boolean caseInsensitive = false;
      int display = 0;

      public int compare(Bundle b1, Bundle b2) {
      int ret;
      // Names are compared with String.compareTo. With -i both names are lowercased first, so
      // "Alpha" and "alpha" compare as equal.
      if ( byName ) {
            String s1 = getDisplayName( b1, display );
            String s2 = getDisplayName( b2, display );
            if ( caseInsensitive ) {
                s1 = s1.toLowerCase();
                s2 = s2.toLowerCase();
            }
            ret = s1.compareTo( s2 );
      } else {
            long i1 = b1.getBundleId();
            long i2 = b2.getBundleId();
            // This is a three-way comparison of the ids that returns only -1, 0 or 1. For example,
            // ids 3 and 7 give -1.
            ret = i1 < i2 ? -1 : i1 == i2? 0 : 1 ;

          }

      // Negating the result reverses either ordering. For example, ids 3 and 7 then give 1, so
      // larger ids come first.
      if ( reverse ) {
          ret *= -1;
      }

      return ret;
      }
  }

  /**
   * Unknown codes fall back to the symbolic name, just like code 0.
   */
  static String getDisplayName( Bundle bundle, int display ) {
      switch ( display ) {
          case 1: return bundle.getLocation();
          case 2: return BundleUtils.getBundleName( bundle );
      default: return BundleUtils.getSymbolicBundleName(bundle);
      }

  }

  /**
   * Maps the bundle's state constant to a label, and any value not listed gives "UNKNOWN". The
   * ACTIVE label carries trailing spaces, and they appear in both ls and details output.
   */
  static private final String getBundleState(Bundle b)
  {
    String state;

    switch (b.getState()) {
    case Bundle.UNINSTALLED:
      state = "UNINSTALLED";
      break;

    case Bundle.INSTALLED:
      state = "INSTALLED";
      break;

    case Bundle.RESOLVED:
      state = "RESOLVED";
      break;

    case Bundle.STARTING:
      state = "STARTING";
      break;

    case Bundle.STOPPING:
      state = "STOPPING";
      break;

    case Bundle.ACTIVE:
      state = "ACTIVE         ";
      break;

    default:
      state = "UNKNOWN";
    }

    return state;
  }




  private void updateBundle(Bundle b, String location, boolean keepFiles, PrintStream out) throws BundleException {
    // Plain Bundle.update() covers only the default case; keeping data files or updating from a
    // given location needs FrameworkAccess. When that service is missing, the update fails and
    // the caller prints the failure.
    if (!keepFiles && location == null) {
      b.update();
    }
    else {
      // The service is looked up only on this path, so a plain update without -k or -l works even
      // when the service is absent.
      FrameworkAccess fwAccess = getService(FrameworkAccess.class);
      if (null == fwAccess) {
        throw new BundleException("Service FrameworkAccess not available!");
      }

      // The location may still be null here when only -k was given. The service also receives out.
      fwAccess.updateBundle(b, location, keepFiles, out);
    }
  }
}
