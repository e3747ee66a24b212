/*
 * Holds the fixed English texts of the console commands as string constants in a final utility
 * class that extends NLS and is never instantiated. Each constant is one of three kinds: a
 * complete line, a fragment that other text is joined onto (these start or end with a space or a
 * colon), or a pattern whose numbered slots {0}, {1}, {2} are filled with values. Because every
 * field is static final and set from a literal, each is a compile-time constant, and the Java
 * compiler copies its text into every class that reads it. So an edited text reaches a caller only
 * after that caller is recompiled. The fields are immutable, so no state is shared and no call
 * order applies.
 */
package com.zalnoren.mbs.impl.services.core.commands.util;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Message strings used by the console commands. For more information look at {@link NLS}.
 */
final public class Messages extends NLS
{
	/**
	 * Dotted base name that points into the com.zalnoren.util.impl package, not this class's own
	 * package, so moving or renaming this class does not change what it names.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.util.impl.messages";
	public static final String LOCALE = "";
	
	public static final String START_LEVEL_SERVICE_NOT_AVAILABLE = "Start Level Service is not available!";
	/**
	 * Ends in a colon and a space and has no slot, so the caller appends the bundle it is
	 * reporting on directly after the space. The same fragment shape is used by
	 * RESOURCE_ALLOCATIONS.
	 */
	public static final String RESOURCE_REQUIREMENT = "Resource Requirements of Bundle: ";
	/**
	 * The sentences after the first one are repeated word for word in the start, resolve, refresh,
	 * uninstall, list-services, update, display-info, restart and stop filter texts. A change to
	 * how filters are described has to be copied into each of those literals, because they are
	 * separate constants.
	 */
	public static final String REQUIRED_BUNDLES_SPECIFIED_URL = "Checks the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	/**
	 * Differs from the other filter texts by also naming a plain bundle ID as a selector.
	 * NOT_ALLOW_BUNDLE_RESOLVING keeps the same wording, so the pair should be edited together.
	 */
	public static final String ALLOW_BUNDLES_RESOLVING = "Allow bundles' resolving for any bundle(s) matching the given filter. It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String ENTER_SPECIFIED_GROUP = "Enters the specified group.";
	/**
	 * One slot for the target. Filled with /tmp/backup, it reads "Cannot backup data to
	 * /tmp/backup". CANNOT_RESTORE_DATA mirrors it with "from {0}".
	 */
	public static final String CANNOT_BACKUP_DATA = "Cannot backup data to {0}";
	/**
	 * The slot takes the bundle ID, so bundle 4 gives "Services used by bundle with ID 4".
	 * SERVICES_REGISTERED_BY_BUNDLE_ID is built the same way for provided services.
	 */
	public static final String SERVICES_USED_BY_BUNDLE_ID = "Services used by bundle with ID {0}";
	public static final String PRINT_MANIFEST_BUNDLES_IDS_INTERVAL = "Prints the manifest of the given bundle IDs' interval.";
	public static final String START_BUNDLE_SPECIFIED_URL = "Starts the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String START_BUNDLES_SPECIFIED_INTERVAL = "Starts all bundles within the specified interval.";
	/**
	 * The log tag is spelled "[Threadpool]" here and in EX_END_RUNNING and RUNNING, but
	 * "[ThreadPool Manager]" in the job-error texts. A search of console output for one spelling
	 * will not find the other.
	 */
	public static final String EX_START = "[Threadpool] START Running: {0}";
	public static final String RESOLVE_SUCCESS = "All bundles resolved successfully.";
	public static final String BUNDLE_ID = "Bundle ID";
	public static final String LOCATION_SCRIPT_TYPING = "The location of the script to give information for.";
	public static final String SERVICE_ID_1 = "Service ID";
	public static final String FW_VENDOR = "Framework Vendor";
	/**
	 * The slot receives the new framework start level. A value of 6 reads "Start level of
	 * framework was set to 6", and FW_START_LEVEL is the matching read-only form.
	 */
	public static final String FW_START_LEVEL_SET = "Start level of framework was set to {0}";
	public static final String VALUE_BETWEEN_2_AND_10 = "The value must be between 2 and 10.";
	public static final String TIME_PERIOD_MUST_BE_POSITIVE = "Time period must be positive!";
	/**
	 * Holds exactly the same text as
	 * SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE_AND_OBJECTS_HOLDING_THEM. The two are independent
	 * constants, so editing one leaves the other unchanged.
	 */
	public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE_HOLD_REF = "Shows all objects living in a MemorySpace and the objects, which hold references to them";
	public static final String SORT_BUNDLES_REVERSE = "Sorts in reverse order.";
	public static final String MISSING_OR_TOO_MANY_PARAMS = "Parameter missing or too many parameters entered.";
	public static final String ZOMBIE = "This is a zombie!";
	/**
	 * Says the same thing as BUNDLE_ALREADY_IN_REQ_STATE in shorter words. Both take the bundle in
	 * slot {0}, so switching a caller from one to the other needs no change to its argument.
	 */
	public static final String BSTATE = "Bundle {0} is already in required state.";
	public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE_AND_OBJECTS_HOLDING_THEM = "Shows all objects living in a MemorySpace and the objects, which hold references to them";
	public static final String PRINT_ALL_REGISTERED_GROUP_NAMES = "Prints all registered group names.";
	public static final String UPDATE_BUNDLE_SPECIFIED_ID_FROM_LOCATION = "Updates the bundle with the specified ID from the specified location.";
	public static final String LOCATION = "Location";
	public static final String UNKNOWN_COMMAND = "Unknown command!";
	/**
	 * Unlike MISSING_OR_TOO_MANY_PARAMS, this one names the bundle-ID parameter. It ends with an
	 * exclamation mark and has no slot.
	 */
	public static final String MISSING_OR_TOO_MANY_PARAMS_2 = "Missing BID parameter, or too many parameters entered!";
	public static final String REMOVING_SERVICE_LISTENER = "Removing Service Listener ...";
	/**
	 * Three slots spread over lines joined by carriage-return plus line-feed: {0} is the job name,
	 * {1} the job, and {2} follows on its own indented line. With name "sync", job "J1" and detail
	 * "boom", it prints a header line, "NAME: sync ", "JOB: J1 " and " boom". The trailing spaces
	 * before each break are part of the text.
	 */
	public static final String EXEPTION_EXECUTING_JOB = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0} \r\nJOB: {1} \r\n {2}";
	public static final String RETRIEVE_START_LEVEL_FW = "Retrieves start level of the framework.";
	/**
	 * One of several upper-case labels (INSTALLED, RESOLVED, STARTING, STOPPING, STOPPED,
	 * UNINSTALLED, MODIFIED, REGISTERED and others) with no slot and no padding. Each is printed
	 * as a single word wherever a state or event name is shown.
	 */
	public static final String UPDATED = "UPDATED";
	public static final String EXPIRATION_TIME = "Expiration Time";
	public static final String SET_OUTPUT_RESETERR = "Resets the System.err output to the old output. -stderr is ignored when this is set.";
	public static final String PRINT_MANIFEST_HEADERS = "Prints the manifest headers.";
	public static final String RESTART_BUNDLE_SPECIFIED_ID = "Restarts the bundle(s) with the specified ID(s).";
	public static final String IMPORTED_PACKAGES = "Imported Packages";
	public static final String HOST_BUNDLES = "Host Bundles";
	public static final String DEBUG_PACKAGES = "Debug for Packages.";
	public static final String DEBUG_COMMS_MODULE = "Debug for Comms Module.";
	public static final String RESOLVE_SPECIFIED_BUNDLE = "Resolves the specified bundle(s).";
	/**
	 * Two slots in order bundle, then level. Bundle 12 at level 3 reads "Start Level of bundle 12
	 * is 3". BUNDLE_START_LEVEL_SET uses the same order, so callers can pass the same arguments to
	 * both.
	 */
	public static final String BUNDLE_START_LEVEL = "Start Level of bundle {0} is {1}";
	public static final String SERVICE_EVENT_OCCURED = "Service Event has occurred.";
	public static final String HOLD_FW_INFO_COMMANDS = "Holds the Framework information commands";
	/**
	 * Slot {0} is the queued item and {1} the queue size after queuing. BUNDLE_QUEUE follows the
	 * same two-slot order for a per-bundle queue.
	 */
	public static final String QUEUE="To threadpool queue: {0}, queue size: {1}";
	/**
	 * MAX_PRIORITY, NORMAL_PRIORITY and MIN_PRIORITY are plain labels. By the java.lang.Thread
	 * constants, the values they caption are 10, 5 and 1.
	 */
	public static final String MAX_PRIORITY = "Maximum Priority";
	public static final String PRODUCT_VERSION = "Product Version";
	public static final String OS_VERSION = "OS Version";
	public static final String KEEP_BUNDLE_DATA_FILES = "Keeps the data files of the bundles.";
	public static final String SERVER_JVM_CLASSPATH = "Prints the server's JVM classpath";
	public static final String CHANGE_START_LEVEL_FW_SPECIFIED_LEVEL = "Changes start level of the framework to the specified level.";
	public static final String HOLD_BASE_FW_ADMINISTRATION_COMMANDS = "Holds the base Framework administration commands";
	public static final String PRINT_DESCRIPTION_MESSAGE = "Prints the description messages.";
	public static final String NO_BUNDLE_URL_INSTALLING = "Missing URL parameter for bundle install!";
	public static final String NEW_JOB = "new Job !!!";
	public static final String CHANGE_ALL_DEBUG_STATES = "Changes all debug states.";
	/**
	 * Ends with a colon followed by two spaces, so whatever is appended stands two columns away
	 * from the colon.
	 */
	public static final String EVENT_TYPE = "Event Type:  ";
	/**
	 * The space before the colon is part of the text. Passing "-x" gives "Illegal argument passed
	 * : -x".
	 */
	public static final String ILLEGAL_ARGUMENT_PASSED = "Illegal argument passed : {0}";
	public static final String BACKUP_GROUP_HELP = "Holds the commands for dealing with backup admin";
	public static final String INSTALLED = "INSTALLED";
	/**
	 * Single slot for a numeric priority. A value of 5 reads "Priority 5".
	 */
	public static final String PRIORITY = "Priority {0}";
	/**
	 * Ends with a space and has no slot, so the group name is joined on after it.
	 * NO_COMMANDS_SUPPORTED_BY_GROUP_NAME instead takes the name through {0}, so the two need
	 * different calling code.
	 */
	public static final String NO_COMMAND_DESCRIPTIONS_FOR_GROUP_NAME = "There are no command descriptions for the group with name ";
	public static final String INVALID_COMMAND = "Invalid command specified.";
	public static final String PACKAGES_INFO ="Packages Information:";
	public static final String INFO = "INFO";
	public static final String TYPE_SYSTEM_HELP = "Type <help system> if you want to see the system commands help.";
	/**
	 * The slot holds the bundle location that failed to install. The surrounding text supplies
	 * "Framework exception:" and the closing "bundle!".
	 */
	public static final String FWEXCEPTION_CANNOT_INSTALL_BUNDLE = "Framework exception: Cannot install {0} bundle!";
	/**
	 * Slot {0} is the installed location and {1} the new bundle ID. "file.jar" and 17 give
	 * "file.jar was installed. Bundle ID is 17".
	 */
	public static final String BUNDLE_INSTALLED = "{0} was installed. Bundle ID is {1}";
	public static final String BENCH_PROCESSED = "Processed benchmark collectors: {0}";
	public static final String CHANGE_FW_LISTENER_STATE = "Changes the framework listener state.";
	public static final String JAR_NAME = "Jar Name";
	public static final String DEBUG_FW_PLUGGABLE_ON = "Debug for Framework Pluggable is on.";
	public static final String STOPPING = "STOPPING";
	public static final String CHANGE_START_LEVEL_SPECIFIED_BUNDLE_SPECIFIED_LEVEL = "Changes start level of the specified bundle to the specified level.";
	public static final String DISPLAY_AVAILABLE_BUNDLE_INFO = "Displays all available bundle info.";
	public static final String FW_CONSOLE = "Framework Console";
	public static final String ATTRIBUTE = "Attribute";
	public static final String CHANGE_BUNDLE_LISTENER_STATE = "Changes the bundle listener state.";
	public static final String PRINT_SERVICE_REGISTRATION_PROPERTIES = "Prints the service registration properties.";
	public static final String PACKAGE_ADMIN_NOT_AVAILABLE = "Package Admin Service is not available!";
	public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_ID = "Prints the resources for the specified bundles' IDs";	
	/**
	 * The carriage-return and line-feed sit before the slot, so the notified object or error text
	 * in {0} starts on a new line under the "[Timer]" tag.
	 */
	public static final String ERROR_NOTIFYING = "[Timer] - Error while notifying:\r\n{0}";
	public static final String SORT_BY_LOCATION = "Use the bundle location when displaying it.";
	public static final String READ_EXECUTE_SCRIPTS = "Reads and executes scripts.";
	public static final String CLEAR_STORAGE_GARBAGE = "Clears storage garbage.";
	/**
	 * Points the user to "help ?", the same "?" suffix that
	 * GROUP_CMD_PRINT_HELP_MESSAGE_SPECIFIED_COMMAND documents for single commands.
	 */
	public static final String PRINT_HELP_MESSAGE = "Prints the help message for the current command group or the help message of the optional parameter group name. Type help ? for more details.";
	public static final String PRINT_HELP_MESSAGE_CURRENT_GROUP = "Prints the help message for the current group.";
	public static final String LAST_RESTORE_STATUS = "Gets the last restore operation status from backup admin";
	public static final String REQUIRED_BUNDLES = "Required Bundles";
	public static final String BUNDLES = "Bundles:";
	public static final String NO_SYSTEM_PROPERTY_MATCH_SPECIFIED_FILTER = "There are no system properties which match the specified filter.";
	public static final String DEBUG_SECURITY_INTERMEDIATE = "Debug for Security(Intermediate).";
	public static final String START_BUNDLES_AFTER_INSTALLATION = "Install all the bundles first and then starts them all (batch start).";
	public static final String PRINT_ALL_COMMANDS_CURRENT_GROUP = "Prints all commands in the current group.";
	public static final String UNREGISTERED = "UNREGISTERING";
	public static final String PRINT_JVM_SYSTEM_PROPERTIES = "Prints JVM system properties";
	/**
	 * Lists every selector kind the matching code is described as accepting: ID, ID range, LDAP
	 * filter, location, service ID or pattern. A new selector kind would have to be added to this
	 * literal as well.
	 */
	public static final String NO_BUNDLE_PATTERN = "No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!";
	public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_ID = "Displays available info for the bundle(s) with the specified ID(s).";
	public static final String STATE = "State";
	public static final String START_TRANSACTION = "Starts a transaction";
	public static final String ACIVATION_POLICY = "activation policy";
	public static final String LIST_BUNDLE_IDS_TO_RESOLVE_URL = "Resolves any bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	/**
	 * Has a space before the colon and an exclamation mark after the slot. "abc" gives "Incorrect
	 * parameter value : abc!".
	 */
	public static final String INCORRECT_PARAMETER_VALUE = "Incorrect parameter value : {0}!";
	public static final String ENABLE_DISABLE_OPERATIONS_SYSTEM_BUNDLES = "Enables or disables operations on system bundles";
	public static final String BENCH_PSEARCH_DECR = "This filter will search the measurements text for the given search substring";
	public static final String SHOW_REMNANTS_MEMORY_SPACE_INFO = "Shows info for the Remnants memory space";
	public static final String PRINT_SERVICE_WITH_SPECIFIED_ID = "Prints the service with the specified id.";
	public static final String COMMAND_NOT_SUPPORTED = "Command not supported.";
	public static final String NORMAL_PRIORITY = "Normal Priority";
	public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_URL = "Refreshes packages of bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location. ";
	/**
	 * Two leading spaces indent the line relative to unindented output printed before it.
	 */
	public static final String UNSUPPORTED_COMMAND_FORMAT = "  Unsupported commands format!";
	public static final String EXIT_JVM_PROCESS = "Exits the JVM process.";
	/**
	 * The command syntax is padded with spaces so the description starts in the same column as in
	 * GROUP_CMD_PRINT_HELP_MESSAGE_SPECIFIED_COMMAND and GROUP_ENTER_SPECIFIED_GROUP. Changing the
	 * syntax part means re-padding to keep the three lines aligned.
	 */
	public static final String GROUP_CMD_EXECUTE_COMMAND_BACKGROUND_MODE = "[group.]cmd [params]&      Executes the command in background mode.";
	public static final String OPERATION_COMPLETE = "The operation is complete.";
	public static final String SPECIFIED_GROUP_COULD_NOT_BE_FOUND = "The specified group could not be found: {0}";
	public static final String BUNDLE_UPDATE = "Bundle {0} updated.";
	public static final String LIST_MEMORY_SEGMENTS_BUNDLE_MEMORYSPACE = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";
	public static final String PRINT_MANIFEST_BUNDLE_ID = "Prints the manifest of the given bundles' ID(s).";
	public static final String LIST_ALL_PROPERTIES_ENDING_SPECIFIED_NAME = "Lists all properties which end with the specified NAME.";
	public static final String DISABLE_BUNDLE_RESOLVING = "Disable bundles' resolving.";
	public static final String PRINT_INFO_SPECIFIED_LOCATION = "Prints the information in the specified location.";
	public static final String UNRECOGNIZED_OPTION = "Unrecognized option : ";
	public static final String LOAD_PROPERTIES_SPECIFIED_FILE = "Loads properties from the specified file.";
	public static final String DISABLE_OPERATIONS = "Disables the operations on system bundles";
	public static final String DEBUG_START_LEVEL_SERVICE = "Debug for Start Level Service.";
	public static final String FAKE_SERVICE_OBJECT = "Fake service object";
	public static final String SET_OUTPUT_ERROR_STREAM_SUCCESS = "Error stream changed successfully.";
	public static final String PACKAGE_NAME = "Package Name";
	public static final String SPECIFY_NAMESPACE =  "Specifies capability namespace.";
	public static final String PRINT_INFO_CURRENT_TRANSACTION = "Prints information about the current transaction";
	public static final String FW_SECURITY_STATE = "Framework Security State";
	public static final String DRIVER_HANDLER_EXISTS = "A handler with same topic and filter already exists!";
	public static final String USED_MEMORY = "Used memory is: {0}";
	/**
	 * NO_FACTORY holds identical text. Either constant prints the same line, but they change
	 * independently.
	 */
	public static final String SERVICE_FACTORY_OFF = "ServiceFactory is currently off!";
	public static final String NO_COMMANDS_SUPPORTED_BY_GROUP_NAME = "There are no commands supported by the group with name {0} ";
	/**
	 * The backslash-escaped quotes put literal double quotes around help group_name in the printed
	 * text. The double angle brackets are plain characters.
	 */
	public static final String LAZY_DESCR = "<<Use \"help group_name\" to get real help message.>>";
	/**
	 * A fixed column header whose spacing sets where the bundle ID, benchmark name and enabled
	 * columns begin. Rows printed under it must use matching widths to stay aligned.
	 */
	public static final String BENCH_HEAD_LIST = "Bundle ID  Benchmark Name                          Enabled Bundle";
	public static final String LIST_REGISTERED_SERVICES = "Lists all registered services.";
	/**
	 * Four leading spaces indent it under a bundle line, and the trailing space separates it from
	 * the requiring bundle that is appended.
	 */
	public static final String REQUIRED_BY = "    Required By: ";
	public static final String DEBUG_FW = "Debug for Framework.";
	public static final String ADDING_BUNDLE_LISTENER = "Adding Bundle Listener ...";
	public static final String PRINT_RESOURCES_SPECIFIED_BUNDLE_URL = "Prints the resources for the specified bundles' URLs";
	public static final String PROVIDES_BASIC_COMMAND_TRANSACTIONS = "Provides basic commands for dealing with transactions";
	/**
	 * Has no slot. EX_IDLE_THREAD_1 is the form that carries the thread in {0} and the use count
	 * in {1}, for example "Idle Thread T3 used 8 times".
	 */
	public static final String EX_IDLE_THREAD = "[ThreadPool Manager] - Idle Thread";
	public static final String INCORRECT_OPTION = "Incorrect option {0}!";
	public static final String SPECIFY_SERVICE_NAME = "You must specify a service name";
	public static final String ERSOURCE_MANAGEMENT_DISABLED = "Resource management is disabled.";
	public static final String LAST_BACKUP_STATUS = "Gets the last backup operation status from backup admin";
	public static final String SERVICE_ID = "Service with ID ";
	public static final String UPTIME_FW = "Prints framework start time and up time";
	public static final String MANIFEST_HEADERS_BUNDLE_LOCATION = "Manifest headers for bundle with location {0}:";
	public static final String REAL_SERVICE_OBJECT_BRACKETS = "[Real Service Object]";
	public static final String NO_SUCH_COMMAND = "No such command: {0}!";
	public static final String ID = "ID ";
	/**
	 * Slot {0} is the item and {1} the bundle queue size, the same order as QUEUE.
	 */
	public static final String BUNDLE_QUEUE = "In Bundle Queue: {0}, bundle queue size: {1}";
	public static final String BUNDLE_SYMBOLIC_NAME = "The symbolic name of the bundle";
	public static final String USED_SERVICES = "Used Services";
	public static final String LANGUAGE = "Language";
	public static final String DEBUG_RESOURCE_MANAGER = "Debug for Resource Manager.";
	public static final String ERROR_WAITING = "Error while waiting!";
	public static final String LIST_INSTALLED_BUNDLES = "Lists all installed bundles.";
	/**
	 * Slot {0} is the pattern the user typed and {1} how many bundles it matched. "demo" matching
	 * 3 bundles gives "-l option cannot be used on more than one bundle but the pattern demo
	 * matches 3 bundles".
	 */
	public static final String UPDATE_INVALID_LOPTION = "-l option cannot be used on more than one bundle but the pattern {0} matches {1} bundles";
	public static final String ALIASES_LIST_EMPTY = "Aliases List is empty.";	
	public static final String SET_CURRENT_OUTPUT_SYSTEM_OUT_SYSTEM_ERR = "System.out and System.err are redirected to current console.";
	public static final String PRINT_FW_SYSTEM_PROPERTIES = "Prints framework system properties";
	/**
	 * Slot {0} is the alias and {1} the command it stands for. "ll" and "bundles -l" read "Setting
	 * alias: ll = bundles -l". ALIAS prints the same pair without "Setting".
	 */
	public static final String SETTING_ALIAS = "Setting alias: {0} = {1}";
	/**
	 * Slot {0} is the bundle and {1} the thread count. Bundle 9 with 4 threads reads "ThreadPool
	 * Factory for bundle 9 will work with 4 threads".
	 */
	public static final String TPFACTORY_BUNDLE_WORK_WITH_THREADS = "ThreadPool Factory for bundle {0} will work with {1} threads";
	public static final String DEBUG_BACKUP_ADMIN = "Debug for Backup Admin.";
	public static final String PRINT_CURRENT_STATE_SYSTEM_MODE = "Prints the current state of the system mode";
	public static final String TIMERS_DUMP = "Prints the registered TimerListeners.";	
	/**
	 * The leading spaces indent the expected input format under a preceding line.
	 * FORMAT_THREAD_GROUP_NAME gives the single-value form without indent.
	 */
	public static final String THREAD_NAME_PRIORITY = "           <thread name>, <priority>";
	/**
	 * Two lines split by a bare line-feed, with no carriage return. The labels are padded so both
	 * colons fall after 15 characters, the length of "Bundle Location". Slot {0} is the location
	 * and {1} the ID, which reverses the order callers use in BUNDLE_INSTALLED.
	 */
	public static final String BUNDLE_INFO = "Bundle Location: {0}\nBundle ID      : {1}";
	public static final String UNINSTALL_BUNDLE_SPECIFIED_URL = "Uninstalls the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String MORE_PARAMETERS_REQUIRED_DETAILS = "Parameter -d implies other parameters as well! Please use them together with it.";
	public static final String EXIT = "Exit.";
	public static final String PRINT_CHANGE_UPDATE_UNINSTALLED_MODE = "Prints the update/uninstall mode or changes it to a specified value.";
	public static final String GROUP_CMD_PRINT_HELP_MESSAGE_SPECIFIED_COMMAND = "[group.]cmd ?              Prints help message of the specified command.";
	public static final String DEBUG_FW_ACCESS_SERVICE = "Debug for Framework Access Service.";
	/**
	 * Starts a new line indented by five spaces and ends with a comma and space, so another entry
	 * can follow on the same list. REQUIRING_BUNDLE_OTHER is identical except for that trailing
	 * separator.
	 */
	public static final String REQUIRING_BUNDLE_FIRST = "\n     Bundle {0} {1}, ";
	/**
	 * The single quotes around -k are literal characters in the printed text.
	 */
	public static final String KEEP_OPTION_MUST_BE_FOLLOWED_BUNDLE_ID_LOCATION = "The keep option '-k' must be followed by bundle ID or location";
	public static final String BENCH_CRESET_DESCR = "Resets collected benchmarks and measurement for all bundles or only for the selected one(s)";
	public static final String UNSUPPORTED_OPTION_B = "Unsupported option: -b!";
	/**
	 * The slot receives the mode value being set. SYSTEM_BUNDLE_OPERATIONS_MODE reports the
	 * current mode with the same slot.
	 */
	public static final String SYSTEM_BUNDLES_OPERATIONS_MODE_SET = "System bundles operations mode is set to {0}.";
	public static final String LIST_CHANGE_SYSTEM_PROPERTIES = "Lists all system properties, or manages them according to the given arguments.";
	public static final String BUNDLE_SYMBOLIC = "Bundle Symbolic Name";
	public static final String NOT_RETURNED = "not returned!";
	public static final String INSTALLED_PACKAGES_INFO = "Prints info about the installed packages";
	public static final String BENCH_HEAD_MEASURE = "Module                        Time Stamp          Message";
	public static final String BENCH_CMEASURE_DESCR = "List all measurements collected by the selected bundle. Filter by module or text search";
	public static final String JVM_VERSION = "JVM Version";
	public static final String START_STOP_MEMORY_INFO_THREAD = "Stops the memory info thread, or starts it, with a given interval.";
	public static final String REQUIRED_BUNDLES_SPECIFIED_INTERVAL = "Checks all bundles within the specified interval.";
	public static final String REGISTERED_SERVICES = "Registered Services";
	public static final String START_TIME_NOT_AVAILABLE = "Framework start time is not available!";
	public static final String DEBUG_EVENTS = "Debug for Events.";
	public static final String STARTING = "STARTING";
	public static final String REMOVING_ALIAS = "Removing alias {0}.";
	public static final String INCORRECT_BUNDLE_ID = "Incorrect bundle id - {0}!";
	public static final String SERVICE_NOT_REGISTERED = "Service {0} not registered";
	public static final String MEMORY_THREAD_ALREADY_STOPPED = "Memory thread has already been stopped.";
	public static final String AUTOSTART_SETTING = "Autostart setting";
	public static final String BUNDLE_EVENT_OCCURED = "Bundle Event has occurred.";
	public static final String FW_START_LEVEL = "Start level of framework is {0}";
	public static final String LIST_SERVICES_BUNDLES_URL = "Lists the services provided by bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String NONE_2 = "  none";
	public static final String RESTART_BUNDLE_SPECIFIED_INTERVAL = "Restarts all bundles within the specified interval.";
	public static final String PROPERTY_NAME_REMOVED = "The property with name {0} was removed.";
	public static final String ALIAS = "Alias: {0} = {1}";
	public static final String BUILD = "Build";
	/**
	 * The flags listed are OR-ed into one int. Using both gives 0x1 | 0x40000000 = 0x40000001,
	 * which is 1073741825 in decimal.
	 */
	public static final String STOP_BUNDLES_SPECIFIED_INT_MASK = "Stops the bundle(s) with the specified int mask as specified in Bundle.stop(int options). Possible mask flag values are STOP_TRANSIENT=0x1, IGNORE_STATE=0x40000000 .";
	public static final String SET_VALUE_SPECIFIED_PROPERTY = "Sets the value to the specified property.";
	/**
	 * Starts with a space so it can be appended directly after a bundle name. FRAGMENT, ATTACHED
	 * and NOT_ATTACHED have no leading space, so callers must add one themselves.
	 */
	public static final String EXTENSION = " [extension]";
	public static final String LIST_ALL_PROPERTIES_STARTING_SPECIFIED_NAME = "Lists all properties which start with the specified NAME.";
	public static final String DEBUG_BOOT = "Debug for Boot.";
	public static final String SET_OUTPUT_STDOUT = "Set the System.out output to a given file. Caches the old output.";
	public static final String SET_OUTPUT_OUTPUT_STREAM_SUCCESS = "Output stream changed successfully.";
	public static final String VALUE = "Value";
	public static final String NOT_SUPPORTED_UPDATE_UNINSTALL_MODE = "Update/uninstall mode {0} not supported!";
	public static final String BUNDLE_START_LEVEL_SET = "Start Level of bundle {0} was set to {1}";
	public static final String CHANGE_SERVICE_LISTENER_STATE = "Changes the service listener state.";
	public static final String ERROR_COMMIT_TRANSACTION = "Error committing transaction:";
	public static final String NO_DEBUG = "No debug.";
	public static final String JVM_VENDOR_URL = "JVM Vendor URL";
	public static final String SERVICE_PROPERTY = "Service Property";
	public static final String ADDING_SERVICE_LISTENER = "Adding Service Listener ...";
	public static final String INCORRECT_PARAMETERS_COUNT = "Incorrect parameters count!";
	public static final String REG_TIMERS = "Registered TimerListeners:";
	/**
	 * No space between the two slots around the colon. Bundle 5 with reason "denied" gives
	 * "Operation failed for bundle 5:denied", so any spacing must come from the {1} text.
	 */
	public static final String BFAIL = "Operation failed for bundle {0}:{1}";
	/**
	 * Slot {0} is the shrink target and {1} the expected thread count afterwards. 2 and 6 read
	 * "Shrinking to 2. After this, there should be 6 threads in the pool."
	 */
	public static final String SHRINKING_THREADS = "Shrinking to {0}. After this, there should be {1} threads in the pool.";
	public static final String SERVICE_ALREADY_SPECIFIED = "Service already specified!";
	public static final String HOST_BUNDLE_2 = "Host bundle: ";
	public static final String NO_FACTORY = "ServiceFactory is currently off!";
	public static final String PARAMETERS = "Parameters     ";
	public static final String SET_CMD_ALIAS_SPECIFIED_NAME = "Sets the command as alias with the specified name.";
	/**
	 * Leading space, so it is appended after a label. NONE_2 uses two leading spaces and NONE
	 * none, so the three cannot be swapped without changing alignment.
	 */
	public static final String NONE_BUNDLE_NOT_RESOLVED = " none (or bundle is not resolved)";
	public static final String REAL_SERVICE_OBJECT = "Real service object";
	public static final String REFRESH_PACKAGES_SPECIFIED_BUNDLE_ID = "Refreshes packages of the bundle(s) with the specified ID(s).";
	public static final String BUNDLE_STARTED = "Bundle with ID {0} was started.";
	public static final String DEBUG_SECURITY_SIMPLE = "Debug for Security(Simple).";
	public static final String PROPERTY_NOT_FOUND = "The property {0} could not be found!";
	public static final String RESOLVED = "RESOLVED";
	public static final String RUNTIME_THREADS_INFO = "Runtime Threads Info";
	public static final String ADD_REMOVE_SERVICE_BUNDLE_LISTENER = "Adds/removes all service/bundle/framework listeners, unless it is specified which one to change.";
	public static final String FW_EVENT_OCCURED = "Framework Event has occurred.";
	public static final String INSTALL_BUNDLE = "Installs bundles.";
	public static final String BUNDLE_START_LEVEL_SHORT = "Bundle Start Level";
	/**
	 * Begins with a space and has no slot, so it is appended right after a bundle name or ID.
	 * NO_SPECIFIC_REQUIREMENTS has the same shape.
	 */
	public static final String NO_RESOURCE_ALLOCATIONS = " has no resource allocations.";
	public static final String COULD_NOT_EXECUTE_SCRIPT = "Could not execute the script.";
	public static final String FORCE_BACKUP = "Calls backup admin to force a backup on specified bundles(s)";
	public static final String UNINSTALL_BUNDLES = "Uninstalls all the bundles matching the given ID, pattern or range.";
	public static final String PRINT_INFO_SYSTEM_RESOURCES = "Prints info about system resources";
	public static final String UNSUPPORTED_COMMAND = "Unsupported command.";
	public static final String NO = "No";
	public static final String SYSTEM_BUNDLE_OPERATIONS_MODE = "System bundles operations mode is {0}.";
	public static final String PROVIDED_SERVICES = "Provided Services";
	public static final String PROPERTY_NAME_NOT_SPECIFIED = "The property name is not specified!";
	public static final String ENABLED_RESOLVE = "Enabled bundle resolution for bundle: {0} .";
	/**
	 * Padded with trailing spaces to 15 characters, the same width as ACTIVE_LAZY ("ACTIVE
	 * [lazy]"). State cells therefore line up whichever of the two is printed.
	 */
	public static final String ACTIVE = "ACTIVE         ";
	public static final String BUNDLE_DESCRIPTION = "Bundle Description";
	public static final String OS_PROCESSOR = "OS Processor";
	public static final String FRAGMENT_EXTENSION = "Fragment/Extension";
	public static final String PRINT_INFO_SPECIFIED_PACKAGE = "Prints info for the specified packages.";
	public static final String UPDATE_BUNDLE = "Updates bundles.";
	public static final String LIST_SERVICES_BUNDLES_ID = "Lists the services by bundles' IDs.";
	public static final String INITIAL_BUNDLE_START_LEVEL = "Initial bundle start level is {0}";
	public static final String DEBUG_CONNECTOR_SERVICE = "Debug for Connector Service.";
	public static final String DEBUG_RESTART_MANAGER = "Debug for Restart Manager.";
	public static final String JVM_VENDOR = "JVM Vendor";
	public static final String PRINT_SERVICES_WITH_SPECIFIED_CLASS_NAME = "Prints the services with specified class name.";
	public static final String MISSING_JOB_NAME = "the job or the name parameter is/are null";
	public static final String STARTED = "STARTED";
	public static final String UPDATE_BUNDLE_SPECIFIED_URL = "Updates the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String FW_SPECIFICATION_VERSION = "Framework Specification Version";
	public static final String ATTACHED_FRAGMENTS = "Attached Fragments";
	public static final String UNSUPPORTED_PARAM = "Unsupported parameter: {0}.";
	public static final String INFO_BUNDLE_ID = "Information for bundle with ID {0}";
	/**
	 * The carriage-return and line-feed put the active task count from {0} on its own line below
	 * the warning.
	 */
	public static final String FAIL_CREATE_THREAD = "Unable to create more threads!\r\nActive Thread Pool tasks: {0}";
	public static final String UPDATE_BUNDLES_SPECIFIED_INTERVAL = "Updates all bundles within the specified interval.";
	public static final String JVM_CLASS_PATH = "JVM's classpath :";
	public static final String FILE_COULD_NOT_BE_FOUND = "File {0} could not be found!";
	public static final String OTHER_SERVICE_PROPERTIES = "Other Service Properties:";
	public static final String DISABLED_RESOLVE = "Disabled bundle resolution for bundle: {0} .";
	public static final String START_BUNDLE = "Starts bundles.";
	public static final String LOCATION_SCRIPT_EXECUTION = "The location of the script for execution.";
	public static final String NO_REGISTERED_SERVICE = "There is no registered service with ID {0}";
	public static final String MANIFEST_INFO_BUNDLE_ID = "Manifest information for bundle with ID {0}";
	/**
	 * "Command" is padded to 15 characters before "Alias", the same column width used by
	 * COMMAND_DESCRIPTION, PARAMETERS and COMMAND_PARAMETERS_DESCRIPTION.
	 */
	public static final String COMMAND_ALIAS = "Command        Alias";
	public static final String PRINT_SERVICES_USED_SPECIFIED_BUNDLE = "Prints the services used by the specified bundle.";
	public static final String NOT_ALLOW_BUNDLE_RESOLVING = "Do not allow resolving of any bundle(s) matching the given filter. It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String SET_SYSTEM_PROPERTY = "Setting system property {0} with value {1}.";
	/**
	 * Two leading spaces, then ID in {0} and name in parentheses from {1}. 3 and "demo" give "
	 * Bundle #3 (demo)".
	 */
	public static final String BUNDLE = "  Bundle #{0} ({1})";
	public static final String INCORRECT_PARAMETER_FORMAT = "Incorrect parameters format";
	public static final String JVM_SYSTEM_PROPERTIES = "JVM System Properties:";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String TIMER_CHECK_SHRINKING = "Timer to check shrinking.";
	public static final String USING_BUNDLES_IDS = "Using bundles IDs";
	public static final String PACKAGES_INFO_NOT_AVAILABLE = "Packages information not available!";
	public static final String CANNOT_CREATE_FILE_OUTPUT_STREAM = "Cannot create file output stream.";
	public static final String FW_SYSTEM_PROPERTIES = "Framework System Properties:";
	public static final String DISPLAY_INFO_BUNDLES_SPECIFIED_INTERVAL = "Displays available info for all bundles within the specified interval.";
	public static final String OS_NAME = "OS Name";
	public static final String BUNDLE_SIGNERS = "Bundle Signers";
	public static final String MEMORY_INFO_THREAD = "Memory Info Thread";
	public static final String DELETE_SPECIFIED_ALIAS = "Deletes the specified alias.";
	public static final String ALIAS_COMMAND = "      Alias            Command";
	/**
	 * Ends with a colon and no slot for the reason, so the failure detail is printed after it.
	 * BUNDLE_OP_FAILED is the full-stop form without detail.
	 */
	public static final String BUNDLE_OP_FAILED_EXC = "Error! Operation on bundle {0} failed:";
	public static final String JVM_CLASSPATH = "JVM's classpath :";
	public static final String FRAGMENT = "[fragment]";
	public static final String COULD_NOT_GET_JVM_CLASS_PATH = "Could not get the JVM's classpath!";
	public static final String USED_BY = "Used by:";
	public static final String ERROR = "ERROR";
	public static final String UNRESOLVED = "UNRESOLVED";
	public static final String FILE_MUST_BE_SPECIFIED = "File must be specified!";
	public static final String FILE_EMPTY = "File is empty.";
	public static final String BUNDLE_STOPPED = "Bundle with ID {0} was stopped.";
	public static final String INITIAL_BUNDLE_START_LEVEL_SET = "Initial bundle start level was set to {0}";
	public static final String IGNORE_CASE_SORTING_PARAMS = "Case-insensitive sorting.";
	public static final String LIST_BACKUP = "Lists all registered backup services";
	public static final String NO_BACKGROUND_COMMANDS = "There are no background commands.";
	public static final String SHOW_PROPERTY_VALUE = "Shows the property value.";
	public static final String EX_END_RUNNING = "[Threadpool] END Running: {0}";
	public static final String PRINT_ALL_PLATFORM_INFO = "Prints all information for the platform.";
	public static final String LAZY_MANAGER_FILTER = "Lazy Manifest Filter";
	/**
	 * The label is padded so its colon sits after 15 characters, the same as the labels in
	 * BUNDLE_INFO, letting the three lines be printed as one aligned block.
	 */
	public static final String SOURCE = "Source         : {0}";
	public static final String NO_REGISTERED_SERVICES_BUNDLE_ID = "There are no registered services by bundle with ID {0}";
	public static final String STOP_BUNDLES_IGNORE_STATE = "Stops the bundle(s) ignoring STARTING/STOPPING state.";
	public static final String NO_ID_LOCATION_BUNDLE_UNINSTALL = "Missing BID or location parameter for bundle uninstall!";
	/**
	 * The first column, "Module", has the same width as in BENCH_HEAD_MEASURE. Rows printed under
	 * either header have to pad the module name to that width.
	 */
	public static final String BENCH_HEAD_BENCH = "Module                        Count     Total_Time       Average_Duration Minimum_Duration Maximum_Duration";
	public static final String KEY = "Key";
	public static final String MANAGE_PARSER_SERVICE_ALIASES = "Lists the aliases, or manages them, according to the arguments.";
	public static final String SHOW_BASE_FW_MEMORY_SPACE_INFO = "Shows info for the Base framework's memory space";
	public static final String SHOW_CMD_SPECIFIED_ALIAS_NAME = "Shows the command with the specified alias name (if it exists).";
	public static final String STOP_BUNDLES_TRANSIENTLY = "Stops the bundle(s) transiently.";
	public static final String CHARACTERISTIC = "Characteristic";
	public static final String ALIASES_LIST_DELETED = "The aliases list is deleted.";
	public static final String PACKAGES_REFRESHED = "PACKAGES_REFRESHED";
	public static final String SHOW_BUNDLE_RESOURCE_REQUIREMENTS = "Shows bundle's resource requirements";
	/**
	 * The slot holds the exception text. The space before the colon and the final full stop are
	 * literal, so "IO" gives "Exception : IO.".
	 */
	public static final String EXCEPTION = "Exception : {0}.";
	public static final String CANNOT_SAVE_ALIASES = "[Aliases Manager] Cannot save the aliases.";
	public static final String LAZY_FILTER = "Lazy Filter";
	public static final String FREE = "Free";
	public static final String BUNDLE_UNINSTALLED = "Bundle with ID {0} was uninstalled.";
	public static final String START_BUNDLES_TRANSIENTLY_ACTIVATION_POLICY = "Starts the bundle(s) both transiently and with activation policy.";
	public static final String DESCRIPTION = "Description";
	/**
	 * Ends with carriage-return plus line-feed and has only two slots. Unlike
	 * EXEPTION_EXECUTING_JOB, the detail is printed separately after the header rather than
	 * through a third slot.
	 */
	public static final String EX_JOB_ERROR = "[ThreadPool Manager]\r\nException while executing: \r\nNAME: {0}\r\nJOB: {1}\r\n";
	public static final String SET_OUTPUT_RESETOUT = "Resets the System.out output to the old output. -stdout is ignored when this is set.";
	public static final String COMMAND_NOT_APPLICABLE = "Command not applicable for the System Bundle.";
	public static final String NO_REQUIRED_BUNDLE_EXIST_FOR_SPECIFIED_SYMBOLIC_NAME = "No required bundles exist for the specified symbolic name.";
	public static final String REQUIRED_BUNDLES_2 = "Required bundles:";
	/**
	 * The trailing space after the full stop is outside the quotes and not part of the text.
	 */
	public static final String STOP_IGNORE_STATE_UNAVAILABLE = "Option -k will be ignored! The ResourceManager has to be enabled for this command to have effect."; 
	public static final String DISPLAY_INFO_BUNDLE_SPECIFIED_URL = "Displays available info for bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String ACTIVE_LAZY = "ACTIVE   [lazy]";
	public static final String PRINT_INFO_SPECIFIED_CAPABILITY = "Prints info only for the specified capabilities.";
	public static final String PRINT_BUNDLES_USE_SERVICE = "Prints bundles which use the service.";
	public static final String FW_STORAGE_IMPL = "Framework Storage Implementation";
	public static final String SWITCH_DEBUG_OPTIONS = "Shows the current state of the debug mode, or switches on debug options for specified values.";
	public static final String FAIL_RELEASE_JOB = "Error in job release";
	public static final String THREADPOOL_RESET_SUCCESSFUL = "Threadpool reset successful.";
	public static final String FORCE_FW_PACKAGE_REFRESH = "Forces refreshing of packages of all, or specified, bundles in the framework.";
	public static final String BUNDLE_STATE = "Bundle State";
	public static final String BUNDLE_SYMBOLIC_NAME_VERSION = "Bundle Symbolic Name and Version";
	public static final String DEBUG_FW_PLUGGABLE_OFF = "Debug for Framework Pluggable is off.";
	public static final String UNSUPPORTED_PARAMETER = "Unsupported parameter : {0}!";
	public static final String LAZY_ACTIVATION = "LAZY ACTIVATION";
	public static final String DEBUG_CLASS_PROVIDER = "Debug for Class Provider.";
	public static final String EXPORTED_PACKAGES = "Exported Packages";
	public static final String CHANGE_RETRIEVE_START_LEVEL_BUNDLES = "Changes or retrieves start levels of bundles, specified by mandatory parameters, on the framework.";
	/**
	 * The escaped quotes print literal double quotes around refreshPackages.
	 */
	public static final String REFRESH_PACKAGES_COMMAND_SENT = "A \"refreshPackages\" command is sent to the Package Admin Service!";
	public static final String REQUESTED_EXTENSION_INFO_BUNDLE_ID = "The ID of the bundle, for which extension info is requested.";
	public static final String DEBUG_SERVICES = "Debug for Services.";
	public static final String NO_SCRIPT_LOCATIONS_SPECIFIED = "No script locations are specified!";
	public static final String FAKE_SERVICE_OBJECT_BRACKETS = "[Fake Service Object]";
	public static final String NOT_PROPER_BUNDLE_ID = "{0} is not a proper bundle id.";
	public static final String PARSER_SERVICE = "Parser Service: {0}";
	public static final String NO_SELECTED_GROUP = "There is no selected group!";
	public static final String ENABLE_BUNDLES_RESOLVING = "Enables bundles' resolving.";
	/**
	 * No space between {0} and {1}, so the text given as {1} must bring its own leading space, as
	 * COULD_NOT_BE_STARTED and COULD_NOT_BE_RESOLVED do. Bundle 7 with COULD_NOT_BE_RESOLVED reads
	 * "Bundle 7 could not be resolved."
	 */
	public static final String BUNDLE_NOT_STARTED_RESOLVED = "Bundle {0}{1}";
	public static final String DEBUG_HANDLERS = "Debug for Handlers.";
	public static final String RESOLVE_FAILED = "Some bundles could not be resolved!";
	public static final String GROUP_ENTER_SPECIFIED_GROUP = "[group]/                   Enters the specified group. If the name is missing enters the system group.";
	public static final String UPDATE_UNINSTALL_MODE_SET = "The update/uninstall mode is set to {0}.";
	public static final String PROBLEM_LOAD_PROEPRTIES_FILE = "Problem loading properties from file {0}!";
	public static final String DEBUG_FW_PLUGGABLE_SERVICE = "Debug for Framework Pluggable Service.";
	public static final String SPECIFY_BUNDLES_URLS = "The location(s) of the bundle(s). Such a location can be of the jar file, or a folder that has the same structure as a jar file. It can also be any supported by the JVM URL location.";
	public static final String ALIASES = "Aliases";
	public static final String PRINT_HELP_MESSAGE_SPECIFIED_GROUP = "Prints the help message for the specified group.";
	public static final String DRIVER_INFO = "Holds the commands for dealing with driver events";
	public static final String DEBUG_FAULT_MANAGER_SERVICE = "Debug for Fault Manager Service.";
	public static final String RUNNING = "[Threadpool] Going to run: {0}";
	public static final String SET_OUTPUT = "Sets the System.out and System.err output to a file (or resets it back to the old streams used).";
	public static final String COULD_NOT_TYPE_SCRIPT = "Could not type the script.";
	/**
	 * The + joined literals are folded into one compile-time constant. The pieces are joined with
	 * nothing in between, so any space between sentences must sit inside a literal.
	 */
	public static final String LIST_PARAM_PATTERN = "List only bundles, matching the specified patterns." + "An empty pattern would list all bundles. Otherwise "
			+ "the pattern will match against bundle ID, range, substring match against the bundle symbolic name or location "
			+ "or even an LDAP filter,that is used to match against bundle manifest headers.";
	/**
	 * The label is padded with spaces before the slot, which receives the directory path.
	 */
	public static final String DATA_ROOT_DIRECTORY = "Data Root Directory    {0}";
	public static final String WARNING = "WARNING";
	public static final String RESOLVE_FAILED_LIST = "Failed to resolve bundles {0}";
	public static final String MEMORY_TYPE_VALUE = "Memory Type  Value";
	public static final String PRINT_USED_MEMORY = "Prints the used memory";
	public static final String READ_TYPE_SCRIPTS = "Prints info about scripts.";
	public static final String NO_BUNDLES_USING_SERVICE = "No bundles are using this service";
	public static final String BUNDLE_NOT_HAVE_ANY_ATTACHED_FRAGMENT_BUNDLES = "  the bundle does not have any attached fragment bundles or the bundle is not resolved";
	public static final String LIST_RUNNING_TRANSACTIONS = "Lists all running transactions";
	public static final String SHOW_INFO_MEMORY_FOR_MEMORY_SPACES = "Shows information about the state of the memory for all memory spaces";
	public static final String IGNORE_CASE_FILTERING_PROPERTIES = "Ignores the case when filtering properties.";
	public static final String BUNDLE_NAME1 = "Bundle Name";
	public static final String CANNOT_START_TIMER_THREAD = "Can not start Timer thread!";
	public static final String UNINSTALLED = "UNINSTALLED";
	public static final String YES = "Yes ";
	public static final String NO_SERVICE_MATCH = "No matching services found. Cannot perform the requested operation!";
	/**
	 * "system" is padded to the same 20-character column used by "Group Name" in
	 * GROUP_NAME_DESCRIPTION, so this row sits under that header.
	 */
	public static final String SYSTEM_HOLD_SYSTEM_COMMANDS = "system              Holds the system commands";
	public static final String BUNDLE_3 = "Bundle {0}";
	public static final String CANNOT_CREATE_FILE_NAME = "Cannot create file with name {0} ";
	/**
	 * Ends with a comma and space so several bundles can be printed one after another. BUNDLE_3 is
	 * the same text without the separator, for the last item or a single bundle.
	 */
	public static final String BUNDLE_2 = "Bundle {0}, ";
	public static final String SET_ENCODING = "Sets the encoding to the given type. Usable only in combination with the other options. Throws exception if type doesn't exist.";
	public static final String SERIAL_NUMBER = "Serial Number";
	public static final String UPDATE_UNINSTALL_MODE = "The update/uninstall mode is {0}.";
	public static final String RESOURCE_ALLOCATIONS = "Resource Allocations of Bundle: ";
	public static final String FW_STORAGE_NATIVE_TYPE = "Framework Storage Native Type";
	public static final String FW_STORAGE_DIRECTORY_NAME = "Framework Storage Directory Name";
	public static final String FW_BUILD_VERSION = "Framework Build Version";
	public static final String COMMAND_DESCRIPTION = "Command        Description";
	public static final String CURRENT_BACKGROUND_COMMANDS = "Current background commands:";
	/**
	 * The slot takes the already-resolved bundles as one value, so the caller must turn the list
	 * into text before passing it.
	 */
	public static final String ALREADY_RESOLVED_LIST = "The following bundles are already resolved before calling resolveBundles(): {0}";
	public static final String PRINT_CAP_INFO = "Prints info about non-package capabilities in the framework."; 
	public static final String BSUCCESS = "Operation completed successfully for bundle {0}";
	public static final String SHOW_BUNDLE_RESOURCE_ALLOCATIONS = "Shows bundle's resource allocations";
	public static final String UNINSTALL_BUNDLES_SPECIFIED_INTERVAL = "Uninstalls all bundles within the specified interval.";
	public static final String OS_SYSTEM_PROPERTIES = "OS System Properties:";
	public static final String PRINT_OS_SYSTEM_PROPERTIES = "Prints OS system properties";
	public static final String NO_BUNDLES_CURRENTLY_USING_SERVICE = "No bundles are currently using that service";
	public static final String SORT_BUNDLES = "Sorts the bundles by the display name, instead of by bundle ID.";
	public static final String PRINT_PACKAGES_INFO = "Prints info for all (or for the specified) packages in the framework."; 
	/**
	 * Three literals joined at compile time. The second and third start with a space, so the
	 * sentences stay separated. The single quotes are printed as is.
	 */
	public static final String SAVE_STORAGE_DATA_NEW_FOLDER = "Creates a separate data folder for the bundle(s) outside the default storage area." +
			" If the name of the bundle is <path/to>/bundle.jar, it's data folder will become 'path/to/data'." +
			" Please note, that this option implies -f.";
	public static final String USAGE_CD_GROUPNAME = "Usage: cd <group name>.";
	public static final String COULD_NOT_BE_STARTED = " could not be started. Its start level may be higher than the one of the framework!";
	public static final String DEBUG_TRANSACTION_MANAGER = "Debug for Transaction Manager.";
	public static final String UNSUPPORTED_OPTION = "Unsupported option: {0} ";
	public static final String RESTART_BUNDLE_SPECIFIED_ORDER = "Restarts the bundles in the specified order.";
	public static final String UPDATE_BUNDLE_SPECIFIED_ID = "Updates the bundle(s) with the specified ID(s).";
	public static final String PRINT_REGISTERED_SERVICES = "Prints all registered services in the framework.";
	public static final String BENCH_PBUNDLE_DESCR = "The ID, part of symbolic name or location of the bundle which benchmarks you like to operate with";
	public static final String LIST_SERVICES_BUNDLE_IDS_INTERVAL = "Lists the services by bundle IDs(given as an interval).";
	public static final String NONE = "None";
	public static final String SHOW_ALL_OBJECT_LIVING_IN_MEMORYSPACE = "Shows all objects living in a MemorySpace";
	public static final String SPECIFIED_PROPERTY_CANNOT_BE_FOUND = "The specified property cannot be found!";
	public static final String CALL_GARBAGE_COLLECTOR = "Calls garbage collector.";
	public static final String COMMIT_TRANSACTION = "Commits a transaction";
	/**
	 * Slot {0} is the expected argument count. 2 reads "Invalid numbers of arguments passed(should
	 * be 2)", with no space before the parenthesis.
	 */
	public static final String INVALID_NUMBER_OF_ARGUMENTS = "Invalid numbers of arguments passed(should be {0})";
	public static final String BUNDLES_CURRENTLY_USING_SERVICE = "Bundles currently using this service:";
	public static final String REMOVE_PROPERTY_SPECIFIED_NAME = "Removes the property with the specified NAME.";
	public static final String CHANGE_CURRENT_COMMAND_GROUP = "Changes the current command group to the one specified.";
	public static final String TIMER_LISTENER_NULL = "The timer listener is null";
	public static final String COMMAND_LIST_FOR_GROUP = "Commands list for {0}";
	public static final String LIST_ALL_PROPERTIES_CONTAINIG_NAME = "Lists all properties which contain the specified NAME.";
	public static final String NO_CAPABILITIES_FOUND = "No capabilities found!";
	public static final String FRAGMENT_BUNDLES = "Fragment bundles:";
	public static final String MODIFIED = "MODIFIED";
	public static final String BUNDLE1 = "Bundle: ";
	public static final String RUNTIME_THREADS_ERROR = "Runtime Threads Info";
	public static final String DEBUG_STORAGE = "Debug for Storage.";
	public static final String COULD_NOT_GET_JVM_CLASSPATH = "Could not get the JVM's classpath!";
	/**
	 * Three slots: service ID, registering bundle ID, then bundle name. 12, 3 and "demo" give
	 * "Service #12, registered by bundle #3 (demo)".
	 */
	public static final String SERVICE_REGISTERED_BY_BUNDLE = "Service #{0}, registered by bundle #{1} ({2})";
	public static final String NO_SYMBOLIC_NAME = "[no symbolic name]";
	public static final String NOT_ATTACHED = "[not attached]";
	public static final String PROPERTY_VALUE = "Property Value";
	public static final String SYSTEM_PROPERTIES = "System Properties:";
	public static final String STOP_BUNDLES_SPECIFIED_INTERVAL = "Stops all bundles within the specified interval.";
	public static final String BUNDLE_OP_FAILED = "Operation on bundle {0} failed.";
	public static final String RETRIEVE_INITIAL_BUNDLE_START_LEVEL = "Retrieves initial bundle start level.";
	public static final String EX_OCCUPIED_THREAD = "[ThreadPool Manager] - Occupied Thread ";
	public static final String COMMANDS_SUPPORTED_BY_GROUP = "Commands supported by {0} group";
	public static final String DYNAMIC_IMPORT = "Dynamic Import";
	public static final String DEBUG_CERTIFICATE_MANAGER = "Debug for Certificate Manager.";
	public static final String BACKING_ERROR_STREAM_RESET = "Backing up old error stream for -reseterr command.";
	public static final String DEBUG_SECURITY_FULL = "Debug for Security(Full).";
	public static final String REMOVING_FW_LISTENER = "Removing Framework Listener ...";
	/**
	 * Two slots separated by one space and nothing after them, so the caller decides what
	 * identifying values appear.
	 */
	public static final String ZOMBIE_INSTANCE = "This Instance is a ZOMBIE!!! {0} {1}";
	public static final String DEBUG_BUNDLES = "Debug for Bundles.";
	public static final String START_BUNDLES_ACTIVATION_POLICY = "Starts the bundle(s) using activation policy after the installation.";
	public static final String SWITCH_DEBUG_LEVEL = "Switches the debug level.";
	public static final String INCORRECT_GROUP_NAME = "Incorrect group name: ";
	public static final String CANNOT_GET_PACKAGES_INFO = "Cannot get the packages information.";
	public static final String ATTACHED = "[attached]";
	public static final String REQUIRING_BUNDLE_OTHER = "\n     Bundle {0} {1}";
	/**
	 * Three slots in order: accessed threads, all threads in the pool, minimum fill. 3, 10 and 2
	 * read "Will shrink, accessed threads: 3 all threads in object pool 10 minimumFill 2".
	 */
	public static final String SHRINK_ACCESSED_THREADS = "Will shrink, accessed threads: {0} all threads in object pool {1} minimumFill {2}";
	public static final String DEFAULTS_PRINTED = "Defaults are printed: ";
	public static final String MEMORY_THREAD_STOPPING = "Stopping memory thread.";
	public static final String INVALID_TIMER_TYPE = "Invalid Timer Type";
	public static final String PRINT_EXTENSION_BUNDLE_INFO = "Prints info for extension bundles - the host or the fragment bundles.";
	public static final String VERSION = "Version";
	public static final String RETURN_STANDARD_SYSTEM_OUTPUT = "System.out and System.err are restored to the original streams.";
	public static final String DEBUG_FW_PLUGGABLE = "Debug for Framework Pluggable";
	/**
	 * Slot {0} names the stream kind and {1} the file. "output" and "log.txt" give "Cannot create
	 * output stream to file log.txt".
	 */
	public static final String CANNOT_CREATE_STREAM = "Cannot create {0} stream to file {1}";
	public static final String PRINT_CURRENT_MODE = "Prints the current update/uninstall mode.";
	public static final String BACKING_OUTPUT_STREAM_RESET = "Backing up old output stream for -resetout command.";
	public static final String CANNOT_RESTORE_DATA = "Cannot restore data from {0}";
	public static final String RESTART_OPTION = "Restarts bundles.";
	public static final String MAIN_QUEUE_HANDLER = "[Timer] - Main Queue Handler";
	public static final String SET_LAZY_MODE = "Sets the LAZY update/uninstall mode.";
	public static final String INSTALL_WITHOUT_COPING_JAR_IN_FW_PERSISTENT_STORAGE = "Installs bundles, without copying their jar files in the framework's persistent storage area. This option doesn't accept URLs, it works only with jar or folder bundles.";
	public static final String OBJECT_CLASS = "Object Class";
	public static final String MIN_PRIORITY = "Minimum Priority";
	public static final String STARTLEVEL_CHANGED = "STARTLEVEL_CHANGED";
	public static final String DELETE_ALL_ALIASES = "Deletes all aliases.";
	public static final String INCORRECT_PARAMETERS_COUNT_HELP_DETAILS = "Incorrect parameters count! See the help for details.";
	public static final String FORMAT_THREAD_GROUP_NAME = "Format : <thread group name>";
	public static final String BUNDLE_LOCATION = "Bundle Location";
	public static final String COULD_NOT_BE_RESOLVED = " could not be resolved.";
	public static final String EX_IDLE_THREAD_1 = "[ThreadPool Manager] - Idle Thread {0} used {1} times";
	public static final String ROLL_BACK_TRANSACTION = "Rolls-back a transaction";
	public static final String BENCH_CBENCH_DESCR = "List collected benchmarks for all bundles, or only for the selected one(s)";
	public static final String NO_BUNDLES_FOUND = "No matching bundles found. Cannot perform the requested operation!";
	public static final String UNINSTALL_BUNDLE_SPECIFIED_ID = "Uninstalls the bundle(s) with the specified ID(s).";
	public static final String USED = "Used";
	public static final String NO_PARAMETERS_GIVEN = "No parameters given. At least one parameter is mandatory.";
	public static final String RESTART_BUNDLE_SPECIFIED_URL = "Restarts the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String CURRENT_GROUP_NOT_AVAILABLE = "Current group is not available!";
	public static final String SORT_BY_NAME = "Use the bundle name when displaying it.";
	public static final String BENCH_CTOGGLE_DESCR = "Toggles enabled flag on benchmark collectors for all bundles or only for the selected one(s)";
	public static final String SERVICE_ID_NOT_AVAILABLE = "Service ID is not available";
	public static final String DEBUG_PLATFORM_STATE = "Debug for the Platform State Service.";
	public static final String SERVICES_REGISTERED_BY_BUNDLE_ID = "Services registered by bundle with ID {0}";  
	public static final String NO_TRANSACTION = "No transaction! Start a transaction using the 'begin' command.";
	public static final String STOP_BUNDLE_SPECIFIED_URL = "Stops the bundle(s) matching the given filter. It could be an LDAP filter, that is used to match against bundle manifest headers, or a substring match against the bundle symbolic name or location.";
	public static final String SET_OUTPUT_STDERR = "Set the System.err output to a given file. Caches the old output.";
	public static final String UNSUPPORTED_COMMAND_1 = "Unsupported command.";
	public static final String BENCH_CLIST_DESCR = "List all bundles that provides benchmarks/measurements";
	public static final String SPECIFIED_COMMAND_CANNOT_BE_FOUND = "The specified command group cannot be found!";
	/**
	 * Two 15-character columns, "Command" and "Parameters", come before "Description", matching
	 * the widths of COMMAND_ALIAS and PARAMETERS.
	 */
	public static final String COMMAND_PARAMETERS_DESCRIPTION = "Command        Parameters     Description";
	public static final String PRODUCT_NAME = "Product Name";
	public static final String PRINT_MANIFEST_BUNDLE_URL = "Prints the manifest of the given bundles' URL(s).";
	public static final String INCORRECT_GROUP_NAME_1 = "Incorrect group name: {0}";
	public static final String CANNOT_LOAD_ALIASES = "[Aliases Manager] Cannot load the aliases.";
	public static final String FORCE_RESTORE = "Calls backup admin to force a restore on specified bundles(s)";
	public static final String PRINT_DETAILED_INFO_RECEIVED_EVENT = "Prints detailed information for the received event.";
	public static final String BENCH_HEAD_BENCH_TITLE = "Benchmarks for {0}";
	public static final String SHOW_ACTIVE_THREADPOOL_MANAGER_THREADS = "Shows active ThreadPoolManager threads in Bundles' ThreadGroups";
	public static final String SHOW_OBJECTS_LIVING_MEMORYSPACE =  "Shows all objects living in a MemorySpace";
	public static final String NO_SPECIFIC_REQUIREMENTS = " has no specific requirements.";
	public static final String SHOW_INFO_REMNANTS_MEMORY_SPACE = "Shows info for the Remnants memory space";
	public static final String JOB_IS = "job is {0}";
	public static final String RESET_IDLE_THREADS = "Resets idle threads in the Thread Pool Manager.";
	public static final String NULL_TL = "Null Listener";
	public static final String STOP_BUNDLE_SPECIFIED_ID = "Stops the bundle(s) with the specified IDs.";
	public static final String SERVICE_OBJECT_CLASS = "Service Object Class: {0}";
	public static final String LIST_BUNDLE_IDS_TO_RESOLVE = "The list of bundle IDs to resolve.";
	/**
	 * START_TRANSIENT and START_ACTIVATION_POLICY OR together to 0x1 | 0x2 = 0x3, the combination
	 * that START_BUNDLES_TRANSIENTLY_ACTIVATION_POLICY describes in words.
	 */
	public static final String START_BUNDLE_SPECIFIED_INT_MASK = "Starts the bundle(s) with the specified int mask as specified in Bundle.start(int options). Possible mask flag values are START_TRANSIENT=0x1, START_ACTIVATION_POLICY=0x2 .";
	public static final String BENCH_PMODULE_DECR = "This filter will list only measurements, that comes from the specified module";
	/**
	 * Starts with carriage-return plus line-feed, so a blank line break comes before the note when
	 * it follows other output.
	 */
	public static final String ACTIVE_THREADPOOL_MANAGER_THREAGS_SHOWN = "\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.";
	public static final String START_BUNDLE_TRANSIENTLY = "Starts the bundle(s) transiently.";
	public static final String START_THREAD_SPECIFIED_INTERVAL = "Starts the thread with the specified interval (in seconds).";
	public static final String CANNOT_GET_INFO = "Cannot get resource info for context {0}";
	public static final String STOP_BUNDLES = "Stops bundles.";
	public static final String ENABLE_OPERATIONS = "Enables the operations on system bundles";
	public static final String BUNDLE_ALREADY_IN_REQ_STATE = "The bundle {0} was already in the required state. No operation performed.";
	/**
	 * By the java.lang.Thread constants, the allowed range is 1 to 10 inclusive. The limits are
	 * named, not written as numbers, in the text.
	 */
	public static final String PRIORITY_BETWEEN_MIN_MAX = "Priority must be between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY!";
	public static final String UNEXPECTED_ERROR_OCCURED = "Unexpected error has occurred :";
	public static final String ADDING_FW_LISTENER = "Adding Framework Listener ...";
	public static final String START_BUNDLE_AFTER_INSTALLATION = "Starts each bundle right after the installation.";
	/**
	 * "Group Name" is padded to 20 characters before "Description", the column that
	 * SYSTEM_HOLD_SYSTEM_COMMANDS is laid out to match.
	 */
	public static final String GROUP_NAME_DESCRIPTION = "Group Name          Description";
	public static final String STOPPED = "STOPPED";
	public static final String REQUIRED_BUNDLES_SPECIFIED_ID = "Checks if the bundle(s) with the specified ID(s) are required.";
	public static final String FW_BOOT_FILE = "Framework Boot File";
	public static final String FLUSH_DUMP_FILE = "Flush dumps to file.";
	public static final String ALIAS_CANNOT_BE_FOUND = "This alias cannot be found. Please, check the name.";
	public static final String SET_EAGER_MODE = "Sets the EAGER update/uninstall mode.";
	public static final String NOT_ENOUGH_PARAMS = "Missing BID or location parameter!";
	public static final String PRINT_REQUIRED_BUNDLE_INFO = "Prints information on whether the specified bundles are required, and if it is so, also prints from which bundles they are required.";
	public static final String BENCH_GROUP_DESCR = "Holds the Benchmarks and Measurements commands";
	public static final String TOTAL = "Total";
	public static final String SHOW_INFO_BASE_FW_MEMORY_SPACE = "Shows info for the Base framework's memory space";
	public static final String PRINT_ACTIVE_THREADS = "Prints active threads";
	public static final String SHOW_ALL_MEMORYSPACES = "Shows all MemorySpaces";
	public static final String FRAMEWORK_UPTIME_INFO = "Framework uptime info";
	public static final String REDIRECT_SYSTEM_OUT_CURRENT_OUTPUT = "Redirects the System.out to the current output.";
	public static final String START_BUNDLE_SPECIFIED_ID = "Starts the bundle(s) with the specified IDs";
	public static final String BUNDLE_VERSION = "Bundle Version";
	public static final String EX_THREADPOOL_MANAGER_THREAD = "ThreadPool Manager Thread";
	public static final String NO_BACKUP_SERVICES = "No backup services found!";
	public static final String NO_MEMORY_THREADS_RUNNING = "No memory thread is running at the moment.";
	/**
	 * Pairs with INITIAL_BUNDLE_START_LEVEL_SET, whose slot reports the level that was applied.
	 */
	public static final String CHANGE_INITIAL_BUNDLE_START_LEVEL_SPECIFIED_LEVEL = "Changes initial bundle start level to the specified level.";
	public static final String REMOVING_BUNDLE_LISTENER = "Removing Bundle Listener ...";
	public static final String FRAMEWORK_VERSION = "Framework Version";
	public static final String LIST_MEMORY_SEGMENTS = "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed";
	public static final String SHOW_ALL_MEMORY_SPACES = "Shows all MemorySpaces";
	public static final String EXCEPTION_DURING_OPERATION = "Exception occurred during the operation:";
	/**
	 * NO_BUNDLES_FOUND holds identical text. Both print the same line but change separately if
	 * either is edited.
	 */
	public static final String NO_BUNDLE_MATCH = "No matching bundles found. Cannot perform the requested operation!";
	public static final String PRINT_COMMAND_ALIAS = "Prints the command aliases.";
	public static final String REGISTERED = "REGISTERED";
	public static final String MISSING_BUNDLE_ID_LOCATION_PARAMETER = "Missing bundle id or location parameter!";
	public static final String START_BUNDLE_ACTIVATION_POLICY = "Starts the bundle(s) with activation policy.";
	public static final String COMMAND_CANNOT_BE_FOUND = "The command cannot be found!";
	/**
	 * The constants follow no ordering rule, so a new one can be placed anywhere in the list
	 * without affecting others.
	 */
	public static final String RETRIEVE_START_LEVEL_SPECIFIED_BUNDLE = "Retrieves start level of the specified bundle.";;
	
	/**
	 * Private and empty, so the class cannot be created from outside. Together with final on the
	 * class, the texts are read only as static fields, such as Messages.UNKNOWN_COMMAND.
	 */
	private Messages()
	{
	}
}
