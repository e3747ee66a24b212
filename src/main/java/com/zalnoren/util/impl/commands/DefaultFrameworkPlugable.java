package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.impl.parser.Utils;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;
import org.osgi.service.startlevel.StartLevel;

/**
 * Holds the base framework administration console commands ("fw" group).
 * The commands have shortcuts, run fw.help to see them.
 */
public final class DefaultFrameworkPlugable extends AbstractCommands {

    /**
     * Shared by every instance and by the static print(Throwable, PrintStream). Exception stack
     * traces reach the command stream only while it is true. The constructor switches it on, and
     * the debug command toggles it either directly or through level 18.
     */
    protected static boolean debug = false;
    /**
     * Captured by init from the service registry and null when that service is absent. In that
     * case csg, flushdumps, enable and disable report the command as unsupported. Update with -k
     * or -l: is also refused, and install ignores -f and -d.
     */
    private static FrameworkAccess fwAccess;
    /**
     * True unless the mbs.bundles.lazy property equals "false", ignoring case. Set by init.
     * Together with fwAccess, it enables the lazy-state checks in start, getBundleState and the
     * service printers.
     */
    private static boolean useLazy;

    private PackageAdmin getPackageAdmin() {
        return getService(PackageAdmin.class);
    }

    /**
     * Returns the registered PackageAdmin only when it also implements the PackageAdmin type from
     * the mbs.framework.packages package, whose getPackage the pkginfo command needs. Otherwise it
     * returns null, which also happens when no PackageAdmin is registered at all, because
     * instanceof is false for null.
     */
    public com.zalnoren.mbs.framework.packages.PackageAdmin
            getZalnorenPackageAdmin() {

        Object packageAdmin = getPackageAdmin();

        return (packageAdmin instanceof com.zalnoren.mbs.framework.packages.PackageAdmin)
                ? (com.zalnoren.mbs.framework.packages.PackageAdmin) packageAdmin
                : null;
    }

    private FrameworkAccess getFrameworkAccess() {
        return getService(FrameworkAccess.class);
    }

    private StartLevel getStartLevel() {
        return getService(StartLevel.class);
    }

    /**
     * Constructs a default framework pluggable.
     * 
     * @param bc
     *            The bundle context.
     */
    public DefaultFrameworkPlugable( BundleContext bc ) {
        super(bc, "fw", "Holds the base Framework administration commands.");

        // Debug output starts switched on, so print(Throwable, PrintStream) writes stack traces
        // until the debug command turns the flag off.
        debug = true;

        String baseLocation = PropertyUtils.getProperty(bc,
                "mbs.bundles.base");

        // When mbs.bundles.base is unset, a default relative folder is stored through
        // PropertyUtils. update later reads that property back through PropertyUtils and uses it
        // as the prefix for bare file names given with -l:.
        if( null == baseLocation ) {

            PropertyUtils.setProperty("mbs.bundles.base", "../../../bundles/");
        }
        // The most recently constructed object is published in the static instance field.
        instance = this;
    }

    /**
     * Captures the FrameworkAccess service and the lazy flag into static fields shared by every
     * handler, and always reports success. Until it runs, fwAccess stays null and the commands
     * that depend on it behave as if the service were absent.
     */
    public boolean init() {
        fwAccess = getFrameworkAccess();
        useLazy = !"false".equalsIgnoreCase( PropertyUtils.
                getProperty(bundleContext, "mbs.bundles.lazy"));
        return true;
    }

    /**
     * Built by the first call to getCommandsInfo and reused afterwards. The form of the debug
     * entry therefore depends on whether fwAccess was already set at that first call.
     */
    CommandInfo[] commandsInfo = null;

    public final CommandInfo[] getCommandsInfo() {
        if (commandsInfo == null) {
            // Twenty-two entries are filled with index++, and the debug entry takes the last slot,
            // index 22, without incrementing. Adding a command means enlarging this size to match.
            commandsInfo = new CommandInfo[23];
            byte index = 0;

            // Each entry takes the command name with its aliases, a one-line summary, and a flat
            // array that alternates a parameter form with its explanation.
            commandsInfo[index++] = new CommandInfo(
                    new String[] {"bundle", "b"}, "Displays all available "
                            + "bundle info", new String[] {"ID { ID}",
                            "Displays available info for the bundles with "
                                    + "the specified IDs",
                            "[pattern]+",
                            "Displays available info for bundle(s) "
                                    + "matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "ID-ID",
                            "Displays available info for all bundles within the "
                                    + "specified interval"});

            commandsInfo[index++] = new CommandInfo(new String[] {"install",
                    "i"}, "Installs bundles", new String[] {"[-s]",
                    "Starts each bundle right after the installation", "[-S]",
                    "Install all the bundles first and then starts them all",
                    "[-f]", "Installs bundles, without copying their jar files "
                            + "in the framework's persistent storage area. "
                            + "This option doesn't accept URLs, it works only "
                            + "with jar or folder bundles.", "[-d]", "Creates "
                            + "a separate data folder for the bundle(s) outside "
                            + "the default storage area. If the name of the "
                            + "bundle is <path/to>/bundle.jar, it's data folder "
                            + "will become 'path/to/data'. Please note, that "
                            + "this option implies -f.", "[-l]", "Starts the "
                            + "bundles using activation policy after the "
                            + "installation", "<jar|folder|url>+", "The "
                            + "location of the bundle. It can be a location "
                            + "of the jar file, or a folder that has the same "
                            + "structure as a jar file. It can also be any "
                            + "supported by the JVM URL location."});

            commandsInfo[index++] = new CommandInfo(new String[] {"uninstall",
                    "un"}, "Uninstalls all the bundle matching the given "
                    + "ID, pattern or range", new String[] {"[ID]+", "Uninstalls "
                    + "the bundles with the specified IDs", "[pattern]+",
                            "Uninstalls the bundle(s) matching the given "
                                    + "filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "[ID-ID]",
                            "Uninstalls all bundles within the specified "
                                    + "interval"});

            commandsInfo[index++] = new CommandInfo(new String[] {"start"},
                    "Starts bundles", new String[] {"[ID]+", "Starts the "
                    + "bundles with the specified IDs", "[pattern]+",
                            "Starts the bundle(s) matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "[ID-ID]",
                            "Starts all bundles within the specified "
                                    + "interval", "[-t]", "Starts the bundles "
                                    + "transiently", "[-l]", "Starts the bundles "
                                    + "with activation policy", "[-tl], [-lt]",
                            "Starts the bundles both transiently and with "
                                    + "activation policy", "[-m mask]",
                            "Starts the bundles with the specified int mask as "
                                    + "specified in Bundle.start(int options)"});

            commandsInfo[index++] = new CommandInfo(new String[] {"stop"},
                    "Stops bundles", new String[] {"[ID]+", "Stops the "
                    + "bundles with the specified IDs", "[pattern]+",
                            "Stops the bundle(s) matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "[ID-ID]",
                            "Stops all bundles within the specified interval",
                            "[-t]", "Stops the bundles transiently", "[-m mask]",
                            "Stops the bundles with the specified int mask as "
                                    + "specified in Bundle.stop(int options)",
                            "[-k]", "Stops the bundles ignoring STARTING/"
                                    + "STOPPING state"});

            commandsInfo[index++] = new CommandInfo(new String[] {"restart",
                    "rs"}, "Restarts bundles", new String[] {"[ID]+", "Restarts "
                    + "the bundles with the specified IDs", "[pattern]+",
                            "Restarts the bundle(s) matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "ID-ID",
                            "Restarts all bundles within the specified interval",
                            "[-o], [-O]", "Restarts the bundles in the "
                                    + "specified order"});

            commandsInfo[index++] = new CommandInfo(new String[] {"update",
                    "up"}, "Updates bundles", new String[] {"[-k], [-K]",
                    "Keeps the data files of the bundles", "ID { ID}",
                            "Updates the bundles with the specified IDs", "ID -l:URL",
                            "Updates the bundle with the specified ID from the "
                                    + "specified location", "[pattern]+",
                            "Updates the bundle(s) matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "ID-ID",
                            "Updates all bundles within the specified "
                                    + "interval"});

            commandsInfo[index++] = new CommandInfo(new String[] {"services",
                    "serv"}, "Lists all registered services", new String[] {"[-a], "
                    + "[-A]", "Prints all registered services in the "
                    + "framework", "[-p], [-P]",
                    "Prints the service registration properties", "[-b], "
                            + "[-B]", "Prints bundles which use the service",
                            "[-u], [-U]", "Prints the services used by the "
                                    + "specified bundle", "[-id]", "Prints "
                                    + "the service with the specified id",
                            "[-class]", "Prints the services with specified "
                                    + "class name", "ID { ID}", "Lists the "
                                    + "services by bundles' IDs", "[pattern]+",
                            "Lists the services provided by bundle(s) "
                                    + "matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location.", "ID-ID",
                            "Lists the services by bundle IDs interval"});

            commandsInfo[index++] = new CommandInfo(new String[] {"manifest",
                    "mf"}, "Prints the manifest headers", new String[] {"ID { ID}",
                    "Prints the manifest by bundles' IDs", "[pattern]+",
                            "Prints the manifest by bundles' URLs", "ID-ID",
                            "Prints the manifest by bundle IDs interval"});

            commandsInfo[index++] = new CommandInfo(new String[] {"list",
                    "ls"}, "Lists all installed bundles", new String[] {"[-s], [-S]",
                    "Sorts the bundles by the display name, instead of "
                            + "by bundle ID", "[-r], [-r]", "Sorts in reverse "
                            + "order", "[-i], [-i]", "Case-insensitive sorting",
                            "[-n], [-N]", "Use the bundle name when displaying it",
                            "[-l], [-L]", "Use the bundle location when "
                                    + "displaying it", "[pattern]+",
                            "List only bundles, matching the specified patterns."
                                    + "An empty pattern would list all bundles. "
                                    + "Otherwise the pattern will match against "
                                    + "bundle ID, range, substring match against "
                                    + "the bundle symbolic name or location or even "
                                    + "an LDAP filter,that is used to match "
                                    + "against bundle manifest headers."});

            commandsInfo[index++] = new CommandInfo(new String[] {
                    "updatemode", "um"}, "Prints or changes the "
                    + "update/uninstall mode", new String[] {"eager",
                    "Sets the EAGER update/uninstall mode", "lazy",
                    "Sets the LAZY update/uninstall mode", "missing",
                            "Prints the current update/uninstall mode"});

            commandsInfo[index++] = new CommandInfo(new String[] {"pkginfo",
                    "pkg"}, "Prints info about packages in the Framework",
                    new String[] {"PKG { PKG}", "Prints info for the "
                            + "specified packages.", "missing",
                            "Prints info for all packages in the framework."});

            commandsInfo[index++] = new CommandInfo(new String[] {"capinfo"},
                    "Prints info about non-package capabilities in the Framework",
                    new String[] {"[-ns], [-NS]", "Specifies capability namespace",
                    "CAP { CAP}", "Prints info for the "
                    + "specified capabilities.", "missing",
                            "Prints info for all non-package capabilities in the framework"});

            commandsInfo[index++] = new CommandInfo(new String[] {"resolve",
                    "r"}, "Resolves the specified bundle or bundles", new String[] {
                    "ID { ID}", "The list of bundle IDs to resolve",
                            "[pattern]+", "Resolves any bundle(s) matching "
                                    + "the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location."});

            commandsInfo[index++] = new CommandInfo(new String[] {"required",
                    "rq"}, "Prints the required bundles information",
                    new String[] {"Symbolic Name", "The symbolic name "
                            + "of the bundle"});

            commandsInfo[index++] = new CommandInfo(new String[] {
                    "extinfo", "ei"}, "Prints info for extension "
                    + "bundles - the host or the fragment bundles",
                    new String[] {"ID", "The ID of the bundle, which "
                            + "extension info is requested"});

            // csg and flushdumps take no parameters, so their parameter table is null.
            commandsInfo[index++] = new CommandInfo(new String[] {"csg"},
                    "Clears storage garbage", null);

            commandsInfo[index++] = new CommandInfo( new String[] {
                    "startlevel", "sl"},
                    "Changes or retrieves start levels of bundles or Framework",
                    new String[] {"[-fwsl]", "Retrieves start level of the "
                            + "framework", "[-fwsl] level", "Changes start "
                            + "level of the framework to the specified level",
                            "[-ibsl]", "Retrieves initial bundle start level",
                            "[-ibsl] level", "Changes initial bundle start "
                                    + "level to the specified level", "ID",
                            "Retrieves start level of the specified bundle",
                            "ID level", "Changes start level of the specified "
                                    + "bundle to the specified level", "URL",
                            "Retrieves start level of the specified bundle",
                            "URL level", "Changes start level of the specified "
                                    + "bundle to the specified level", "missing",
                            "Error. At least one parameter is required"});

            commandsInfo[index++] = new CommandInfo(new String[] {"refreshpackages", "rp"},
                    "Forces refreshing of packages in the Framework",
                    new String[] {"ID { ID}",
                            "Refreshes packages of all bundles with the specified IDs",
                            "[pattern]+",
                            "Refreshes packages of bundle(s) matching the given filter."
                                    + "It could be an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location. ",
                            "missing",
                            "Refreshes packages of all bundles in the framework."
                    });

            commandsInfo[index++] = new CommandInfo(new String[] {
                    "flushdumps", "fd"}, "Flush dumps to file", null);

            commandsInfo[index++] = new CommandInfo(new String[] {
                    "enable"}, "Enables bundles resolving",
                    new String[] {"filter { enable}",
                            "Allow bundles resolving for any bundle(s) matching "
                                    + "the given filter." + "It could be bundle ID; "
                                    + "an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location."});

            commandsInfo[index++] = new CommandInfo(new String[] {
                    "disable"}, "Disable bundles resolving",
                    new String[] {"enable { enable}",
                            "Do not allow resolving of any bundle(s) matching "
                                    + "the given filter." + "It could be bundle ID; "
                                    + "an LDAP filter, that is used "
                                    + "to match against bundle manifest headers,"
                                    + "or a substring match against the bundle "
                                    + "symbolic name or location."});

            // Without FrameworkAccess the debug command only toggles this class's own flag, so its
            // help has no level table. With FrameworkAccess, levels 1 to 24 are passed on to
            // fwAccess.debug, and level 18 also toggles the local flag in checkForPluggableDebug.
            if (fwAccess == null) {
                commandsInfo[index] = new CommandInfo(
                        new String[] {"debug", "d"},
                        "Switches the debug level", null);
            } else {
                commandsInfo[index] = new CommandInfo(
                        new String[] {"debug", "d"},
                        "Switches on debug options", new String[] {
                                "[-a], [-A]", "Changes all debug states", "0",
                                "No debug", "1", "Debug for Framework", "2",
                                "Debug for Packages", "3", "Debug for Services",
                                "4", "Debug for Events", "5",
                                "Debug for Bundles",
                                "6", "Debug for Class Provider", "7",
                                "Debug for Storage", "8", "Debug for Boot",
                                "9",
                                "Debug for Handlers", "10",
                                "Debug for Security Simple", "11",
                                "Debug for Security Intermediate", "12",
                                "Debug for Security Full", "13",
                                "Debug for Resource Manager", "14",
                                "Debug for Start Level Service", "15",
                                "Debug for Framework Access Service", "16",
                                "Debug for Fault Manager Service", "17",
                                "Debug for Certificate Manager", "18",
                                "Debug for Framework Pluggable Service", "19",
                                "Debug for Transaction Manager", "20",
                                "Debug for Connector Service", "21",
                                "Debug for Comms Module", "22",
                                "Debug for Restart Manager", "23",
                                "Debug for the Platform State Service", "24",
                                "Debug for Backup Admin",
                                "missing",
                                "Shows the current state of the debug mode"});
            }
        }

        return commandsInfo;
    }

    /**
     * Dispatches by exact, case-sensitive comparison of the command name and its aliases; start
     * and stop have no short alias. A null, empty or unknown name prints the "No such command"
     * message, and each handler receives the params array unchanged.
     */
    public void doExecuteCommand( String command, String[] params,
            PrintStream stream ) {

        if (command == null || command.length() == 0) {

            stream.println(NLS.fmt("No such command: {0}!", command));

        } else if (command.equals("b") || command.equals("bundle")) {

            bundleDescription(params, stream);

        } else if (command.equals("csg")) {

            if (fwAccess != null) {
                fwAccess.clearStorageGarbage(stream);
            } else {
                stream.println("Unsupported command.");
            }

        } else if (command.equals("capinfo")) {

            // Tokens are split into an optional namespace, taken from the token after -ns, and a
            // list of capability names. For capinfo -ns osgi.ee JavaSE the namespace is osgi.ee
            // and the names list is [JavaSE]. A trailing -ns with nothing after it fails the
            // bounds test and is kept as a name.
            String namespace = null;
            List<String> names = new ArrayList<String>( params.length + 1);
            for( int i = 0; i < params.length; ++i ) {
                if( i < params.length - 1 && "-ns".equalsIgnoreCase(params[ i ] ) ) {
                    namespace = params[ ++i ];
                } else {
                    names.add( params[ i ] );
                }
            }

            boolean found = false;

            // With no names, every non-package capability in the namespace is printed. Otherwise
            // each name is searched in turn, and found accumulates with |= whether any of them
            // matched, so the closing message appears only when none did.
            if( names.isEmpty() ) {
                found = getCapabilityInfo(null, stream, namespace);
            } else {
                for( int i = 0; i < names.size(); i++ ) {
                    found |= getCapabilityInfo( names.get( i ), stream, namespace );
                }
            }

            if(! found ) {
                stream.println("No capabilities found!");
            }

        } else if (command.equals("d") || command.equals("debug")) {

            doDebug(params, stream);

        } else if ("disable".equals(command)) {

            setResolvable(params, stream, false);

        } else if ("extinfo".equals(command) || "ei".equals(command)) {

            extinfo(params, stream);

        } else if ("enable".equals(command)) {

            setResolvable(params, stream, true);

        } else if (command.equals("flushdumps") || command.equals("fd")) {

            if (fwAccess != null) {
                fwAccess.flushDumps();
            } else {
                stream.println("Unsupported command.");
            }

        } else if (command.equals("install") || command.equals("i")) {

            install(params, stream);

        } else if (command.equals("list") || command.equals("ls")) {

            list(stream, params);

        } else if( command.equals("manifest") || command.equals("mf")) {

            printManifest(params, stream);

        } else if (command.equals("pkginfo") || command.equals("pkg")) {

            // pkginfo needs the extended PackageAdmin type. With no parameters getPackage receives
            // null, which the help text describes as listing every package. An IOException ends
            // the loop, so the remaining package names are not printed.
            if (getZalnorenPackageAdmin() != null) {
                try {
                    if (params.length == 0) {
                        getZalnorenPackageAdmin().getPackage(null, stream);
                    } else {
                        for (int i = 0; i < params.length;) {
                            getZalnorenPackageAdmin().getPackage(
                                    params[i++], stream);
                        }
                    }
                } catch (IOException ioExc) {
                    stream.println(ioExc.toString());
                }
            } else {
                stream.println("Unsupported command.");
            }

        } else if (command.equals("restart") || command.equals("rs")) {

            restart(stream, params);

        } else if (command.equals("refreshpackages") || command.equals("rp")) {
            refreshPackages(stream, params);
        }
        else if( "resolve".equals( command ) || "r".equals(command) ) {

            resolve( params, stream );

        } else if( "required".equals(command) || "rq".equals(command) ) {

            required(params, stream);

        } else if (command.equals("services") || command.equals("serv")) {

            services(params, stream);

        } else if (command.equals("start")) {

            start(params, stream);

        } else if (command.equals("stop")) {

            stop(params, stream);

        } else if (command.equals("startlevel") || command.equals("sl")) {

            setStartLevel(params, stream);

        } else if (command.equals("uninstall") || command.equals("un")) {

            uninstall(params, stream);

        } else if (command.equals("update") || command.equals("up")) {

            update(params, stream);

        } else if (command.equals("um")
                || command.equals("updatemode")) {
            updatemode(params, stream);
        } else {

            stream.println(NLS.fmt("No such command: {0}!", command));

        }
    }

    /**
     * With FrameworkAccess present, the parameters are checked, -a is expanded into explicit
     * levels, and the resulting list goes to fwAccess.debug and then to checkForPluggableDebug.
     * Without it, the command ignores its parameters and just toggles the local debug flag,
     * reporting the new state.
     */
    private void doDebug( String[] params, PrintStream stream ) {

        if (fwAccess != null) {

            boolean all = false;
            // Any other dash option is reported but not removed, so without -a it still reaches
            // fwAccess.debug along with the numeric levels.
            for (int i = 0; i < params.length; i++) {
                if (params[i].equalsIgnoreCase("-a")) {
                    all = true;
                } else if (params[i].length() > 0 && params[i].charAt(0) == '-') {

                    // Unsupported option!
                    stream.println(NLS.fmt("Unsupported option: {0} ", params[i]));
                }
            }

            final int MAX_DEBUG_LEVEL = 24;
            // 1-24

            String[] newParams;

            if (all) {

                /**
                 * If <code>-a</code> option is specified, then <code>-a</code>
                 * must be translated into parameters containing all the
                 * integers between 1 and MAX_DEBUG_LEVEL, but not containing
                 * the numbers already specified as parameters.
                 *
                 * In other words, if debug -a 13 14 38 is entered, then debug
                 * method must be invoked with params containing all the numbers
                 * between 1 and MAX_DEBUG_LEVEL except 13 and 14. If debug -a
                 * is entered, then debug method must be invoked with all the
                 * numbers between 1 and MAX_DEBUG_LEVEL.
                 */

                if (params.length == 0) {
                    newParams = new String[MAX_DEBUG_LEVEL];

                    int i = 0;

                    while (i < MAX_DEBUG_LEVEL) {
                        // The array index is taken before i is incremented, and String.valueOf
                        // sees the incremented value, so newParams[0] is "1" and newParams[23] is
                        // "24".
                        newParams[i++] = String.valueOf(i);
                    }

                } else {
                    // include[n - 1] marks level n as excluded from the -a expansion. count holds
                    // how many distinct levels were marked, and that number sizes the result
                    // array.
                    boolean[] include = new boolean[MAX_DEBUG_LEVEL];
                    int count = 0;

                    for (int i = 0; i < params.length; i++) {
                        if (params[i].length() > 0 && params[i].charAt(0) == '-') {
                            continue;
                        }

                        try {
                            // parseInt rejects non-numeric tokens, and the catch reports them with
                            // the same message used for out-of-range numbers. Dash tokens, -a
                            // among them, were skipped just above and never reach this point.
                            int number = Integer.parseInt(params[i]);
                            if (number < 1 || number > MAX_DEBUG_LEVEL) {

                                stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));

                            } else {
                                // A level given twice is counted once.
                                if (!include[number - 1]) {
                                    ++count;
                                }
                                include[number - 1] = true;
                            }
                        } catch (Exception exc) {
                            stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
                        }
                    } // End for( int i = 0; i < params.length; i++ )

                    // For debug -a 13 14 38, the 38 is reported as unsupported and count is 2.
                    // newParams then gets the 22 levels 1 to 12 and 15 to 24.
                    newParams = new String[MAX_DEBUG_LEVEL - count];

                    count = 0;
                    int i = 0;
                    while (i < include.length) {
                        if (!include[i++]) {
                            // include[i++] tests slot i before the increment, so String.valueOf(i)
                            // yields the 1-based level number for that slot.
                            newParams[count++] = String.valueOf(i);
                        }
                    }
                } // End if (params.length == 0)

            } else {
                // Without -a the parameters go through unchanged, option tokens included.
                newParams = params;
            }

            // isDebugOn is the framework's own answer for the level list. The local flag is then
            // updated from the same list before the "No debug" test below reads it.
            boolean isDebugOn = fwAccess.debug(newParams, stream);

            checkForPluggableDebug(newParams, stream);

            // Message should be printed only if debug mode is not on,
            // i.e. in order to determine the state
            if (!isDebugOn && !debug) {

                stream.println("No debug");

            }
        } else {

            // Each call without FrameworkAccess flips the flag, and any parameters are ignored.
            debug = !debug;

            if (debug) {

                stream.println("Debug for Framework Pluggable");

            } else {

                stream.println("No debug");

            }
        }
    }

    /**
     * A null result from getBundles is treated as no match. Each matched bundle is described in
     * its own try, so a failure on one is reported and the rest are still printed.
     */
    private final void bundleDescription( String[] params, PrintStream stream ) {
        if (params == null || params.length == 0) {
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, "
                    + "Service ID or Pattern specified!");
            return;
        }

        Bundle[] bs = BundleUtils.getBundles(params, bundleContext);
        if (bs == null) {
            stream.println("No matching bundles found. Cannot perform th"
                    + "e requested operation!");

        } else {
            for (int i = 0; i < bs.length; i++) {
                try {
                    description(bs[i], stream);
                } catch (Throwable e) {
                    stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bs[i]));
                    print(e, stream);

                }
            }
        }
    }

    /**
     * Writes a two-column report. print(stream, 23, label) pads each label to 23 columns and the
     * value follows on the same line. Multi-line values from the helpers indent their later lines
     * by 23 spaces so they stay in the value column.
     */
    private void description( Bundle b, PrintStream stream ) {
        stream.println(NLS.fmt("Information for bundle with ID {0}", Long
                .toString(b.getBundleId())));
        stream.print("Characteristic");
        PCommandsUtils.printChars(stream, ' ', 9, false);
        stream.println("Description");
        PCommandsUtils.printChars(stream, '-', 70, true);
        // The header dictionary is read once here and consulted again for the two lazy filter
        // headers near the end.
        Dictionary headers = b.getHeaders();

        Object n = headers.get(Constants.BUNDLE_NAME);
        if (null != n) {
            print(stream, 23, "Bundle Name");
            stream.println(n);
        }

        // parseHeaders is called only when a description header exists, so a missing description
        // produces no line at all, unlike the package headers below.
        n = headers.get(Constants.BUNDLE_DESCRIPTION);
        if (null != n) {
            parseHeaders(b, stream, Constants.BUNDLE_DESCRIPTION);
        }

        print(stream, 23, "Bundle ID");
        stream.println(b.getBundleId());

        print(stream, 23, "Bundle Symbolic Name");
        stream.println(b.getSymbolicName());

        print(stream, 23, "Bundle Version");
        stream.println(b.getVersion());

        print(stream, 23, "Bundle State");
        stream.println(getBundleState(b));

        print(stream, 23, "Bundle Location");
        stream.println(b.getLocation());

        print(stream, 23, "Bundle Start Level");
        StartLevel startLevel = getStartLevel();
        // -1 stands for an unavailable StartLevel service.
        stream
                .println(startLevel == null ? -1 : startLevel
                        .getBundleStartLevel(b));

        print(stream, 23, "Bundle Signers");
        getCertificates(b, stream);

        // Each of these headers prints its key with None when absent, through parseHeaders.
        parseHeaders(b, stream, Constants.IMPORT_PACKAGE);
        parseHeaders(b, stream, Constants.DYNAMICIMPORT_PACKAGE);
        parseHeaders(b, stream, Constants.EXPORT_PACKAGE);
        parseHeaders(b, stream, Constants.REQUIRE_BUNDLE);

        // A non-null result from Utils.isFragment is treated as the host header text. The word
        // extension anywhere in that text switches the label from [fragment] to [extension].
        String host = Utils.isFragment(b);
        print(stream, 23, "Fragment/Extension");
        if (host == null) {

            stream.println("No");

        } else {
            stream.print("Yes ");

            if (host.indexOf("extension") == -1) {
                stream.println("[fragment]");
            } else {
                stream.println(" [extension]");
            }

            print(stream, 23, "Host Bundles");

            findHosts(b, host, stream);
        }

        // Attached fragments are listed only for bundles that are not themselves fragments.
        if (host == null) {
            print(stream, 23, "Attached Fragments");
            findFragments(b, stream);
        }

        print(stream, 23, "Lazy Services");
        parseHeaders(b, stream, "Provided-Services");

        String filter = null;
        print(stream, 23, "Lazy Filter");
        if ((filter = (String) headers.get("Lazy-Filter")) != null) {
            stream.println(filter);
        } else {
            stream.println("None");
        }

        print(stream, 23, "Lazy Manifest Filter");
        if ((filter = (String) headers.get("Lazy-ManifestFilter")) != null) {
            stream.println(filter);
        } else {
            stream.println("None");
        }

        // Bundle.getBundleContext returns null unless the bundle is STARTING, ACTIVE or STOPPING.
        // The data directory is read through it, so it is shown only for ACTIVE bundles.
        if (b.getState() == Bundle.ACTIVE) {
            File root = b.getBundleContext().getDataFile("");
            stream.println(NLS.fmt("Data Root Directory    {0}", root.getAbsolutePath()));
        }

        print(stream, 23, "Registered Services:");
        registered(b, stream);

        print(stream, 23, "Used Services");
        used(b, stream);

    }

    /**
     * Prints one service reference inside a bundle report, indented to the 23-column value
     * position used by description. usingBundles adds the list of bundles that use the service.
     * list adds the real or fake object line when FrameworkAccess is present.
     */
    private void serviceDescripton( ServiceReference servRef,
            PrintStream stream, boolean usingBundles, boolean list ) {
        Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
        if (id == null) {

            stream.println("Service ID is not available");

        } else {
            stream.print("Service with ID ");
            stream.println(id.toString());
        }

        PCommandsUtils.printSpaces(stream, 23, 0);

        String[] strArr = (String[]) servRef
                .getProperty(Constants.OBJECTCLASS);

        stream.print("Object Class");

        if (strArr.length > 1) { // if is more then one object
            stream.print("es");
        }
        stream.println(":");

        for (int i = 0; i < strArr.length; i++) {
            PCommandsUtils.printSpaces(stream, 23, 0);
            stream.println(strArr[i]);
        }

        if (fwAccess != null && list) {
            PCommandsUtils.printSpaces(stream, 23, 0);
            // A reference that fwAccess reports as lazily referenced is shown as a fake object,
            // but only while lazy mode is on.
            stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef)
                    ? "[Fake Service Object]"
                    : "[Real Service Object]");
        }

        // Every registered OSGi service carries service.id and objectClass, so more than two keys
        // means there are other properties to list.
        String[] keys = servRef.getPropertyKeys();
        if (keys != null && keys.length > 2) { //exists of other

            PCommandsUtils.printSpaces(stream, 23, 0);
            stream.println("Other Service Properties:");

            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(Constants.SERVICE_ID)
                        || keys[i].equals(Constants.OBJECTCLASS)) {

                    continue; // do not print service.id and objectClass
                }

                PCommandsUtils.printSpaces(stream, 23, 0);

                Object obj = servRef.getProperty(keys[i]);

                // An array value prints its first element beside the key, padded to 18 columns.
                // Each further element goes alone on a line indented 41 columns (23 plus 18). An
                // empty array prints nothing, not even the key.
                if (obj instanceof Object[]) {

                    Object[] arr = (Object[]) obj;

                    if (arr.length > 0) {

                        stream.print(keys[i]);
                        PCommandsUtils.printSpaces(stream, 18, keys[i].length());
                        stream.println(arr[0].toString());

                        for (int l = 1; l < arr.length; l++) {
                            PCommandsUtils.printSpaces(stream, 23 + 18, 0);
                            stream.println(arr[l].toString());
                        }
                    }

                } else {

                    stream.print(keys[i]);
                    PCommandsUtils.printSpaces(stream, 18, keys[i].length());
                    stream.println(obj.toString());
                }
            }
        }

        if (usingBundles) {
            PCommandsUtils.printSpaces(stream, 23, 0);
            // Each using bundle prints as "ID n" padded to ten characters, followed by its
            // symbolic name or a placeholder when it has none.
            Bundle[] using = servRef.getUsingBundles();
            if (using == null || using.length == 0) {
                stream.println("No bundles are currently using that service");
            } else {
                stream.println("Bundles currently using this service:");
                for (int j = 0; j < using.length; j++) {
                    String usingID = "ID " + using[j].getBundleId();
                    PCommandsUtils.printSpaces(stream, 23, 0);
                    stream.print(usingID);
                    // use symbolic name
                    PCommandsUtils.printSpaces(stream, 10, usingID.length());
                    String name = using[j].getSymbolicName();
                    
                    stream.println((name == null) ? "[no symbolic name]" : name);
                }
            }
        }

        // A blank line closes each service block.
        stream.println();
    }

    /**
     * Prints the services this bundle holds, without using bundles or the real/fake line. The 23
     * spaces emitted between entries indent the first line of the next block, which
     * serviceDescripton prints without indentation.
     */
    private void used( Bundle b, PrintStream stream ) {
        ServiceReference[] beingUsed = b.getServicesInUse();
        if (beingUsed == null || beingUsed.length == 0) {

            stream.println("None");

        } else {
            for (int i = 0; i < beingUsed.length; i++) {
                serviceDescripton(beingUsed[i], stream, false, false);
                if (i < beingUsed.length - 1) {
                    PCommandsUtils.printSpaces(stream, 23, 0);
                }
            }
        }
    }

    /**
     * Prints the services this bundle registered, with their using bundles and the real/fake line.
     * Entries are separated the same way as in used.
     */
    private void registered( Bundle b, PrintStream stream ) {
        ServiceReference[] regs = b.getRegisteredServices();
        if (regs == null || regs.length == 0) {

            stream.println("None");

        } else {
            for (int i = 0; i < regs.length; i++) {
                serviceDescripton(regs[i], stream, true, true);
                if (i < regs.length - 1) {
                    PCommandsUtils.printSpaces(stream, 23, 0);
                }
            }
        }
    }

    /**
     * Scans each installed bundle's current revision and merges the capabilities the revision
     * declares with those wired to requirers. It prints each non-package capability whose name
     * matches, where a null name matches all. A null namespace is passed through to the wiring
     * API, where it means every namespace. Returns whether anything was printed.
     */
    private boolean getCapabilityInfo( String name, PrintStream stream, String namespace ) {

        Bundle[] bundles = bundleContext.getBundles();
        boolean found = false;

        synchronized (bundles) {

            String CAPABILITY_NAME = "Capability Name: ";
            String NAMESPACE = "    Namespace: ";
            String ATTRIBUTES = "    Attributes: ";
            String DIRECTIVES = "    Directives: ";
            String PROVIDER = "    Provider: ";
            String VERSION = "    Version: ";
            String REQUIRING = "    Requiring: ";
            String NULL_OBJ = "NULL";

            for( Bundle b : bundles ) {

                BundleRevision rev =
                        b.adapt( BundleRevision.class );
                if( rev != null ) {
                    BundleWiring wiring = rev.getWiring();

                    // useMap stays null for a revision without wiring, which then prints no
                    // Requiring part.
                    Map<Capability, List<BundleRevision>> useMap =
                            null;
                    if( wiring != null ) {
                        List<BundleWire> lw = wiring.getProvidedWires( namespace );
                        // Maps each provided capability to the revisions wired to it. A capability
                        // wired to several requirers collects all of them in one list.
                        useMap = new Hashtable<Capability, List<BundleRevision>>( 4 );
                        if( lw != null ) {
                            for( BundleWire w : lw ) {
                                List<BundleRevision> usedBy = useMap.get( w.getCapability() );
                                if( usedBy == null ) {
                                    usedBy = new LinkedList<BundleRevision>();
                                    usedBy.add( w.getRequirer() );
                                    useMap.put( w.getCapability(), usedBy );
                                } else {
                                    usedBy.add( w.getRequirer() );
                                }
                            }
                        }
                    }

                    // A set joins the wired and declared capabilities, so one found both ways is
                    // reported once, provided the two compare equal.
                    Set<Capability> capabilities = ( useMap == null ) ?
                            new HashSet<Capability>( )
                            :
                            new HashSet<Capability>( useMap.keySet() );
                    capabilities.addAll( rev.getCapabilities( namespace ) );

                    for( Capability c : capabilities ) {
                        // Package capabilities are left to pkginfo.
                        if( "osgi.wiring.package".equals(c.getNamespace() ) ) {
                            continue;
                        }

                        Map<String, Object> ca = c.getAttributes();
                        // The capability's name is the attribute keyed by its own namespace,
                        // falling back to the namespace string. For example, a capability in
                        // namespace osgi.ee with attribute osgi.ee=JavaSE is named JavaSE and
                        // matches capinfo JavaSE.
                        Object cname = ca.get( c.getNamespace() );
                        if( cname == null ) cname = c.getNamespace();

                        if( name == null || name.equals( cname ) ) {
                            found = true;
                            stream.print( CAPABILITY_NAME );

                            if( name != null ) {
                                stream.println( name );
                            } else {
                                stream.println(cname);
                            }

                            stream.print( NAMESPACE );
                            stream.println( c.getNamespace() );

                            stream.println( ATTRIBUTES + ca.toString().intern());
                            stream.println( DIRECTIVES + c.getDirectives().toString().intern() );

                            Object cv = ca.get( "version" );
                            // The version goes out with print, not println, so the Provider text
                            // follows on the same line.
                            stream.print( VERSION + ( cv != null ? cv : NULL_OBJ ) );

                            stream.print( PROVIDER + rev );
                            // For a wired revision, the requirers of this capability are printed,
                            // or [] when nothing is wired to it.
                            if( useMap != null ) {
                                stream.print( REQUIRING );
                                stream.println( useMap.get( c ) != null ?
                                        useMap.get( c ) : "[]" );
                            } else {
                                stream.println();
                            }
                            stream.println();
                        }
                    }
                }
            }
            return found;
        } // end synchronized
    }

    /**
     * Lists attached fragments by ID, symbolic name and version. A null from getFragments prints
     * None. Later lines are indented 23 columns to stay in description's value column.
     */
    private void findFragments( Bundle b, PrintStream stream ) {
        Bundle[] bundles = getPackageAdmin().getFragments(b);
        if (bundles == null) {
            stream.println("None");
            return;
        }
        for (int i = 0; i < bundles.length; i++) {
            stream.println(bundles[i].getBundleId()
                    + " " + bundles[i].getSymbolicName()
                    + " " + bundles[i].getVersion());
            if (i < bundles.length - 1) {
                PCommandsUtils.printSpaces(stream, 23, 0);
            }
        }
    }

    private void findHosts( Bundle b, String host, PrintStream stream ) {
        // The host header is cut at its first ';' so its attributes are dropped;
        // a.host;bundle-version=1.0 becomes a.host. That name is shown only when PackageAdmin
        // reports no attached hosts. Otherwise each attached host prints its ID, symbolic name and
        // version.
        int end = host.indexOf(";");
        if (end == -1) {
            end = host.length();
        }
        Bundle[] hosts = getPackageAdmin().getHosts(b);
        if (hosts == null) {

            stream.println(host.substring(0, end).trim()
                    + " " + "[not attached]");

        } else {
            for (int i = 0; i < hosts.length; i++) {

                stream.println(hosts[i].getBundleId()
                        + " " + hosts[i].getSymbolicName()
                        + " " + hosts[i].getVersion()
                        + " " + "[attached]");

                if (i < hosts.length - 1) {
                    PCommandsUtils.printSpaces(stream, 23, 0);
                }
            }
        }
    }

    /**
     * A missing header prints its key as the label followed by None. A present one is handed to
     * Utils.print together with the whole dictionary and the key.
     */
    private void parseHeaders( Bundle b, PrintStream stream, String key ) {
        Dictionary headers = b.getHeaders();

        String value = (String) headers.get(key);

        if (value == null) {

            print(stream, 23, key);

            stream.println("None");

            return;
        }

        Utils.print(headers, key, stream);

    }

    /**
     * SIGNERS_ALL asks for every signer of the bundle. In this map the keys are the signer
     * certificates, and each one's subject DN is printed on its own line, with later lines
     * indented to the value column.
     */
    private void getCertificates( Bundle b, PrintStream stream ) {
        Map signersMap = b.getSignerCertificates(Bundle.SIGNERS_ALL);
        if (signersMap == null || signersMap.size() == 0) {
            stream.println("None");
            return;
        }

        Set signers = signersMap.entrySet();
        Iterator iter = signers.iterator();
        Map.Entry entry = null;
        X509Certificate certificate = null;

        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            certificate = (X509Certificate) entry.getKey();
            stream.println(certificate.getSubjectDN());

            if (iter.hasNext()) {
                PCommandsUtils.printSpaces(stream, 23, 0);
            }
        }
    }

    /**
     * One parameter reads a value and two parameters set one. The first parameter picks the
     * framework level (-fwsl), the initial bundle level (-ibsl), or a bundle by ID or location
     * through getBundle. The two framework settings parse with Integer.decode, so 0x10 sets level
     * 16, while a bundle level uses parseInt and accepts decimal only. Parameters beyond the
     * second are ignored.
     */
    private final void setStartLevel( String[] params, PrintStream stream ) {

        if (null == getStartLevel()) {
            stream.println("Start Level Service is not available!");
            return;
        }

        if (params == null || params.length <= 0) {
            stream.println("Missing BID or location parameter!");
            return;
        }

        // Errors from a set or a bundle lookup are passed to print, which shows them only in debug
        // mode. Any other exception thrown in this block ends the command without output.
        try {
            boolean get = (params.length == 1);

            if (params[0].equals("-fwsl")) {
                if (get) {
                    // get
                    int level = getStartLevel().getStartLevel();
                    stream.println(NLS.fmt("Start level of framework is {0}",
                            Integer.toString(level)));
                } else {
                    // set
                    try {
                        Integer value = Integer.decode(params[1]);
                        getStartLevel().setStartLevel(value);
                        stream.println(NLS.fmt("Start level of framework "
                                + "was set to {0}", value));
                    } catch (Throwable e) {
                        print(e, stream);
                    }

                }
            } else if (params[0].equals("-ibsl")) {
                if (get) {
                    // get
                    int level = getStartLevel().getInitialBundleStartLevel();
                    stream.println(NLS.fmt("Initial bundle start level is {0}",
                            Integer.toString(level)));

                } else {
                    // set
                    try {
                        Integer value = Integer.decode(params[1]);
                        getStartLevel().setInitialBundleStartLevel(value);
                        stream.println(NLS
                                .fmt("Initial bundle start level was set to {0}", value));

                    } catch (Throwable e) {
                        print(e, stream);
                    }

                }
            } else {
                // Bundle
                Bundle b = getBundle(params[0]);
                if (b != null) {
                    if (get) {
                        // get
                        try {
                            int level = getStartLevel().getBundleStartLevel(b);
                            stream.println(NLS.fmt("Start Level of bundle {0} is {1}", b
                                    .getLocation(), Integer.toString(level)));

                        } catch (Throwable e) {
                            print(e, stream);
                        }

                    } else {
                        // set
                        try {
                            int value = Integer.parseInt(params[1]);
                            getStartLevel().setBundleStartLevel(b, value);
                            stream.println(NLS.fmt("Start Level of bundle {0} was set to {1}",
                                    params[0],
                                    Integer.toString(value)));

                        } catch (Throwable e) {
                            print(e, stream);
                        }

                    }
                } else {
                    stream.println("No matching bundles found. Cannot perform the requested operation!");
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private final void refreshPackages( PrintStream stream, String[] params ) {

        if (null == getPackageAdmin()) {
            stream.println("Package Admin Service is not available!");
            return;
        }

        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        // Parameters that match nothing stop the command here. Otherwise the null array would
        // reach refreshPackages and refresh every bundle.
        if (bundles == null && params.length > 0) {
            stream.println("No matching bundles found. Cannot perform the requested operation!");
            return;
        }

        try {

            // bundles is null without parameters; in this case refresh packages for all
            // bundles
            getPackageAdmin().refreshPackages(bundles);
            // PackageAdmin.refreshPackages runs asynchronously, so this only reports that the
            // request was sent.
            stream.println("A \"refreshPackages\" command is sent to the Package Admin Service!");

        } catch (Throwable e) {
            print(e, stream);
        }

    }

    /**
     * Static, so it fetches its own BundleContext through FrameworkUtil. Without parameters it
     * prints mbs.update, shown as eager when unset. Only the exact lowercase words eager and lazy
     * are stored. Anything else is rejected and the current mode repeated, and extra parameters
     * are ignored.
     */
    public static void updatemode( String[] params, PrintStream stream ) {
        BundleContext bundleContext = FrameworkUtil.getBundle(
                DefaultFrameworkPlugable.class).getBundleContext();

        if (params.length == 0) {
            stream
                    .println(NLS
                            .fmt("The update/uninstall mode is {0}.", PropertyUtils
                                    .getProperty(bundleContext, "mbs.update",
                                            "eager")));
        } else if (!params[0].equals("eager") && !params[0].equals("lazy")) {
            stream
                    .println(NLS.fmt("Update/uninstall mode {0} not supported!",
                            params[0]));
            stream
                    .println(NLS
                            .fmt("The update/uninstall mode is {0}.", PropertyUtils
                                    .getProperty(bundleContext, "mbs.update",
                                            "eager")));
        } else {
            PropertyUtils.setProperty("mbs.update", params[0]);
            stream.println(NLS.fmt("The update/uninstall mode is set to {0}.",
                    params[0]));
        }
    }

    /**
     * Each matched bundle's full header dictionary is printed by Utils.print. A failure is
     * reported for that bundle and the loop continues with the next one.
     */
    private final void printManifest( String[] params, PrintStream stream ) {

        if (params == null || params.length == 0) {
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, "
                    + "Service ID or Pattern specified!");
            return;
        }

        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if (bundles == null) {
            stream.println("No matching bundles found. Cannot perform the requested operation!");

        } else {
            for (int i = 0; i < bundles.length; i++) {
                Bundle bundle = bundles[i];
                String bid = Long.toString(bundle.getBundleId());
                try {
                    stream.println(NLS.fmt("Manifest information for bundle with ID {0}",
                            bid));

                    Utils.print(bundle.getHeaders(), stream);

                } catch (Throwable e) {
                    stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundle));

                    print(e, stream);
                }
            }
        }

    }

    /**
     * -o entries, in either case, are set to null so getBundles skips them. Any other non-null
     * token sets pattern.
     */
    private final void restart( PrintStream stream, String[] params ) {
        boolean order = false;

        boolean pattern = false;

        for( int i = 0; i < params.length; i++ ) {
            if( params[ i ] != null ) {
                if( params[ i ].equalsIgnoreCase( "-o" ) ) {

                    order = true;
                    params[ i ] = null;
                } else {
                    pattern = true;
                }
            }
        }

        // "-o" and "-O" are the only options.
        if (pattern == false) { // no IDs or patterns are specified
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, "
                    + "Service ID or Pattern specified!");
            return;
        }

        // With -o, each bundle is stopped and restarted before the next one is touched. Without
        // it, every bundle is stopped first and then started in array order.
        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if (bundles == null) {
            stream.println("No matching bundles found. Cannot perform the r"
                    + "equested operation!");
        } else if (order) {
            for (int i = 0; i < bundles.length; i++) {
                // The system bundle, ID 0, is only stopped, with a mask of 23 instead of 0, and is
                // never restarted here.
                if (bundles[i].getBundleId() == 0) {
                    stop(bundles[i], 23, stream);
                } else {
                    stop(bundles[i], 0, stream);
                    start(bundles[i], 0, stream);
                }
            }
        } else {
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i].getBundleId() == 0) {
                    stop(bundles[i], 23, stream);
                } else {

                    stop(bundles[i], 0, stream);
                }
            }
            for (int i = 0; i < bundles.length; i++) {
                // The start pass ends at the first entry with ID 0, so bundles placed after the
                // system bundle in the array are not started in this pass.
                if (bundles[i].getBundleId() == 0) {
                    break;
                }
                start(bundles[i], 0, stream);
            }
        }
    }

    /**
     * Options apply from where they appear, since each location is handled as soon as it is
     * reached. In install a.jar -s b.jar only b.jar is started right away. c counts location
     * tokens, and zero means none was given.
     */
    private void install( String[] params, PrintStream stream ) {

        int c = 0; // location no.

        // fields for parsing the options
        int mask = 0; // options passed to Bundle.start(int)
        int start = 0; // 0 - don't start, 1 - start each bundle, 2 - start all at the end

        // bundles mirrors params by index and holds only the bundles to start at the end under -S.
        // All other slots stay null.
        Bundle[] bundles = new Bundle[params.length];

        String location;

        // Read through the bundle context, while update reads mbs.bundles.base through
        // PropertyUtils.
        String base = bundleContext.getProperty("mbs.bundles.base");

        // used as a parameter for getBundleLocation, so that a single
        // variable is used for in each loop iteration.
        boolean[] toBeFromFile = new boolean[1];

        boolean allFromFile = false;
        boolean isMainStorage = true;

        int j = 0;

        for (; j < params.length; j++) {
            bundles[j] = null;

            // -s and -S are compared with case because they select different start modes, while
            // -f, -l and -d ignore case.
            if (params[j].equals("-s")) { // start each bundle right after install

                start = 1;

            } else if (params[j].equals("-S")) { // start bundles at the end

                start = 2;

            } else if (params[j].equalsIgnoreCase("-f")) {

                // -f and -d take effect only when FrameworkAccess exists. Otherwise locations are
                // installed through the bundle context as usual.
                allFromFile = (fwAccess != null);

            } else if (params[j].equalsIgnoreCase("-l")) {
                // -l turns on starting after each install unless -s or -S already chose a mode,
                // and adds the activation-policy flag to the start mask. A later -S still switches
                // to starting at the end.
                if (start == 0) {
                    start = 1;
                }
                mask |= Bundle.START_ACTIVATION_POLICY;

            } else if (params[j].equalsIgnoreCase("-d")) {

                allFromFile = (fwAccess != null);
                // -d installs outside the main storage area and also sets file installation, as
                // the help text says it implies -f.
                isMainStorage = false;

            } else {
                try {
                    c++;
                    // The flag is reset from allFromFile for each location. getBundleLocation may
                    // then force it to true for a storage: location.
                    toBeFromFile[0] = allFromFile;

                    location = getBundleLocation(params[j],
                            base,
                            toBeFromFile);

                    // The resolved location replaces the parameter, so both the success and the
                    // error message show the full path.
                    params[j] = location;
                    Bundle bundle = null;

                    // When fwAccess exists, the per-location flag decides; it starts as
                    // allFromFile and may be set by a "storage:" location. Without fwAccess,
                    // allFromFile is always false, because -f and -d set it only when
                    // fwAccess is set. So this path then always uses installBundle.
                    if (fwAccess != null ?
                            toBeFromFile[0] : allFromFile) {

                        // from a file
                        bundle = fwAccess.installBundleFromFile(location, isMainStorage);

                    } else {
                        bundle = bundleContext.installBundle(BundleUtils.toURL(location));
                    }

                    stream.println(NLS.fmt("{0} was installed. Bundle ID is {1}",
                            params[j],
                            Long.toString(bundle.getBundleId())));
                    // start 1 starts the bundle at once with mask. start 2 records it for the loop
                    // after all installs. A failed location is reported and the loop goes on with
                    // the next parameter.
                    if (start == 1) {
                        start(bundle, mask, stream);
                    } else if (start == 2) {
                        bundles[j] = bundle;
                    }
                } catch (Throwable e) {
                    stream.println(NLS.fmt("Framework " +
                            "exception: Cannot install {0} bundle!", params[j]));
                    print(e, stream);
                }
            }
        }

        // Deferred starts run in the order the locations were given, after every install has been
        // attempted.
        if (start == 2) {
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i] != null) {
                    start(bundles[i], mask, stream);
                }
            }
        }

        if (c == 0) {
            stream.println("Missing URL parameter for bundle install!");
        }
    }

    // storage root, resolved on first use
    private String storageRoot = null;
    /**
     * Prefix marking a location relative to mbs.storage.root rather than to the bundles base.
     */
    private static final String SPROTOCOL = "storage:";

    /**
     * Get the location of a bundle to be installed from in the installing
     * command.
     * 
     * @param location
     *            the location to resolve
     * @param base
     *            the value of the "mbs.bundles.base" property
     * @param fromFile
     *            a array containing a single element - a flag set to true
     *            if the location refers to the storage root
     * @return the resolved location
     */
    private String getBundleLocation( String location, String base,
            boolean[] fromFile ) {
        // A location of one character skips all checks and is always joined to base.
        if (location.length() > 1) {
            int i = location.indexOf(':');

            if (location.startsWith(SPROTOCOL)) {
                // special case, new pattern "storage:"
                if (storageRoot == null) {

                    // set default if not exists
                    storageRoot = PropertyUtils.getProperty(bundleContext,
                            "mbs.storage.root", "storage");

                    // A trailing '/' is added unless the root already ends with '/' or '\', so
                    // storage:a.jar with the default root becomes storage/a.jar. The root is
                    // cached on this object, so later changes to mbs.storage.root are not seen.
                    char lastChar = storageRoot.charAt(storageRoot.length() - 1);

                    if( lastChar != '/' && lastChar != '\\' ) {
                        storageRoot += '/';
                    }
                }
                fromFile[0] = true;

                return storageRoot + location.substring(SPROTOCOL.length());
            }

            // Any colon marks a URL or a drive-qualified path, and a leading slash or backslash
            // marks an absolute path; both are returned as given. Otherwise the base is prepended:
            // with base ../../../bundles/, foo.jar becomes ../../../bundles/foo.jar.
            if (i != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\') {
                // absolute URL type: either xyz:... or /...
                return location;
            }
        }
        return base + location;
    }



    /**
     * UNINSTALLED is tested as a bit of the state. A bundle that is already uninstalled is not
     * uninstalled again but is still reported as uninstalled. A NoClassDefFoundError is dropped
     * without output, and any other failure is reported while the loop continues.
     */
    private void uninstall( String[] params, PrintStream stream ) {

        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if (bundles == null) {
            stream.println("Missing BID or location parameter for bundle uninstall!");
            return;
        }

        for (int i = 0; i < bundles.length; i++) {
            Bundle b = bundles[i];
            String bName = '#' + Long.toString(b.getBundleId()) + ' '
                    + BundleUtils.getSymbolicBundleName(b);
            try {
                // the bundle may already be in UNINSTALLED state
                if( 0 == ( b.getState() & Bundle.UNINSTALLED ) ) {
                    b.uninstall();
                }
                if(( b.getState() & Bundle.UNINSTALLED ) != 0 ) {
                    stream.println(NLS.fmt("Bundle with ID {0} was uninstalled.",
                            bName));
                } else {
                    stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
                }
            } catch (NoClassDefFoundError noClass) {
                // ignored
            } catch (Throwable e) {
                stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
                print(e, stream);
            }
        }
    }

    /**
     * Parameters are read left to right as groups of [-k] pattern [-l:URL]. update -k 5 -l:new.jar
     * 7 updates bundle 5 from base plus new.jar keeping its files, then bundle 7 plainly. -k
     * applies only to the pattern right after it, and a trailing -k ends the command after a
     * message.
     */
    private void update( String[] params, PrintStream stream ) {
        String base = PropertyUtils
                .getProperty(bundleContext, "mbs.bundles.base");

        if (0 == params.length) {
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
            return;
        }

        boolean keep = false;

        int i = 0;
        loop: for (; i < params.length; i++) {

            if ("-k".equalsIgnoreCase(params[i])) {
                if (i == params.length - 1) {
                    stream
                            .println("The keep option '-k' must be followed by bundle ID or location");
                    break loop;
                }
                keep = true;
            } else {
                boolean keepFiles = keep;
                keep = false;
                String pattern = params[i];
                // Patterns are matched through the context of bundle 0 rather than this bundle's
                // own context.
                Bundle[] bundles = BundleUtils.getBundles(pattern, bundleContext.getBundle(0).getBundleContext());
                
                if (null == bundles || 0 == bundles.length) {
                    stream
                            .println("No matching bundles found. Cannot perform the requested operation!");
                    continue loop;
                }

                String url = null;

                if (i + 1 < params.length && params[i + 1].startsWith("-l:")) {
                    i++;

                    // substring(3) strips the three-character -l: prefix.
                    url = params[i].substring(3);

                    // A URL with no slash or backslash is taken as a file name inside the bundles
                    // base.
                    if (-1 == url.indexOf('/') && -1 == url.indexOf('\\')) {
                        url = base + url;
                    }
                }

                // -l: names a single source, so a pattern matching several bundles is skipped with
                // a message and processing moves to the next group.
                if (null != url && bundles.length != 1) {
                    stream
                            .println(NLS
                                    .fmt("-l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles",
                                            pattern, String
                                                    .valueOf(bundles.length)));
                    continue loop;
                }

                for (int j = 0; j < bundles.length; j++) {
                    updateBundle(bundles[j], url, keepFiles, stream);
                }
            }
        }
    }

    /**
     * With no URL and no keep flag, a plain Bundle.update is done. The exception is the system
     * bundle when org.osgi.framework.vendor equals the string tested here, which goes to
     * restartEquinox instead. A URL or keep request needs FrameworkAccess and is refused for the
     * system bundle.
     */
    private void updateBundle( Bundle b, String url, boolean keep,
            PrintStream stream ) {
        String bName = '#' + Long.toString(b.getBundleId()) + ' '
                + BundleUtils.getSymbolicBundleName(b);
        try {
            if (url == null && (!keep)) {
                if (b.getBundleId() == 0
                        && "Eclipse".equals(PropertyUtils.getProperty(bundleContext,
                                "org.osgi.framework.vendor"))) {
                    restartEquinox(b, stream);
                } else {
                    NLS.fmt("", "");
                    b.update();
                }
                // For the system bundle this message is printed while the restart thread may still
                // be running.
                stream.println(NLS.fmt("Bundle {0} updated.", bName));
            } else {
                if (fwAccess != null) {
                    if (b.getBundleId() == 0) {
                        stream.println("Command not applicable for the System Bundle.");
                    } else {
                        fwAccess.updateBundle(b, url, keep, stream);
                    }
                } else {
                    stream.println("Unsupported command.");

                }
            }
        } catch (Exception e) {
            stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
            print(e, stream);
        }

    }

    /**
     * Runs on its own thread so the command returns while the system bundle shuts down. The thread
     * waits for RESOLVED, polling every 200 ms, then exits the JVM with status 23. A failed stop is
     * printed and nothing more is done.
     */
    private void restartEquinox( final Bundle systemBundle, final PrintStream stream ) {
        /**
         * Restart Equinox by stopping the system bundle.
         */
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    systemBundle.stop();
                } catch (BundleException e) {
                    print(e, stream);
                    return;
                }
                while (systemBundle.getState() != Bundle.RESOLVED) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // After RESOLVED is reached there is one more pause before exiting. An interrupt
                // during this pause is ignored, whereas in the polling loop an interrupt ends the
                // wait.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Skip and continue
                }
                System.exit(23);
            }
        });
        t.start();
    }

    /**
     * Options are set to null in params so getBundles sees only patterns. -t, -l and -lt/-tl OR
     * their flags into the mask, while -m replaces the whole mask. So start -t -m 2 5 starts
     * bundle 5 with mask 2 only.
     */
    private final void start( String[] params, PrintStream stream ) {

        int mask = 0;
        boolean pattern = false;

        for( int i = 0; i < params.length; i++ ) {
            if( params[ i ] != null ) {
                if( params[ i ].equals( "-m" ) ) {

                    try {
                        // "-m" reads the next argument as a mask through Integer.decode, so "0x2"
                        // and "2" both work. A missing mask is reported as a bad one.
                        mask = Integer.decode( params[ i + 1 ] ).intValue();
                    } catch( NumberFormatException | ArrayIndexOutOfBoundsException nfe ) {
                        stream.println(NLS.fmt("Incorrect option {0}!", i + 1 < params.length ? params[ i + 1 ] : params[ i ]));
                        return;

                    }
                    params[ i + 1 ] = null; // do not try to treated as a
                                            // pattern in next getBundles(param)
                    params[ i ] = null; // skip this option

                    i++; // escape next token in parsing command params

                } else if( params[ i ].equals( "-t" ) ) {

                    mask |= Bundle.START_TRANSIENT;
                    params[ i ] = null; // skip this option

                } else if( params[ i ].equals( "-l" ) ) {
                    mask |= Bundle.START_ACTIVATION_POLICY;
                    params[ i ] = null; // skip this option
                } else if( params[ i ].equals( "-lt" ) || params[ i ]
                        .equals( "-tl" ) ) {
                    mask |= Bundle.START_ACTIVATION_POLICY
                                          | Bundle.START_TRANSIENT;
                    params[ i ] = null; // skip this option
                } else {
                    pattern = true;
                }
            }
        }

        if (pattern == false) { // no IDs or patterns are specified
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
            return;
        }

        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if( bundles == null ) {
            stream
                    .println("No matching bundles found. Cannot perform the requested operation!");
        } else {
            for (int i = 0; i < bundles.length; i++) {
                start(bundles[i], mask, stream);
            }
        }
    }

    /**
     * Returns true when the bundle ends ACTIVE, or STARTING with activation policy requested. The
     * message tells whether it had already been started before the call.
     */
    private final boolean start( Bundle bundle, int mask, PrintStream stream ) {
        String bName = '#' + Long.toString(bundle.getBundleId()) + ' '
                + BundleUtils.getSymbolicBundleName(bundle);
        try {
            // started is sampled before start(mask) is called. While lazy mode is on, a bundle
            // whose fwAccess lazy state is 3 (the value getBundleState shows as [lazy]) counts as
            // not yet started.
            boolean started = (0 != (bundle.getState() & Bundle.ACTIVE));
            if (useLazy && fwAccess != null) {
                started &= fwAccess.getLazyState(bundle) != 3;
            }
            bundle.start( mask );

            int state = bundle.getState();
            if (state == Bundle.ACTIVE
                    || (state == Bundle.STARTING && ((mask & Bundle.START_ACTIVATION_POLICY) != 0)) ) {
                stream.println(NLS.fmt(started
                        ? "The bundle {0} was already in the required state. No operation performed."
                        : "Bundle with ID {0} was started.",
                        bName));
                return true;
            }

            // On failure, a bundle left in a state other than RESOLVED whose start level is not
            // above the framework's is reported as unresolved. Otherwise its start level is named
            // as the likely cause. Without a StartLevel service, higherStartLevel is false.
            boolean higherStartLevel = getStartLevel() != null && getStartLevel().getBundleStartLevel(bundle) > getStartLevel().getStartLevel();
            stream.println(NLS.fmt("Bundle {0}{1}",
                    bName,
                    (state != Bundle.RESOLVED && !higherStartLevel)
                            ? " could not be resolved."
                            : " could not be started. Its start level may be higher than the one of the framework!"));
            return false;
        } catch (Throwable e) {

            stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
            print(e, stream);
            return false;
        }
    }

    /**
     * Same option handling as start: -t and -k OR flags into the mask, with -k adding the fixed
     * bit 0x40000000, and -m replaces the whole mask.
     */
    private final void stop( String[] params, PrintStream stream ) {

        int mask = 0;
        boolean pattern = false;

        for( int i = 0; i < params.length; i++ ) {
            if( params[ i ] != null ) {
                if( params[ i ].equals( "-m" ) ) {

                    try {
                        mask = Integer.decode( params[ i + 1 ] ).intValue();
                    } catch( NumberFormatException | ArrayIndexOutOfBoundsException nfe ) {
                        stream.println(NLS.fmt("Incorrect option {0}!", i + 1 < params.length ? params[ i + 1 ] : params[ i ]));
                        return;
                    }
                    params[ i + 1 ] = null; // do not try to treated as a
                                            // pattern in next getBundles(param)
                    params[ i ] = null; // skip this option

                    i++; // escape next token in parsing command params

                } else if( params[ i ].equals( "-t" ) ) {

                    mask |= Bundle.STOP_TRANSIENT;
                    params[ i ] = null; // skip this option

                } else if( params[ i ].equals( "-k" ) ) {

                    mask |= 0x40000000;
                    params[ i ] = null; // skip this option

                } else {
                    pattern = true;
                }
            }
        }

        if (pattern == false) { // no IDs or patterns are specified
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
            return;
        }

        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if( bundles == null ) {
            stream
                    .println("No matching bundles found. Cannot perform the requested operation!");
        } else {
            for (int i = 0; i < bundles.length; i++) {
                stop(bundles[i], mask, stream);
            }
        }
    }

    /**
     * stopped is true when the bundle was RESOLVED or INSTALLED before the call. Success means the
     * bundle is no longer ACTIVE afterwards, so one left STOPPING also counts. An exception is
     * printed and yields false.
     */
    private boolean stop( Bundle b, int mask, PrintStream stream ) {

        String bName = '#' + Long.toString(b.getBundleId()) + ' '
                + BundleUtils.getSymbolicBundleName(b);
        try {
            boolean stopped = (0 != (b.getState() & Bundle.RESOLVED) ||
                    0 != (b.getState() & Bundle.INSTALLED));
            b.stop(mask);
            if( 0 != ( b.getState() & Bundle.ACTIVE ) ) {
                stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
                return false;
            } else {
                stream.println(NLS.fmt(stopped
                        ? "The bundle {0} was already in the required state. No operation performed."
                        : "Bundle with ID {0} was stopped.",
                        bName));
                return true;
            }
        } catch (Exception e) {
            stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
            print(e, stream);
            return false;
        }
    }

    // used for sort
    static class BundleSorter implements Comparator {
        /**
         * Set by list from its options. display picks the text compared when byName is set, using
         * the same codes as getDisplayName.
         */
        boolean byName = false;
        boolean reverse = false;
        boolean caseInsensitive = false;
        int display = 0;

        public int compare( Object o1, Object o2 ) {

            Bundle b1 = (Bundle) o1;
            Bundle b2 = (Bundle) o2;

            int ret;
            if (byName) {
                String s1 = getDisplayName(b1, display);
                String s2 = getDisplayName(b2, display);
                if (caseInsensitive) {
                    s1 = s1.toLowerCase();
                    s2 = s2.toLowerCase();
                }

                // The sort key follows the displayed column: with -s, -l sorts by location and -n
                // by bundle name, and -i lowercases both sides first.
                ret = s1.compareTo(s2);
            } else { // sort by ID

                long i1 = b1.getBundleId();
                long i2 = b2.getBundleId();

                // IDs are compared rather than subtracted, so large long values cannot overflow an
                // int result.
                ret = (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1);
            }

            if (reverse) {
                ret *= -1;
            }

            return ret;
        }
    }

    /**
     * 1 shows the location, 2 the bundle name, and 0 or any other value the symbolic name.
     */
    static String getDisplayName( Bundle bundle, int display ) {
        switch (display) {
            case 1:
                return bundle.getLocation();
            case 2:
                return BundleUtils.getBundleName(bundle);
            default:
                return BundleUtils.getSymbolicBundleName(bundle);
        }
    }

    /**
     * Options are case-insensitive. -n and -l both set the display column, and whichever comes
     * last wins. Remaining tokens are patterns, and with none every installed bundle is listed.
     */
    public void list( PrintStream stream, String[] ops ) {

        BundleSorter sorter = new BundleSorter();
        ArrayList<String> patterns = new ArrayList<String>();
        int display = 0;

        for( int i = 0; i < ops.length; i++ ) {
            String op = ops[ i ];
            if (null == op) {
                continue;
            } else if (op.equalsIgnoreCase("-s")) {
                sorter.byName = true;
            } else if (op.equalsIgnoreCase("-r")) {
                sorter.reverse = true;
            } else if (op.equalsIgnoreCase("-i")) {
                sorter.caseInsensitive = true;
            } else if (op.equalsIgnoreCase("-n")) {
                sorter.display = 2;
                display = 2;
            } else if (op.equalsIgnoreCase("-l")) {
                sorter.display = 1;
                display = 1;
            } else {
                patterns.add(op);
            }
        }

        Bundle[] bundles = patterns.isEmpty() ? bundleContext.getBundles()
                : BundleUtils.getBundles(patterns
                        .toArray(new String[patterns.size()]), bundleContext);

        if (bundles == null || bundles.length == 0) {
            stream
                    .println("No matching bundles found. Cannot perform the requested operation!");
            return;
        }

        // The array is sorted in place. Without -s the bundles are ordered by ID.
        Arrays.sort(bundles, sorter);

        // The ID and State columns are padded to 6 and 16 characters.
        print(stream, 6, "ID ");
        print(stream, 16, "State");
        switch (display) {
            case 1:
                stream.println("Bundle Location");
                break;
            case 2:
                stream.println("Bundle Name");
                break;
            default:
                stream.println("Bundle Symbolic Name and Version");
                break;
        }
        PCommandsUtils.printChars(stream, '-', 50, true);
        for (int j = 0; j < bundles.length; j++) {
            Bundle bundle = bundles[j];
            if (bundle != null) {
                print(stream, 6, Long.toString(bundle.getBundleId()));

                print(stream, 16, getBundleState(bundle));

                stream.println(getDisplayName(bundle, display));
            }
        }
    }

    /**
     * Maps the exact state constant to a label. ACTIVE is padded to 15 characters so it lines up
     * with ACTIVE   [lazy], which marks a non-system bundle whose fwAccess lazy state is 3 while
     * lazy mode is on.
     */
    private static final String getBundleState( Bundle b ) {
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
                state = (b.getBundleId() != 0 && useLazy && fwAccess != null && fwAccess.getLazyState(b) == 3)
                        ? "ACTIVE   [lazy]"
                        : "ACTIVE         ";
                break;
            default:
                state = "UNKNOWN";
                break;
        }
        return state;
    }

    private final void services( String[] params, PrintStream stream ) {
        // BUNDLE 1
        // Service ID 2 listProperties
        // Object Class: object class
        // objectclass name
        // Service Property Property Value
        // property key property value

        boolean all = false;
        boolean props = false;
        boolean dobundles = false;
        boolean uses = false;

        boolean pattern = false;
        boolean id = false;
        boolean clazz = false;

        for( int i = 0; i < params.length; i++ ) {
            if( params[ i ] != null ) {
                // Option tokens are consumed by setting them to null, ignoring case. -a also
                // counts as a pattern so every bundle can be listed without one.
                if( params[ i ].equalsIgnoreCase( "-a" ) ) {
                    all = true;
                    pattern = true;
                    params[ i ] = null;
                } else if( params[ i ].equalsIgnoreCase( "-p" ) ) {
                    props = true;
                    params[ i ] = null;
                } else if( params[ i ].equalsIgnoreCase( "-b" ) ) {
                    dobundles = true;
                    params[ i ] = null;
                } else if( params[ i ].equalsIgnoreCase( "-u" ) ) {
                    uses = true;
                    params[ i ] = null;
                } else if( params[ i ].equalsIgnoreCase( "-id" ) ) {
                    id = true;
                    params[ i ] = null;
                } else if( params[ i ].equalsIgnoreCase( "-class" ) ) {
                    clazz = true;
                    params[ i ] = null;
                } else {
                    pattern = true;
                }
            }
        }

        if (pattern == false) { // no IDs or patterns are specified
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, "
                    + "Service ID or Pattern specified!");
            return;

        }

        printServicesInfo( params, clazz, all, props, dobundles, uses, id, stream );
    }

    /**
     * With -class or -id, getServiceNamesAndIds splits the remaining tokens into names and numeric
     * IDs, and both sections run when both options are set. serv -id 12 -class a.B looks up
     * service 12 and the services registered as a.B. Otherwise the tokens select bundles, or -a
     * selects all of them.
     */
    private final void printServicesInfo( String[] params, boolean clazz,
            boolean all, boolean props, boolean dobundles, boolean uses,
            boolean id, PrintStream stream ) {
        if (clazz || id) {
            Object[] arr = getServiceNamesAndIds(params);
            String[] serviceNames = (String[]) arr[ 0 ];
            Long[] serviceIds = (Long[]) arr[ 1 ];

            // When only one of -class and -id is set, tokens of the other kind are ignored.
            if (clazz) {
                if (serviceNames == null || serviceNames.length == 0) {
                    stream
                            .println("No matching services found. Cannot perform the requested operation!");
                } else {
                    for (int i = 0; i < serviceNames.length; i++) {
                        serviceInfo(serviceNames[ i ], stream, null, props,
                                dobundles, uses);
                    }
                }
            }

            if (id) {
                if (serviceIds == null) {
                    stream
                            .println("No matching services found. Cannot perform the requested operation!");
                } else {
                    for (int i = 0; i < serviceIds.length; i++) {
                        // Each ID is mapped to its objectClass list by a scan of all bundles. The
                        // first class is then looked up in serviceInfo, with the ID restricting
                        // which reference is printed.
                        serviceNames = getServiceNameById(serviceIds[ i ],
                                stream);
                        if (serviceNames == null
                                || serviceNames.length == 0) {
                            stream.println(NLS.fmt("There is no registered service with ID {0}",
                                    serviceIds[ i ]));

                        } else {
                            serviceInfo(
                                    serviceNames[ 0 ], // there should be only one
                                    // service with that id
                                    stream, serviceIds[ i ], // there should be only one
                                    // service with that id
                                    props, dobundles, uses);
                        }
                    }
                }
            }
        } else {
            Bundle[] bundles = all ? bundleContext.getBundles() :
                               BundleUtils.getBundles( params, bundleContext );
            if( bundles == null ) {
                stream
                        .println("No matching bundles found. Cannot perform the requested operation!");
            } else {
                for (int i = 0; i < bundles.length; i++) {
                    printServicesInfo(bundles[ i ], props,
                        dobundles, uses, stream );
                }
            }
        }
    }

    /**
     * Lists either the services the bundle uses (-u) or those it registers. With -u a 13-character
     * column for the registering bundle's ID precedes each entry. That is why the separators are
     * 31 dashes instead of 18.
     */
    public final static void printServicesInfo( Bundle bundle, boolean props,
            boolean bundles, boolean uses, PrintStream stream ) {

        ServiceReference[] servRef = (uses)
                ? bundle.getServicesInUse()
                : bundle.getRegisteredServices();

        if (servRef == null || servRef.length == 0) {

            stream.println(NLS.fmt((uses)
                    ? "There are no services used by bundle with ID {0}"
                    : "There are no registered services by bundle with ID {0}",
                    Long.toString(bundle.getBundleId())));

        } else {

            stream.println(NLS.fmt((uses)
                    ? "Services used by bundle with ID {0}"
                    : "Services registered by bundle with ID {0}", Long
                    .toString(bundle.getBundleId())));

            if (uses) {

                stream.print("Bundle ID");
                PCommandsUtils.printChars(stream, ' ', 4, false);
            }

            stream.print("Service Property");
            PCommandsUtils.printChars(stream, ' ', 4, false);
            stream.println("Property Value");
            PCommandsUtils.printChars(stream, '-', 60, true);

            for (int k = 0; k < servRef.length; k++) {
                printServiceInfo(servRef[ k ], props, bundles, uses, stream);

                // No separator follows the last entry.
                if (k == (servRef.length - 1)) {
                    continue;
                }

                PCommandsUtils.printChars(stream, '-', (uses) ? 31 : 18, true);
            }
        }
    }

    /**
     * Prints one reference in a two-column layout with labels padded to 18 characters. With uses,
     * an extra leading 13-character column holds the registering bundle's ID on the first line and
     * blanks on every later line.
     */
    public final static void printServiceInfo( ServiceReference servRef,
            boolean props, boolean bundles, boolean uses, PrintStream stream ) {
        //  STEP 1: Register Bundle
        // ID      ID       Object Class       object class
        //                         object class

        String id; ////// print the id of the register bundle

        if (uses) {
            Bundle b = servRef.getBundle();
            // ServiceReference.getBundle returns null once the service is unregistered, shown here
            // as UNINSTALLED.
            id = (b == null)
                    ? "UNINSTALLED"
                    : Long.toString(b.getBundleId());

            stream.print(id);

            PCommandsUtils.printSpaces(stream, 13, id.length());
        }

        // STEP 2: Service ID
        // 2       NUll       Object Class       object class
        //                         object class

        Long lid = (Long) servRef.getProperty(Constants.SERVICE_ID);

        if (lid == null) {

            stream.println("Service ID is not available");

        } else {
            stream.print("Service ID");
            // "Service ID" is 10 characters, so the padding to 18 passes that length. Object Class
            // and Object Classes below pass 12 and 14 the same way.
            PCommandsUtils.printSpaces(stream, 18, 10);
            stream.println(lid.toString());
        }

        if (uses) {
            PCommandsUtils.printSpaces(stream, 13, 0);
        }

        // STEP 3: print object classes
        // 2       NUll       Object Class       object class
        //                         object class

        String[] strArr = (String[]) servRef
                .getProperty(Constants.OBJECTCLASS);

        stream.print("Object Class");

        if (strArr.length == 1) {
            PCommandsUtils.printSpaces(stream, 18, 12);
        } else {
            stream.print("es");
            PCommandsUtils.printSpaces(stream, 18, 14);
        }

        stream.println(strArr[ 0 ]);

        // Further classes are indented to the value column: 18, or 31 with the uses column.
        for (int i = 1; i < strArr.length; i++) {
            PCommandsUtils.printSpaces(stream, (uses) ? 31 : 18, 0);
            stream.println(strArr[ i ]);
        }

        if (fwAccess != null) {
            if (uses) {
                PCommandsUtils.printSpaces(stream, 13, 0);
            }
            stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef)
                    ? "Fake service object"
                    : "Real service object");
        }

        // STEP 4: print other props
        // 2       NUll       Object Class       object class
        //                         object class
        //
        // of else
        //
        // property       OtherProperty1     other property value
        // OtherProperty1    other property value

        if (props) {
            String[] keys = servRef.getPropertyKeys();

            // More than two keys means there are properties besides service.id and objectClass,
            // which the loop skips.
            if (keys != null && keys.length > 2) { //exists of other props

                for (int i = 0; i < keys.length; i++) {

                    if (keys[ i ].equals(Constants.SERVICE_ID)
                            || keys[ i ].equals(Constants.OBJECTCLASS)) {

                        continue;
                    }

                    if (uses) {
                        PCommandsUtils.printSpaces(stream, 13, 0);
                    }

                    Object obj = servRef.getProperty(keys[ i ]);

                    if (obj instanceof Object[]) {

                        Object[] arr = (Object[]) obj;

                        if (arr.length > 0) {

                            stream.print(keys[ i ]);
                            PCommandsUtils.printSpaces(stream, 18,
                                    (keys[ i ]).length());
                            stream.println(arr[ 0 ].toString());

                            for (int l = 1; l < arr.length; l++) {
                                PCommandsUtils.printSpaces(stream, 18, 0);
                                stream.println(arr[ l ].toString());
                            }
                        }

                    } else {

                        stream.print(keys[ i ]);
                        PCommandsUtils.printSpaces(stream, 18, (keys[ i ])
                                .length());
                        stream.println(obj.toString());
                    }
                }
            }
        }

        if (bundles) {
            try {
                // Any failure while reading the using bundles is reported as the -b option being
                // unsupported.
                Bundle[] b = servRef.getUsingBundles();

                if (b == null || b.length == 0) {
                    if (uses) {
                        PCommandsUtils.printSpaces(stream, 13, 0);
                    }
                    stream.println("No bundles are using this service");

                } else {
                    if (uses) {
                        PCommandsUtils.printSpaces(stream, 13, 0);
                    }
                    stream.print("Using bundles IDs");
                    stream.print(' ');

                    // IDs are printed comma-separated, and the last one goes out with println and
                    // no trailing comma.
                    for (int i = 0; i < b.length - 1; i++) {
                        stream.print(b[ i ].getBundleId());
                        stream.print(", ");
                    }

                    stream.println(b[ b.length - 1 ].getBundleId());
                }
            } catch (Throwable th) {
                stream.println("Unsupported option: -b!");
            }
        }
    }

    /**
     * Looks up every reference registered under serviceName. When serviceId is given, only the
     * reference with that service.id is printed. The number after Service # is the position in the
     * lookup result, not the service ID.
     */
    private final void serviceInfo( String serviceName, PrintStream stream,
            Long serviceId,// if the service was specified using id,
            boolean props, boolean dobundles, boolean uses ) {
        ServiceReference[] refs = null;
        try {
            refs = bundleContext.getServiceReferences(serviceName, null);
        } catch (InvalidSyntaxException e) {
            // cannot happen, no filter is passed
        }

        // getServiceReferences returns null, not an empty array, when no service matches.
        if (refs == null) {
            stream.println(NLS.fmt("Service {0} not registered", serviceName));
            return;
        }

        int size = refs.length;
        for (int x = 0; x < size; x++) {
            ServiceReference ref = refs[ x ];
            Bundle bundle = ref.getBundle();
            Long id = (Long) ref.getProperty(Constants.SERVICE_ID);
            if (id != null) {
                if (serviceId == null || serviceId.equals(id)) {
                    stream.println(NLS.fmt("Service #{0}, registered by bundle #{1} ({2})",
                            Integer.toString(x),
                            Long.toString(bundle.getBundleId()),
                            BundleUtils.getBundleName(bundle)));
                    stream.print("Service Property");
                    PCommandsUtils.printChars(stream, ' ', 4, false);
                    stream.println("Property Value");
                    PCommandsUtils.printChars(stream, '-', 60, true);
                    printServiceInfo(ref, props, dobundles, uses, stream);
                    if (x < size - 1) {
                        stream.println();
                    }
                }
            }
        }

    }

    /**
     * Each non-null token that parses as a long becomes a service ID, and anything else becomes a
     * class name. For [null, "12", "a.B"] it returns [["a.B"], [12]]. Element 0 is a String[] and
     * element 1 a Long[], and neither is null.
     */
    private final static Object[] getServiceNamesAndIds( String[] params ) {
        ArrayList servNames = new ArrayList();
        ArrayList servIds = new ArrayList();

        for( int i = 0; i < params.length; i++ ) {
            if( null != params[ i ] ) {
                try {
                    Long id = new Long( Long.parseLong(params[ i ]) );
                    servIds.add( id );
                } catch( NumberFormatException nfe ) {
                    servNames.add( params[ i ] );
                }
            }
        }

        return new Object[]{
                (String[]) servNames
                        .toArray(new String[servNames.size()]),
                (Long[]) servIds.toArray(new Long[servIds.size()])};
    }

    /**
     * Scans each bundle's registered services for a matching service.id and returns that service's
     * objectClass array, or null when no service has it.
     */
    private final String[] getServiceNameById( Long id, PrintStream stream ) {
        Bundle[] bundles = bundleContext.getBundles();

        if (bundles == null) {
            stream
                    .println("No matching bundles found. Cannot perform the requested operation!");
        }

        for (int i = 0; i < bundles.length; i++) {
            ServiceReference[] servRefs = bundles[ i ]
                    .getRegisteredServices();
            if (servRefs != null) {
                for (int j = 0; j < servRefs.length; j++) {
                    if (((Long) servRefs[ j ]
                            .getProperty(Constants.SERVICE_ID)).equals(id)) {
                        return (String[]) servRefs[ j ]
                                .getProperty(Constants.OBJECTCLASS);
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param exc
     *            exception to be printed if the debug is on
     * @param writer
     *            stream to print to
     */
    private final static void print( Throwable exc, PrintStream writer ) {
        // Output happens only in debug mode. For a BundleException with a nested exception, only
        // the nested trace is printed. Errors while printing are swallowed, so reporting a failure
        // cannot itself end a command.
        if( debug ) {
            try {
                if( exc instanceof BundleException ) {
                    if( ( (BundleException) exc ).getNestedException() != null ) {
                        ( (BundleException) exc ).getNestedException().printStackTrace( writer );
                    } else {
                        exc.printStackTrace( writer );
                    }
                } else {
                    exc.printStackTrace( writer );
                }
            } catch( Throwable ex ) {
            }
        }
    }

    /**
     * A numeric parameter is a bundle ID, and getBundle(long) returns null for an unknown ID.
     * Anything else is compared, ignoring case, with each bundle's location. A name with no slash
     * or backslash is first prefixed with mbs.bundles.base, so foo.jar with the default base
     * matches ../../../bundles/foo.jar.
     */
    public Bundle getBundle( String param ) {
        try {
            return bundleContext.getBundle( Long.parseLong( param ) );
        } catch( NumberFormatException nfe ) {
            // try with location
            String base = PropertyUtils.getProperty( bundleContext,
                    "mbs.bundles.base", "../../../bundles/" );

            boolean useBase = param.indexOf( '/' ) == -1
                    && param.indexOf( '\\' ) == -1;

            Bundle[] bundles = bundleContext.getBundles();

            for( int i = 0; i < bundles.length; i++ ) {

                if( bundles[ i ].getLocation().equalsIgnoreCase(
                        useBase ? base + param : param ) ) {

                    return bundles[ i ];
                }
            }
            return null;
        }
    }

    /**
     * Keeps the local debug flag in step with the level list sent to fwAccess.debug: 18 toggles it
     * and ends the scan, while 0 clears it and the scan continues. For "0 18" the flag is cleared
     * and then toggled on; for "18 0" it is toggled and the 0 is never reached. An empty list only
     * reports whether the flag is on.
     */
    private void checkForPluggableDebug( String[] args, PrintStream stream ) {
        if (args == null || args.length == 0) {
            if (debug) {
                stream.println("Debug for Framework Pluggable");
            }
            return;
        }

        for( int i = 0; i < args.length; i++ ) {

            if( args[ i ].equals( "18" ) ) { // debug for framework pluggable
                                                // is ON

                debug = !debug;

                if( debug ) {

                    stream.println("Debug for Framework Pluggable");
                }

                return;

            } else if( args[ i ].equals( "0" ) ) { // all debugs are OFF

                debug = false;
            }
        }
    }

    /**
     * Needs PackageAdmin and at least one pattern. With mbs.bundles.getStateSimple off, every
     * matched bundle is passed to resolveBundles, already resolved ones included.
     */
    private final void resolve( String[] params, PrintStream stream ) {
        if (getPackageAdmin() == null) {
            stream.println( "Unsupported command." );
            return;
        }
        if (params == null || params.length == 0) {
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
            return;
        }

        Bundle[] bundles = BundleUtils.getBundles( params, bundleContext );

        if( bundles == null ) {
            stream.println( "No matching bundles found. Cannot perform the requested operation!" );
        } else {
            int toDecrease = 0;
            LinkedList alreadyResolved = null;

            // With mbs.bundles.getStateSimple true (the default), bundles already RESOLVED or
            // beyond are set to null in the array; only the others go to resolveBundles.
            if (simple) {
                // filter-out the already resolved bundles
                // in order not to call resolveBundles() for them
                alreadyResolved = filterUnresolvedBundles(bundles);
                if (alreadyResolved != null) {
                    toDecrease = alreadyResolved.size();

                    stream.println(NLS.fmt("The following bundles are already resolved before " +
                            "calling resolveBundles(): {0}", alreadyResolved));
                }
            }

            // For bundles 3 ACTIVE and 7 INSTALLED, 3 is listed as already resolved and
            // resolveBundles receives only 7. When every match was already resolved, nothing more
            // is printed.
            if (toDecrease != bundles.length) {
                // resolveBundles returns true only when all the given bundles are resolved. On
                // failure the report lists just the bundles still INSTALLED.
                boolean res = getPackageAdmin().resolveBundles(
                        Arrays.stream(bundles).filter(b -> b != null).toArray(Bundle[]::new));
                if (res) {
                    ArrayList processed = new ArrayList( bundles.length - toDecrease );
                    for( int i = 0; i < bundles.length; i++ ) {
                        if( bundles[ i ] != null ) {
                            processed.add( BundleUtils.toString( bundles[ i ] ) );
                        }
                    }
                    stream.println( NLS.fmt( "All bundles resolved successfully: {0}", processed ) );
                } else {
                    ArrayList failed = new ArrayList( bundles.length - toDecrease );
                    for( int i = 0; i < bundles.length; i++ ) {
                        if( bundles[ i ] != null && bundles[ i ].getState() == Bundle.INSTALLED ) {
                            failed.add( BundleUtils.toString( bundles[ i ] ) );
                        }
                    }
                    stream.println( NLS.fmt( "Failed to resolve bundles {0}", failed ) );
                }
            }
        } // end if( bundles == null )
    }

    /**
     * Read once at class load from the system properties, not the framework properties. A later
     * change to mbs.bundles.getStateSimple has no effect.
     */
    private static boolean simple = getSimpleProp();

    /**
     * Sets to null, in place, every entry whose state is RESOLVED or higher. In the OSGi state
     * constants that means RESOLVED, STARTING, STOPPING or ACTIVE. Returns their descriptions, or
     * null when nothing was removed.
     */
    private static LinkedList filterUnresolvedBundles( Bundle[] bundles ) {

        LinkedList result = null;

        for( int t = 0; t < bundles.length; t++ ) {
            if( bundles[ t ] != null && bundles[ t ].getState() >= Bundle.RESOLVED ) {
                if( result == null ) {
                    result = new LinkedList();
                }
                result.add( BundleUtils.toString( bundles[ t ] ) );
                bundles[ t ] = null;
            }
        }

        return result;
    }

    private static boolean getSimpleProp() {
        String val = System.getProperties().getProperty(
                "mbs.bundles.getStateSimple", "true");

        return "true".equalsIgnoreCase(val);
    }
    
    /**
     * Takes exactly one symbolic name and prints each RequiredBundle that PackageAdmin reports for
     * it, with the IDs of the bundles requiring it, separated by commas.
     */
    private void required( String[] params, PrintStream stream ) {
        if (getPackageAdmin() == null) {
            stream.println( "Unsupported command." );
            return;
        }
        if (params == null || params.length != 1) {
            stream
                .println("Symbolic name parameter missing or too many parameters entered");
            return;
        }

        RequiredBundle[] bundles = getPackageAdmin().getRequiredBundles(params[0]);
        if (bundles == null || bundles.length == 0) {
            stream.println("No required bundles exist for the specified symbolic name.");
        } else {
            stream.println("Required bundles:");
            for (int i = 0; i < bundles.length; ++i) {
                stream.println("  " + bundles[ i ].getSymbolicName()
                               + " : " + bundles[ i ].getVersion());

                Bundle[] reqs = bundles[ i ].getRequiringBundles();
                if (reqs != null && reqs.length > 0) {
                    stream.print("  Required By: ");

                    for (int j = 0; j < reqs.length - 1; j++) {
                        stream.print(NLS.fmt("Bundle {0}, ", Long
                                .toString(reqs[ j ].getBundleId())));
                    }

                    stream.println(NLS.fmt("Bundle {0}", Long
                            .toString(reqs[ reqs.length - 1 ].getBundleId())));
                }
            }
        }
    }

    /**
     * Resolves one bundle by ID or location through getBundle. The Bundle-Name header stands in
     * when a bundle has no symbolic name.
     */
    private void extinfo( String[] params, PrintStream stream ) {
        if (getPackageAdmin() == null) {
            stream.println( "Unsupported command." );
            return;
        }
        if (params == null || params.length != 1) {
            stream.println("Missing BID parameter, or too many parameters entered!");
            return;
        }

        Bundle bundle = getBundle( params[0] );
        if( bundle == null ) {
            // no bundles matched
            stream.println( "No matching bundles found. Cannot perform the requested operation!" );
            return;
        }
        // For a fragment only the first host is shown; for any other bundle every attached
        // fragment is listed.
        if (getPackageAdmin().getBundleType(bundle) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
            Bundle[] bundles = getPackageAdmin().getHosts(bundle);

            stream.print("Host bundle: ");
            if (bundles == null || bundles.length == 0) {
                stream.println(" none (or bundle is not resolved)");
            } else {
                String name = bundles[ 0 ].getSymbolicName();

                if (name == null) {
                    name = bundles[ 0 ].getHeaders().get(
                            Constants.BUNDLE_NAME);
                }
                stream.println(NLS.fmt("  Bundle #{0} ({1})", Long
                        .toString(bundles[ 0 ].getBundleId()), name));
            }
        } else {
            Bundle[] bundles = getPackageAdmin().getFragments(bundle);

            stream.println("Fragment bundles:");
            if (bundles == null || bundles.length == 0) {
                stream.println("  the bundle does not have any attached fragment bundles or the bundle is not resolved");
            } else {
                for( int i = 0; i < bundles.length; ++i ) {
                    String name = bundles[ i ].getSymbolicName();

                    if( name == null ) {
                        name = bundles[ i ].getHeaders().get(
                                Constants.BUNDLE_NAME );
                    }
                    stream.println( NLS.fmt( "  Bundle #{0} ({1})", Long
                            .toString( bundles[ i ].getBundleId() ), name ) );
                }
            }
        }
    }

    /**
     * Allows or disallows resolving of the matching bundles.
     */
    private final void setResolvable( String[] params, PrintStream stream, boolean resolvable ) {

        if (null == fwAccess ) {
            stream.println( "Unsupported command." );
            return;
        }
        if (params == null || params.length == 0) {
            stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
            return;
        }

        // Each matched bundle is passed to fwAccess.setResolvable on its own, so a failure on one
        // is reported and the rest are still processed.
        Bundle[] bundles = BundleUtils.getBundles(params, bundleContext);

        if( bundles == null ) {
            stream
                    .println("No matching bundles found. Cannot perform the requested operation!");
        } else {
            for (int i = 0; i < bundles.length; i++) {
                Bundle bundle = bundles[ i ];
                try {
                    fwAccess.setResolvable(resolvable, bundle);
                } catch (Throwable e) {
                    stream.println( NLS.fmt( "Error! Operation on bundle {0} failed:", bundle ) );
                    print(e, stream);
                }
            }
        }
    }

    /**
     * Set by the constructor to the most recently created object.
     */
    public static DefaultFrameworkPlugable instance;

    /**
     * Prints message and then calls printSpaces with the message length, so the value printed next
     * lines up at the align column as the callers use it. For example, description uses 23 for its
     * labels, and list uses 6 for IDs and 16 for states.
     */
    public static void print( PrintStream out, int align, String message ) {

        out.print( message );
        PCommandsUtils.printSpaces( out, align, message.length() );
    }
}
