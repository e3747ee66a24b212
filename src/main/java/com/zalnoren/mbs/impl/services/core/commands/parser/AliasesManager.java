package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.BundleContext;

/*
 *          Provides the Alias Management
 *
 */
class AliasesManager {
	/**
	 * Used both for the "mbs.parser.aliases.store" switch and for the aliases.dat data file.
	 */
	private final BundleContext bc;
	/**
	 *  The {@link Log} instance
	 */
	private final Log log;
	/**
	 *  The {@link Properties} object
	 */
	private final Properties aliases;
	
	/**
	 *  Creates the manager and loads the stored aliases
	 */
	public AliasesManager(BundleContext bc) {
		this.bc = bc;
		log = new Log(bc);
		aliases = new Properties();
		loadProperties();
	}
	
	/**
	 *  Removes an existing property
	 *  
	 *  @param key the property to remove
	 */
	public void removeProperty(String key) {
		aliases.remove(key);
	}
	
	/**
	 *  Gets the command that the alias represents
	 *  
	 *  @param alias the alias whose command we want
	 *  
	 *  @return the command that the alias represents or <code>null</code> if the alias doesn't exist.
	 */
	public String getAlias(String alias) {
		return (String)aliases.get(alias);
	}
	
	/**
	 *  Sets the original command for given alias
	 *  
	 *  @param name the alias
	 *  @param value the command that the alias represents
	 *  
	 *  @return the command that alias represents
	 */
	public String setAlias(String name, String value) {
		// Strips one leading and one trailing double quote. For example, "\"ls -l\"" is stored as
		// "ls -l", and a lone "\"" is stored as "". A null value throws NullPointerException.
		int length = value.length();
		if (length > 0 && value.charAt(0) == '"') {
			value = value.substring(1);
			length--;
		}
		
		if (length > 0 && value.charAt(length - 1) == '"') {
			value = value.substring(0, length - 1);
		}
		aliases.put(name, value);
		return value;
	}
	
	/**
	 *  Print the properties
	 *  
	 *  @param output the PrintStream where to print the properties
	 */
	public void printProperties(PrintStream output) {
		// Properties locks itself in its own methods, so holding its monitor keeps other threads
		// from changing entries through those methods during the enumeration.
		synchronized (aliases) {
			if (aliases.isEmpty()) {
				output.println("Aliases List is empty.");
				return;
			}
			// print header
			output.println("      Alias            Command");
			PCommandsUtils.printChars(output, '-', 0x25, true);
			String alias;
			Enumeration elements = aliases.keys();
			while (elements.hasMoreElements()) {
				alias = elements.nextElement().toString();
				output.print(alias);
				// Pads each alias name up to column 0x11 before the command text is printed.
				PCommandsUtils.printSpaces(output, 0x11, alias.length());
				PCommandsUtils.fillColumn(output, 0x11, aliases.get(alias).toString());
			}
		}
	}
	
	/**
	 *  Clears all properties
	 */
	public void clearAllProperties() {
		aliases.clear();
	}
	
	/**
	 *  Loads the aliases from a file system 
	 */
	private void loadProperties() {
		// Persistence is off unless the property is true. In that case the manager starts empty
		// and saveAliases does nothing.
		if (!PropertyUtils.getBoolean(bc, "mbs.parser.aliases.store")) return;
		
		InputStream is = null;
		
		try {
			// If getDataFile returns null because there is no file system support, the resulting
			// exception is caught and logged like any other load failure.
			File f = bc.getDataFile("aliases.dat");
			if (f.exists()) {
				is = new FileInputStream(f);
				// Loaded entries are merged into the current table, and loaded keys replace
				// existing ones.
				aliases.load(is);
			}
		} catch (Exception exc) {
			log.error("[Aliases Manager] Cannot load the aliases.", exc);
		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 *  Saves the aliases in a file system
	 */
	public void saveAliases() {
		if (!PropertyUtils.getBoolean(bc, "mbs.parser.aliases.store")) return;
		
		OutputStream os = null;
		try {
			File f = bc.getDataFile("aliases.dat");
			// The file is truncated and the whole alias set is rewritten.
			os = new FileOutputStream(f);
			aliases.store(os, null);
		} catch (Exception exc) {
			log.error("[Aliases Manager] Cannot save the aliases.", exc);
		}  finally {
			try {
				if (null != os) {
					os.close();
				}
			} catch (IOException e) {}
		}
	}
}
