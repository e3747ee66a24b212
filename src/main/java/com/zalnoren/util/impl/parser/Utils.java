package com.zalnoren.util.impl.parser;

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

import org.osgi.framework.Bundle;

/**
 * Some common static methods.
 */
public class Utils {
    /**
     * Compare two strings.
     */
    public static final int compare(String string1, String string2, boolean ignoreCase) {
        // With ignoreCase both strings are lower-cased before comparing, so "Abc" and "abc" give
        // 0; a null string on either side throws.
        return ignoreCase
            ? string1.toLowerCase().compareTo(string2.toLowerCase())
            : string1.compareTo(string2);
    }

    /**
     * Checks if bundle is a fragment.
     */
    public static final String isFragment(Bundle bundle) {
        // The empty locale argument asks the framework for the raw, unlocalized header values.
        Dictionary headers = bundle.getHeaders("");
        return (String)headers.get("Fragment-Host");
    }

    /**
     * Print the Dictionary to the PrintStream in convenient format.
     *
     * @param headers
     *            Dictionary containing headers to print
     * @param stream
     *            the print stream where the message will be printed
     */
    public static final void print(Dictionary headers, PrintStream stream) {
        Enumeration keyEnum = headers.keys();

        String nameHeader = "Attribute";
        stream.print(nameHeader);
        PCommandsUtils.printChars(stream, ' ', 14, false);
        stream.println("Value");
        PCommandsUtils.printChars(stream, '-', 39, true);

        // The following is to print headers in alphabetical order
        Object[] keyArray = Collections.list(keyEnum).toArray();
        Arrays.sort(keyArray);
        for (Object key : keyArray) {
            print(headers, (String)key, stream);
        }
    }

    /**
     * Prints the name of the header and all its values to the print stream.
     *
     * @param headers
     *            the dictionary.
     * @param key
     *            the key of the desired header.
     * @param stream
     *            the print stream where the message will be printed.
     */
    public static final void print(Dictionary headers, String key, PrintStream stream) {
        // Missing keys print nothing, not even the key name.
        String value = (String)headers.get(key);
        if (value == null) {
            return;
        }

        stream.print(key);
        int length = key.length();
        try {
            ManifestHeader header = ManifestParser.parseValue(value, key, false);
            for (ManifestClause clause: header.getClauses()) {
                // The first clause pads after the key text; later clauses have length reset to 0,
                // so they pad a full 23 columns onto a fresh line.
                PCommandsUtils.printSpaces(stream, 23, length);
                length = 0; // only the first clause follows the key on the same line
                PCommandsUtils.fillColumn(stream, 24, clause.toString());
            }
        } catch (InvalidManifestException me) {
            PCommandsUtils.printSpaces(stream, 23, length);
            PCommandsUtils.fillColumn(stream, 24, value);
        }
    }

    static final boolean hasCommand(CommandInfo[] commandsInfo, String commandName) {
        // A null array, null entries and null name lists are all skipped, so a missing command set
        // simply yields false.
        for (int i = 0; commandsInfo != null && i < commandsInfo.length; i++) {
            if (commandsInfo[i] == null) {
                continue;
            }

            String[] names = commandsInfo[i].getNames();
            for (int j = 0; names != null && j < names.length; j++) {
                if (names[j] != null && names[j].equals(commandName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
