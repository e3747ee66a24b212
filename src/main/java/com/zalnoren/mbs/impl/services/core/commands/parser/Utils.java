package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods.
 * 
 */
public class Utils {
	private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class.getName());
	
	/**
	 * When ignoreCase is true the comparison is case-insensitive, using the default-locale
	 * lowercase of both strings. Neither string may be null.
	 */
	public static final int compare(String s1, String s2, boolean ignoreCase) {
		return ignoreCase ? (s1.toLowerCase().compareTo(s2.toLowerCase())) : s1.compareTo(s2);
	}

    /**
     * Determine if a bundle is a fragment.
     *
     * @param b The bundle to check.
     * @return null if <code>b</code> is not a fragment or the host bundle symbolic name.
     */
    public static final String isFragment(Bundle b) {
        // The empty locale asks for the raw, unlocalized manifest headers.
        Dictionary headers = b.getHeaders("");
        return (String) headers.get(Constants.FRAGMENT_HOST);
    }

    /**
     * Print the dictionary values.
     */
    public static final void print(Dictionary headers, PrintStream stream) {
        Enumeration enumeration = headers.keys();

        stream.print("Attribute");
        PCommandsUtils.printChars(stream, ' ', 14, false);
        stream.println("Value");
        PCommandsUtils.printChars(stream, '-', 39, true);

        // Keys are sorted, so they must be mutually comparable, as header name strings are.
        Object[] keys = Collections.list(enumeration).toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
        	print(headers, (String) key, stream, null);
        }

    }


    /**
     * Free-text headers such as the bundle name and description are printed verbatim and never
     * parsed as clause lists.
     */
    private static final List<String> NOT_TOKENIZED_HEADERS = Arrays.asList(new String[]{Constants.BUNDLE_NAME, Constants.BUNDLE_DESCRIPTION});
    
    /**
     * Prints a single header, one clause per line in the value column; nothing is printed when the
     * value is null.
     */
    public static final void print(Dictionary headers, String key, PrintStream stream, String keyToPrint) {
    	String value = (String) headers.get(key);
    	String label = key;
    	
    	if (keyToPrint != null) {
    		//If the <b>keyToPrint</b> String is not null it will be displayed instead of using the real header key.
    		label = keyToPrint;
    	}
    	
        if (value != null) {
            stream.print(label);

            // The label's width is padded only on the first line; after that, spaces is 0 so later
            // clauses get the full 23-column indent.
            int spaces = label.length();
            boolean printSimple = NOT_TOKENIZED_HEADERS.contains(key);
            
            try {
                if (!printSimple) {
                    ManifestHeader header = ManifestParser.parseValue(value, key, false);
                    for (ManifestClause clause : header.getClauses()) {
                        PCommandsUtils.printSpaces(stream, 23, spaces);
                        spaces = 0;
                        PCommandsUtils.fillColumn(stream, 24, clause.toString());
                    }
                }
            } catch (InvalidManifestException e) {
            	LOGGER.warn(String.format("Error parsing manifest header %s with value %s", key, value), e);
                // A value that does not parse as clauses falls back to being printed as one raw
                // value.
                printSimple = true;
            }

            if (printSimple) {
                PCommandsUtils.printSpaces(stream, 23, spaces);
                PCommandsUtils.fillColumn(stream, 24, value);
            }
        }
    }

    
    /**
     * Returns true if the command object provide an interface for this command.
     *
     * @param array An array of type CommandInfo that represents the command object list information.
     * @param command A basic command string.
     * @return boolean true if the command object provide an interface for this command.
     */
    static final boolean hasCommand(CommandInfo[] array, String command) {
        // Null arrays, null entries and null names are skipped instead of failing.
        for (int i = 0; (array != null) && (i < array.length); i++) {
            if (array[i] != null) {
                String[] names = array[i].getNames();
                for (int j = 0; (names != null) && (j < names.length); j++) {
                    if ((names[j] != null) && names[j].equals(command)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
