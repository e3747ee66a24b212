/*
 * Provides console commands for the resource manager service: a per-context table of resource
 * allocations, details for one context, a list of context names, thread CPU usage (overall,
 * grouped by context or for one context), and viewing, setting and removing policy entries. The
 * constructor reads one boolean framework property per resource and keeps only the enabled
 * resources in three index-aligned lists (keys, cols, col_lengths), which every table routine
 * walks together. executeCommand calls into resman without checking it first, so it relies on init
 * having found the service. All tabular output is laid out by fitIn, which pads or truncates each
 * cell to a fixed width.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

import org.osgi.framework.BundleContext;

public class ResmanPluggable extends AbstractCommands {

	/**
	 * Prefix shared by the column-toggle property names and by policy keys; addPolicy and
	 * removePolicy prepend it when the user leaves it out.
	 */
	private static final String RESMAN_PREF = "mbs.resman.";

	/**
	 * The enabled columns of this instance, filled in the constructor.
	 */
	private List<String> keys = new ArrayList<String>();

	/**
	 * Header labels of the enabled columns; index i matches keys and col_lengths at index i.
	 */
	private List<String> cols = new ArrayList<String>();

	/**
	 * Cell widths of the enabled columns, in the same order as keys and cols.
	 */
	private List<Integer> col_lengths = new ArrayList<Integer>();

	/**
	 * all_keys, all_props, all_cols and all_col_lengths are parallel seven-entry arrays, one index
	 * per resource; for example, index 1 ties the key "mem_used" to the property
	 * mbs.resman.check.mem, the header MEMORY and a width of 12.
	 */
	private static String[] all_keys = new String[] { "cpu_usage", "mem_used",
			"num_threads", "num_sockets", "disk_usage", "open_files",
			"write_count" };

	private static String[] all_props = new String[] {
			RESMAN_PREF + "check.cpu", RESMAN_PREF + "check.mem",
			RESMAN_PREF + "check.threads", RESMAN_PREF + "check.sockets",
			RESMAN_PREF + "check.disk", RESMAN_PREF + "check.openfiles",
			RESMAN_PREF + "check.writecount"

	};

	private static String[] all_cols = new String[] { "CPU", "MEMORY",
			"THREADS", "SOCKETS", "DISK", "FILES", "WRITES" };

	private static Integer[] all_col_lengths = new Integer[] { new Integer(5),
			new Integer(12), new Integer(10), new Integer(9), new Integer(12),
			new Integer(7), new Integer(8) };

	/**
	 * Full name then alias; executeCommand compares both against the lowercased command, so "LS"
	 * also matches.
	 */
	private static final String[] LISTC = { "listc", "ls" };

	private static final String[] LISTP = { "listp", "lsp" };

	private static final String[] LISTTH = { "listth", "lst" };

	private static final String[] SET = { "set" };

	private static final String[] REM = { "remove", "rm" };

	/**
	 * Static, so it is built once on first request and then shared by all instances.
	 */
	private static CommandInfo[] commandsInfos = null;

	private ResourceManager resman;

	/**
	 * Creates a new <code>ResmanPluggable</code> to be registered at
	 * framework. Initializes the table columns according to the relevant
	 * properties.
	 * 
	 * @param bc
	 *            the bundle context
	 */
	public ResmanPluggable(BundleContext bc) {
		super(bc, "resman", //$NON-NLS-1$
				"Holds the Resource Manager Service commands"); //$NON-NLS-1$

		// Only resources whose property reads true are appended, in their fixed order; with only
		// check.cpu and check.disk set, the table has CPU (width 5) followed by DISK (width 12).
		for (int i = 0; i < all_cols.length; i++) {
			if (PropertyUtils.getBoolean(bundleContext, all_props[i])) {
				keys.add(all_keys[i]);
				cols.add(all_cols[i]);
				col_lengths.add(all_col_lengths[i]);
			}

		}

	}

	@Override
	public boolean init() {
		resman = (ResourceManager) getService(
				ResourceManager.class.getName());
		return resman != null;

	}

	public void executeCommand(String command, String[] params,
			PrintStream writer) {

		// Each branch checks its own argument count and prints a message instead of running when
		// the count is wrong.
		if (LISTC[0].equals(command.toLowerCase())
				|| LISTC[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				list(writer);
			} else if (params.length == 1) {
				// "-r" asks for the list of context names rather than for a context literally
				// named "-r".
				if ("-r".equals(params[0])) {
					listContextNames(writer);
				} else {
					listContext(writer, params[0]);
				}
			} else {
				writer.println(NLS.fmt("Invalid numbers of arguments passed(should be {0})", "0 or 1"));
			}
		} else if (LISTP[0].equals(command.toLowerCase())
				|| LISTP[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				getPolicy(writer);
			} else {
				writer.println(NLS.fmt("Invalid numbers of arguments passed(should be {0})", "0"));
			}
		}

		else if (LISTTH[0].equals(command.toLowerCase())
				|| LISTTH[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				getAllThreadsByCpu(writer);
			} else if (params.length == 1) {
				// "-c" groups threads by context; any other single argument is taken as a context
				// name.
				if ("-c".equals(params[0])) {
					getAllThreadsByContext(writer);
				} else {
					getThreadsForContext(writer, params[0]);
				}
			} else {
				writer.println(NLS.fmt("Invalid numbers of arguments passed(should be {0})", "1"));
			}

		} else if (SET[0].equals(command.toLowerCase())) {
			// set needs exactly a key and a value.
			if (params.length == 2) {
				addPolicy(params, writer);
			} else {
				writer.println(NLS.fmt("Invalid numbers of arguments passed(should be {0})", "2"));
			}

		} else if (REM[0].equals(command.toLowerCase())
				|| REM[1].equals(command.toLowerCase())) {
			if (params.length == 1) {
				removePolicy(params[0], writer);
			} else {
				writer.println(NLS.fmt("Invalid numbers of arguments passed(should be {0})", "1"));
			}
		} else {
			writer.println(NLS.fmt("Incorrect option {0}!", command));
		}

	}

	// Helping method for listing threads. retreive all the active threads from
	// the current framework instance.

	private Thread[] getAllThreads() {
		Thread currentThread = Thread.currentThread();
		ThreadGroup group = currentThread.getThreadGroup();
		// Climbs to the root thread group so that the enumeration covers every thread group below
		// it, not only the caller's.
		while (group.getParent() != null) {
			group = group.getParent();
		}
		int activeCount = group.activeCount();
		// The 15 spare slots leave room for threads started between activeCount and enumerate;
		// slots that stay unfilled remain null, and callers skip nulls.
		Thread[] activeThreads = new Thread[activeCount + 15];
		group.enumerate(activeThreads);
		return activeThreads;
	}

	// Helping method for listing threads. collects the threads that belong to
	// the given context and removes them from the passed array.

	private List<Thread> contextThreads(String contextName, Thread[] allThreads) {
		// Matched entries are nulled in the caller's array, so when getAllThreadsByContext reuses
		// one array for all contexts, a thread is listed under at most one context.
		List<Thread> list = new ArrayList<Thread>(2);
		for (int i = 0; i < allThreads.length; i++) {
			if (allThreads[i] != null
					&& contextName.equals(resman.getContextName(allThreads[i]))) {
				list.add(allThreads[i]);
				allThreads[i] = null;
			}
		}
		return list;
	}

	private float getCpuUsage(Thread thread) {
		return resman.getCpuUsage(thread);
	}

	private void getThreadsForContext(PrintStream writer, String contextName) {
		writer.println();
		List<Thread> list = null;
		// Sums the raw float usage of the listed threads for the TOTAL row.
		float total = 0l;
		try {
			list = contextThreads(contextName, getAllThreads());
		} catch (Exception exc) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					contextName));
			return;
		}
		writer.println("Threads for context " + contextName + ":");
		ListIterator<Thread> it = list.listIterator();
		if (!it.hasNext()) {
			writer.println("No Threads");
		}
		while (it.hasNext()) {
			Thread th = (it.next());
			// The 69-wide name cell plus the 10-wide usage cell make a 79-character row.
			fitIn(writer, th.getName(), 69);
			float usage = getCpuUsage(th);
			fitIn(writer, Float.toString(usage), 10);
			total += usage;
			writer.println();
		}

		// printing total

		fitIn(writer, "TOTAL", 69);
		fitIn(writer, Float.toString(total), 10);
		writer.println();
		writer.println();
	}

	private void getAllThreadsByContext(PrintStream writer) {
		writer.println();
		String[] cts = resman.listContextNames();
		float total = 0l;
		// print in a loop
		Thread[] allThreads = getAllThreads();
		for (int i = 0; i < cts.length; i++) {
			// The context named "EmptyContext" is left out of the grouped listing.
			if (!("EmptyContext").equals(cts[i])) {
				List<Thread> list = null;
				try {
					list = contextThreads(cts[i], allThreads);
				} catch (Exception exc) {
					writer.println(NLS.fmt(
							"Cannot get resource info for context {0}",
							cts[i]));
					continue;
				}
				// Contexts with no threads print nothing, not even their name.
				if (!list.isEmpty()) {

					fitIn(writer, cts[i], 79);
					writer.println();
					ListIterator<Thread> it = list.listIterator();
					while (it.hasNext()) {
						Thread th = (it.next());
						float usage = getCpuUsage(th);
						fitIn(writer, "", 6);
						fitIn(writer, th.getName(), 63);
						fitIn(writer, Float.toString(usage), 10);
						total += usage;
						writer.println();
					}
					// printing total
					fitIn(writer, "", 6);
					fitIn(writer, "TOTAL", 63);
					fitIn(writer, Float.toString(total), 10);
					writer.println();
					// Reset so each context's TOTAL covers only its own threads.
					total = 0l;

				}
			}
		}

	}

	private void getAllThreadsByCpu(PrintStream writer) {
		// not in contexts..
		writer.println();
		// The 66-wide THREAD header lines up with the 66-wide name cells below it.
		fitIn(writer, "THREAD", 66);

		writer.println("USAGE");
		// The fixed 79-dash rule matches the 66 + 13 cell widths of this table.
		printSepLine(writer);

		Thread[] threads = getAllThreads();
		float total = 0l;

		for (int i = 0; i < threads.length; i++) {
			if (threads[i] != null) {
				fitIn(writer, threads[i].getName(), 66);
				float usage = getCpuUsage(threads[i]);
				fitIn(writer, Float.toString(usage), 13);
				total += usage;
				writer.println();
			}
		}

		writer.println();
		fitIn(writer, "TOTAL", 66);
		fitIn(writer, Float.toString(total), 13);
		writer.println();
		writer.println();
	}

	/**
	 * Returns the supported commands. Initializes the fields
	 * <code>commandsInfos</code>
	 * 
	 * @return the command info objects.
	 * @see CommandInfo
	 */
	public final CommandInfo[] getCommandsInfo() {
		if (commandsInfos == null) {
			commandsInfos = new CommandInfo[5];
			commandsInfos[0] = new CommandInfo(
					LISTC,
					"Lists current resource allocations by context(or for specified context)",
					null);
			commandsInfos[1] = new CommandInfo(LISTP,
					"Retrieves the current resource policy", null);
			commandsInfos[2] = new CommandInfo(LISTTH,
					"Lists all threads and info for them", null);
			commandsInfos[3] = new CommandInfo(SET, "Adds a resource policy",
					null);
			commandsInfos[4] = new CommandInfo(REM, "Removes a resource policy",
					null);

		}

		return commandsInfos;
	}

	// prints - seperator
	private void printSepLine(PrintStream writer) {
		char[] line = new char[79];
		for (int i = 0; i < 79; i++) {
			line[i] = '-';
		}
		writer.println(line);
	}

	// prints - seperator
	private void printSepLine(PrintStream writer, int size) {
		char[] line = new char[size];
		for (int i = 0; i < size; i++) {
			line[i] = '-';
		}
		writer.println(line);
	}

	// prints  spaces
	private void printSpaces(PrintStream writer, int spaces) {
		if (spaces < 1) {
			return;
		}
		char[] sp = new char[spaces];
		for (int i = 0; i < spaces; i++) {
			sp[i] = ' ';
		}
		writer.print(sp);
	}

	// helping method for the table view
	private void fitIn(PrintStream writer, String s, int limit) {
		// The printed width always equals limit: a string of limit or more characters is cut to
		// limit-3 characters plus ".. ", so "ABCDEFG" at limit 5 prints "AB.. ", while a shorter
		// string is padded with spaces.
		if (s.length() >= limit) {
			writer.print(s.substring(0, limit - 3));
			writer.print(".. ");
		} else {
			writer.print(s);
			printSpaces(writer, limit - s.length());
		}
	}

	// method for CPU|MEM|...(all props) usage for all contexts.
	private void list(PrintStream writer) {
		writer.println();

		// Sizes the CONTEXT column from the names: a name raises the width to its length plus 8
		// whenever its length plus 4 exceeds the current width; for names "a" then "abcd", the
		// first gives 9 and the second (8 > 9 fails) leaves 9.
		int nameLen = 0;
		String[] cts = resman.listContextNames();
		for (int i = 0; i < cts.length; i++) {
			if (cts[i].length() + 4 > nameLen) {
				nameLen = cts[i].length() + 8;
			}
		}

		// One running sum per enabled column, in the same order as keys.
		float[] totals = new float[cols.size()];

		fitIn(writer, "CONTEXT", nameLen);

		// size accumulates the full row width so the separator spans the context column and every
		// enabled column.
		int size = nameLen;
		int col_size = 0;

		for (int i = 0; i < cols.size(); i++) {
			size += (col_size = col_lengths.get(i).intValue());
			fitIn(writer, cols.get(i), col_size);
		}

		writer.println();
		printSepLine(writer, size);

		for (int i = 0; i < cts.length; i++) {
			if (cts[i] == null) {
				continue;
			}
			if (("EmptyContext").equals(cts[i])) {
				continue;
			}
			ExternalizableDictionary ext = null;
			// The name is printed before the lookup, so a failed lookup still shows which context
			// it was.
			fitIn(writer, cts[i], nameLen);
			try {
				ext = resman.getResourceAllocations(cts[i]);
			} catch (Exception exc) {

			}
			// A thrown exception (swallowed above) and a null result both end here: the row reads
			// "NO INFO" and adds nothing to the totals.
			if (ext == null) {
				writer.println("NO INFO");
				continue;
			}
			String key = null;
			String sval = null;
			Object val = null;

			for (int j = 0; j < keys.size(); j++) {
				key = keys.get(j);
				val = ext.get(key);
				// A missing value is shown as "-1" but, because val stays null, it is not added to
				// the totals.
				sval = val == null ? "-1" : val.toString();

				// cpu_usage is shown rounded to a whole number, e.g. "12.345" as "12" and "1.0E-4"
				// as "0"; the full value is what gets summed.
				if ("cpu_usage".equals(key) && sval.length() > 3) {
					try {
						sval = Integer.toString(Math.round(Float.parseFloat(sval)));
					} catch (NumberFormatException exc) {
						// A cpu_usage value that cannot be parsed is shown as its first three
						// characters.
						sval = sval.substring(0, 3);
					}
				}

				fitIn(writer, sval, col_lengths.get(j).intValue());

				// calculate sums
				if (val != null) {
					// Non-numeric values are left out of the sum; continue just moves on to the
					// next key.
					try {
						totals[j] += Float.parseFloat(val.toString());
					} catch (Exception exc) {
						continue;
					}
				}
			}

			writer.println();
		}

		writer.println();
		fitIn(writer, "TOTAL", nameLen);

		for (int j = 0; j < keys.size(); j++) {// print totals
			// Totals are shown rounded to whole numbers, like the cpu_usage cells.
			fitIn(writer, Integer.toString(Math.round(totals[j])), col_lengths
					.get(j).intValue());
		}
		writer.println();

		return;

	}

	// the method prints one context resource allocation info
	private void listContext(PrintStream writer, String context) {
		writer.println();

		ExternalizableDictionary ext;
		try {
			ext = resman.getResourceAllocations(context);
		} catch (Exception exc) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					context));
			return;
		}
		// A null dictionary is reported with the same message as a failed lookup.
		if (ext == null) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					context));
			return;
		}
		writer.println("Context " + context + " resource allocations: ");
		Object key = null;
		Object val = null;

		for (int i = 0; i < keys.size(); i++) {
			key = keys.get(i);
			val = ext.get(key);

			// Only enabled resources that have a value in this context are printed, labelled with
			// their column header.
			if (val != null) {
				writer.println(cols.get(i) + ": " + val);
			}
		}
		writer.println();
	}

	// the method prints all context names
	private void listContextNames(PrintStream writer) {
		writer.println("\nCurrently available resource contexts:");
		String[] cts = resman.listContextNames();
		for (int i = 0; i < cts.length; i++) {
			// Context names are numbered from 1.
			writer.print((i + 1) + ". ");
			fitIn(writer, cts[i], 74);
			writer.println();
		}
		writer.println();
	}

	// the method prints all properties and its values
	private void getPolicy(PrintStream writer) {
		writer.println();

		fitIn(writer, "PROPERTY", 60);
		writer.println("VALUE");
		printSepLine(writer);

		ExternalizableDictionary ext = resman.getPolicy();
		Object key, val;
		String vals;
		// Null keys are skipped and null values are printed as the text "null".
		for (Enumeration en = ext.keys(); en.hasMoreElements();) {
			key = en.nextElement();
			if (key == null) {
				continue;
			}

			fitIn(writer, key.toString(), 60);
			val = ext.get(key);
			vals = (val != null) ? val.toString() : "null";
			fitIn(writer, vals, 19);

			writer.println();
		}

		writer.println();
	}

	private void addPolicy(String[] params, PrintStream writer) {
		ExternalizableDictionary ext = new ExternalizableDictionary(3);
		// Normalizes the key to carry the prefix once, so "check.cpu" becomes
		// "mbs.resman.check.cpu" and an already-prefixed key is used as given.
		if (params[0].startsWith(RESMAN_PREF)) {
			ext.put(params[0], params[1]);
		} else {
			ext.put(RESMAN_PREF + params[0], params[1]);
		}
		// The boolean result of resman.addPolicy chooses between the "added!" and "not added!"
		// messages.
		writer.println(resman.addPolicy(ext) ? NLS.fmt("Resource Manager policy {0}",
				"added!") : NLS.fmt("Resource Manager policy {0}", "not added!"));
	}

	private void removePolicy(String key, PrintStream writer) {
		// Uses the same prefix normalization as addPolicy, so keys can be removed in the same
		// short form used to set them.
		if (!key.startsWith(RESMAN_PREF)) {
			key = RESMAN_PREF + key;
		}
		writer.println(resman.removePolicy(new String[] { key }) ? NLS.fmt(
				"Resource Manager policy {0}", "removed!") : NLS.fmt(
				"Resource Manager policy {0}", "not removed!"));
	}

}
