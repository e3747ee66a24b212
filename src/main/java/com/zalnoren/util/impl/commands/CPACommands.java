package com.zalnoren.util.impl.commands;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

/**
 * Shell command group "cpa" for the Conditional Permission Admin service. Every command reads or
 * changes the permission table through a fresh ConditionalPermissionUpdate, and a change holds
 * only if commit() returns true.
 */
public class CPACommands extends AbstractCommands {
	private static final String GROUP_NAME = "cpa";
	
	private static final String LIST_CMD = "list";
	private static final String LIST_CMD_SHORT = "ls";
	private static final String DELETE_CMD = "delete";
	private static final String DELETE_CMD_SHORT = "del";
	private static final String CLEAR_CMD = "clear";
	private static final String IMPORT_CMD = "import";
	private static final String EXPORT_CMD = "export";
	
	/**
	 * Built lazily on first call and shared by all instances, because it is static.
	 */
	private static CommandInfo[] commandsInfo;
	
	private ConditionalPermissionAdmin condPermAdminService;
	
	/**
	 * Constructor.
	 * 
	 * @param bc 
	 */
	public CPACommands(BundleContext bc) {
		super(bc, GROUP_NAME, "Holds the Conditional Permission Admin Service commands");
	}
	
	/**
	 * Obtains the default implementation of the Conditional Permission Admin service.
	 * 
	 * @see com.zalnoren.util.impl.commands.AbstractCommands#init()
	 */
	public boolean init() {
        // A null result makes init() return false, and executeCommand then prints the
        // service-not-available message.
        condPermAdminService =
			(ConditionalPermissionAdmin)getService(ConditionalPermissionAdmin.class.getName());
		return condPermAdminService != null;
	}
	
	/**
	 * Executes if possible the specified command. If the current command is unknown the method
	 * notes this in the output.
	 * 
	 * @param command the current command to execute
	 * @param params the parameters
	 * @param out the <code>PrintStream</code> where output is to be diverted to
	 * 
	 * @see com.zalnoren.util.impl.commands.AbstractCommands#executeCommand(String, String[], PrintStream)
	 */
  public void executeCommand(String command, String[] params, PrintStream out) {
  	// Checked on every call, so commands print a message instead of failing when init() found no
  	// service.
  	if (condPermAdminService == null) {
  		out.println(NLS.fmt(CPAMessages.SERVICE_NOT_AVAILABLE_MSG, CPAMessages.CPA_SERVICE_NAME));
        
        return;
    }
  	
  	try {
  		if (command.equals(LIST_CMD) || command.equals(LIST_CMD_SHORT)) {
  			doList(out, params);
  		} else if (command.equals(CLEAR_CMD)) {
  			doClear(out);
  		} else if (command.equals(IMPORT_CMD)) {
  			doImport(params, out);
  		} else if (command.equals(EXPORT_CMD)) {
  			doExport(params, out);
  		} else if (command.equals(DELETE_CMD) || command.equals(DELETE_CMD_SHORT)) {
  			doDelete(params, out);
  		} else {
  			out.println(NLS.fmt(CPAMessages.INCORRECT_CMD_MSG, command));
  		}
  	} catch (Throwable t) {
  		t.printStackTrace(out);
  	}
  }
  
  /**
   * Get info about commands.
   * 
   * @see com.zalnoren.util.impl.commands.AbstractCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo() {
  	// There is no synchronization, so two threads arriving here at the same time may each build
  	// the array. Both copies hold the same content.
  	if (null == commandsInfo) {
  		commandsInfo  = new CommandInfo[5];
    	commandsInfo[0] = new CommandInfo(
    		new String[] {LIST_CMD, LIST_CMD_SHORT},
    		NLS.fmt(CPAMessages.LIST_DESCRIPTION, "conditional permissions"),
			new String[] {
    			"[filter]", NLS.fmt(CPAMessages.FILTER_BY, "ConditionalPermissionInfo.name")
		});
		commandsInfo[1] = new CommandInfo(
			new String[] {CLEAR_CMD},
			CPAMessages.CLEAR_ALL_CONDITIONAL_INFO,
			new String[] {});
		commandsInfo[2] = new CommandInfo(
			new String[] {DELETE_CMD, DELETE_CMD_SHORT},
			CPAMessages.DELETE_CPI_BY_NAME,
			new String[] {"NAME", CPAMessages.CPI_NAME_PARAM});
		commandsInfo[3] = new CommandInfo(
			new String[] {EXPORT_CMD},
			CPAMessages.EXPORT_CPI,
			new String[] {"xyz.txt", NLS.fmt(CPAMessages.TXT_FILE_PARAM, "to export to")});
		commandsInfo[4] = new CommandInfo(
			new String[] {IMPORT_CMD},
			CPAMessages.IMPORT_CPI,
			new String[] {"xyz.txt", NLS.fmt(CPAMessages.TXT_FILE_PARAM, "to import from"), "[-clear], [-c]", CPAMessages.CPI_IMPORT_CLEAN});
  	}
  	
  	return commandsInfo;
  }
	
	/**
	 * Removes all previously inserted Conditional Permission Info.
	 * 
	 * @param out the <code>PrintStream</code> where output is to be diverted to
	 * @throws Throwable 
	 */
	private void doClear(PrintStream out) throws Throwable {
		// Works on a snapshot of the table. Clearing that list changes nothing until commit()
		// succeeds.
		ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
		List condPermInfos = update.getConditionalPermissionInfos();
		// An empty table skips the commit and only prints a message.
		if (condPermInfos.size() == 0) {
			out.println(CPAMessages.NO_CPIS_MSG);
		} else {
			condPermInfos.clear();
			boolean commited = update.commit();
			if (!commited) {
				throw new Throwable(CPAMessages.OPERATION_NOT_COMPLETED_MSG);
			}
			
			out.println(CPAMessages.CLEARED_INFORMATION_MSG);
		}
	}
	
	/**
	 * Prints information about the inserted Conditional Permission Info. The data will be filtered by name if
	 * a filter is specified.
	 * 
	 * @param out the <code>PrintStream</code> where output is to be diverted to
	 * @param params the parameters passed to the command 
	 */
	private final void doList(PrintStream out, String[] params) {
		// Only the last parameter is used as the filter. For "ls a b", the filter is "b".
		String cpiName = null;
		for (int i = 0; params != null && i < params.length; i++) {
			cpiName = params[i];
		}
		
		// prints a header
		out.println(NLS.fmt(CPAMessages.CONDITIONAL_PERMISSIONS_FOUND_MSG, cpiName != null ? (" with name [" + cpiName + "]") : ""));
		PCommandsUtils.printChars(out, '-', 60, true);
		// prints the available information
		if (cpiName != null) {
			// The name match is a substring match, and the list is null when nothing matches. The
			// print method handles null.
			List infos = findCPIByName(cpiName);
			
			printConditionalPermissionInfosList(out, infos, 20);
		} else {
			ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
			List condPermInfos = update.getConditionalPermissionInfos();
			
			printConditionalPermissionInfosList(out, condPermInfos, 20);
		}
	}
	
	/**
	 * Inserts the Conditional Permission Info from the specified <code>params</code> file which must have valid encoding.
	 * 
	 * @param params the parameters passed to the command
	 * @param out the <code>PrintStream</code> where output is to be diverted to
	 * @throws Throwable 
	 */
	private final void doImport(String[] params, PrintStream out) throws Throwable {
		// "-clear" and "-c" can appear anywhere. Of the other parameters, the last one is taken as
		// the file.
		boolean clear = false;
		String file = null;
		for (int i = 0; params != null && i < params.length; i++) {
			if (params[i].equals("-clear") || params[i].equals("-c")) {
				clear = true;
				
				continue;
			}
			
			file = params[i];
		}
		
		if (file == null) {
			out.println(CPAMessages.FILE_NAME_MISSING_MSG);
		} else if (!matches(file, "*.txt")) {
			// the file is not <name>.txt
			out.println(NLS.fmt(CPAMessages.INCORRECT_FILE_NAME_MSG, file));
		} else {
			// Each non-empty, non-# line must be one encoded ConditionalPermissionInfo. A
			// malformed line throws before commit, so none of the file's entries are added.
			List condPermInfoEncoded = readFile(file);
			ConditionalPermissionInfo info;
			
			ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
			List condPermInfos = update.getConditionalPermissionInfos();
			// The clear is part of the same update, so it is committed only with the import.
			if (clear) {
				condPermInfos.clear();
			}
			for (int i = 0; i < condPermInfoEncoded.size(); i++) {
				info = condPermAdminService.newConditionalPermissionInfo((String) condPermInfoEncoded.get(i));
				// New entries are added after the entries already present, which keeps their
				// order.
				condPermInfos.add(info);
			}
			boolean commited = update.commit();
			if (!commited) {
				throw new Throwable(CPAMessages.OPERATION_NOT_COMPLETED_MSG);
			}
			
			// prints a message that the file has been imported successfully
			out.println(NLS.fmt(CPAMessages.IMPORTED_SUCCESSFULLY, file));
		}
	}
	
	/**
	 * Exports all the inserted Conditional Permission Info to the file known from <code>params</code>.
	 * If the number of inserted Conditional Permission Info is 0 then the function prints a message
	 * about this.
	 * 
	 * @param params the parameters passed to the command
	 * @param out the <code>PrintStream</code> where output is to be diverted to 
	 */
	private final void doExport(String[] params, PrintStream out) throws IOException {
		String file = null;
		// Only the last parameter is used as the file name.
		for (int i = 0; params != null && i < params.length; i++) {
			file = params[i];
		}
		
		if (file == null) {
			out.println(CPAMessages.FILE_NAME_MISSING_MSG);
		} else if (!matches(file, "*.txt")) {
			// the file is not <name>.txt
			out.println(NLS.fmt(CPAMessages.INCORRECT_FILE_NAME_MSG, file));
		} else {
			ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
			List condPermInfos = update.getConditionalPermissionInfos();
			// An empty table writes no file.
			if (condPermInfos.size() == 0) {
				// there aren't Conditional Permission Info
				out.println(CPAMessages.NO_CPIS_MSG);
			} else {
				writeToFile(file, condPermInfos);
				
				// prints a message that the file has been exported successfully
				out.println(NLS.fmt(CPAMessages.EXPORTED_SUCCESSFULLY, file));
			}
		}
	}
	
	/**
	 * Removes the Conditional Permission Info whose names contain the specified name. If none is
	 * found an appropriate message is printed.
	 * 
	 * @param params the parameters specified in the command 
	 * @param out the <code>PrintStream</code> where output is to be diverted to
	 * @throws Throwable 
	 */
	private final void doDelete(String[] params, PrintStream out) throws Throwable {
		String cpiName = null;
		// Only the last parameter is used as the name. Every entry whose name contains it as a
		// substring is deleted. For example, "p" matches both "p1" and "app".
		for (int i = 0; params != null && i < params.length; i++) {
			cpiName = params[i];
		}
		
		if (cpiName == null) {
			out.println(CPAMessages.CPI_NAME_MISSING_MSG);
		} else {
			List infos = findCPIByName(cpiName);
			if (infos == null) {
				// there are no perms found
				out.println(NLS.fmt("Not found: {0}", cpiName));
			} else {
				// The matches come from an earlier snapshot, so they are removed from a new update
				// by equality.
				ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
				List condPermInfos = update.getConditionalPermissionInfos();
				
				for (int i = 0; i < infos.size(); i++) {
					condPermInfos.remove(infos.get(i));
				}
				boolean commited = update.commit();
				if (!commited) {
					throw new Throwable(CPAMessages.OPERATION_NOT_COMPLETED_MSG);
				}
				
				out.println(NLS.fmt(CPAMessages.DELETED_SUCCESSFULLY, 
					"ConditionalPermissionInfo with name " + cpiName));
			}
		}
	}
	
	/**
	 * Finds the conditional permission info by the specified <code>name</code>. All Conditional Permission Info which
	 * name includes the specified <code>name</code> are found and added to the result list.
	 * 
	 * @param name the conditional permission name to find
	 * @return the list of Conditional Permission Info found, or <code>null</code> if none
	 */
	private final List findCPIByName(String name) {
		ConditionalPermissionUpdate update = condPermAdminService.newConditionalPermissionUpdate();
		List condPermInfos = update.getConditionalPermissionInfos();
		List infos = new ArrayList();
		ConditionalPermissionInfo info = null;
		// A null list is treated as empty. getName() must not be null for the indexOf call.
		for (int i = 0; condPermInfos != null && i < condPermInfos.size(); i++) {
			info = (ConditionalPermissionInfo) condPermInfos.get(i);
			if (info.getName().indexOf(name) != -1) {
				infos.add(info);
			}
		}
		
		// Null rather than an empty list is returned, and callers test for null.
		return infos.size() == 0 ? null : infos;
	}
	
	/**
	 * Checks that the <code>what</code> String validates the pattern <code>pattern</code>. The pattern is some <code>String</code>
	 * with some metacharacters of which at the moment the only one is *.
	 * 
	 * @param what the name or expression to validate
	 * @param pattern the pattern
	 * @return true if <code>what</code> validates <code>pattern</code>, false otherwise
	 */
	private static final boolean matches(String what, String pattern) {
        int patternPos = 0;
        int patternLen = pattern.length();
        int thisPos;
        int i = 0;
        int thisLen = what.length();
        while (i < thisLen) {
            if (patternPos >= patternLen) {
                return false;
            }
            
            int patternChar = pattern.charAt(patternPos);
            int thisChar = what.charAt(i);
            switch (patternChar) {
            case '*':
                // skip to the first set of matching chars
                if (patternPos >= patternLen - 1) {
                    return true; // ends with *
                }
                
				// Tries every suffix of the string against the rest of the pattern. The cost grows
				// with each extra '*'.
				for (thisPos = i; thisPos < thisLen; thisPos++) {
				  if (matches(what.substring(thisPos),
					  pattern.substring(patternPos + 1))) {
					return true;
				  }
				}
                
                return false;
            default:
                // compare chars or *
                if (thisChar != patternChar)
                    return false;
                else {
                    patternPos++;
                    i++;
                }
            }
        }
        
        // this string has been exhausted. See if the pattern has been too.
        for (thisPos = patternPos; thisPos < patternLen; thisPos++) {
            if (pattern.charAt(thisPos) != '*')
                break;
        }
        patternPos = thisPos;
        
        return patternPos == patternLen;
    }
	
	/**
	 * The function reads from the specified file <code>filename</code> the lines. Only the non-empty lines and lines
	 * not starting with # are retrieved. Their value trimmed is added to the result list.
	 * 
	 * @param filename the file name to read from
	 * @return list of lines escaping the empty ones and escaping with # ones
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static final List readFile(String filename) throws FileNotFoundException, IOException {
        // Paths are resolved against the working directory, and the platform default charset is
        // used. If readLine throws, close is never reached.
        BufferedReader fileReader = 
        	new BufferedReader(new FileReader(filename));
        List lines = new ArrayList();
        String line;
        
        while ((line = fileReader.readLine()) != null) {
        	line = line.trim();
            // Lines are trimmed first, so indented comments and whitespace-only lines are skipped
            // too.
            if (line.length() == 0 || (line.charAt(0) == '#')) {
            	// the line is empty or is escaped with #
                continue;
            }
            
            lines.add(line);
        }
        
        fileReader.close();
		return lines;
	}
	
	/**
	 * Writes the values of <code>condPermissions</code> one per line in a file <code>filename</code>.
	 * If there is an <code>IOException</code> writing stops and it is thrown to the caller.
	 * 
	 * @param filename the filename to write to
	 * @param condPermissions the Conditional Permission Info objects info to store to the file
	 */
	private static final void writeToFile(String filename, List condPermissions) throws IOException {
		BufferedWriter bw = null;
		String encoded;
		try {
			// Any existing file is overwritten. Each entry is written on one line so that readFile
			// can read it back.
			bw = new BufferedWriter(new FileWriter(filename));
			for (int i = 0; i < condPermissions.size(); i++) {
				encoded = ((ConditionalPermissionInfo) condPermissions.get(i)).getEncoded();
				bw.write(checkIsQuotedName(encoded));
				bw.newLine();
			}
			bw.flush();
		} finally {
			if (null != bw) {
				try {
					bw.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Puts the name following the last closing brace of the encoded form in quotes.
	 */
	private static final String checkIsQuotedName(String encoded) {
		int permClosing = encoded.lastIndexOf('}');
		// If there is no text after the last '}', or the name is already quoted, the string is
		// returned unchanged.
		if (permClosing != encoded.length() - 1 && encoded.charAt(encoded.length() - 1) != '"') {
			StringBuffer sb = new StringBuffer(encoded);
    		synchronized (sb) {
    			// Assumes exactly one character separates '}' from the name.
    			sb.insert(permClosing + 2, '"');
        		// Inserting the first quote moved the end of the string by one. So
        		// encoded.length() + 1 is the position after the last character, where the closing
        		// quote goes.
        		sb.insert(encoded.length() + 1, '"');
        		return sb.toString();	
    		}
		}		
		
		return encoded;
	}
	
	/**
	 * Prints text on its own line, indented by indent spaces and wrapped to columnSize. A blank
	 * line is printed before it.
	 */
	static final void printIndentedColumn(PrintStream out, int indent,
			String text, int columnSize) {
		out.println();
		PCommandsUtils.printSpaces(out, indent, 0);

		PCommandsUtils.fillColumnSpecial(out, indent, text, columnSize);
		out.println();
	}
  
  private static final void printConditionalPermissionInfosList(PrintStream out, List infos, int indent) {
		// Handles both a null result from findCPIByName and an empty table.
		if (infos == null || infos.size() == 0) {
			out.println("None");
		} else {
			out.println();
			for (int i = 0; i < infos.size(); i++) {
				// The same quoting as export is applied, so listed entries look like the lines in
				// an exported file.
				printIndentedColumn(out, indent, checkIsQuotedName(
					((ConditionalPermissionInfo) infos.get(i)).getEncoded()), 60);
			}
		}
	}
}
