/*
 * Keeps the parser's aliases, each a name mapped to the command text it stands for, in a
 * Properties table. The constructor fills the table from the bundle data file aliases.dat and
 * saveAliases writes it back, but both steps do nothing unless PropertyUtils.getBoolean reports
 * mbs.parser.aliases.store as true; otherwise aliases live only in memory. Edits made through
 * setAlias, removeProperty and clearAllProperties reach the file only on the next saveAliases
 * call.
 */
package com.zalnoren.util.impl.parser;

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

class AliasesManager {
    private final BundleContext bc;
    private final Log log;
    /**
     * Keys are alias names and values their commands; being a Hashtable, it throws on a null name
     * or value.
     */
    private Properties aliases; // list of all properties

    public AliasesManager(BundleContext bc) {
        this.bc = bc;
        this.log = new Log(bc);
        this.aliases = new Properties();
        
        //load the aliases
        
        this.loadProperties();
    }

    public void removeProperty(String key) {
        aliases.remove(key);
    }

    public String getAlias(String alias) {
        // Returns null when no alias of that name exists.
        return (String) aliases.get(alias);
    }

    public String setAlias(String name, String value) {
        // strips a leading and a trailing quote from the value, if present
        int length = value.length();
        // For example "ls -l" in quotes is stored as ls -l, a lone quote becomes the empty string,
        // and an empty value is stored unchanged. The value must not be null, since its length is
        // read first.
        int pos = 0;
        
        if (length > pos) {
            if ('"' == value.charAt(pos)) {
                value = value.substring(1);
                // length follows the shortened string so the trailing check below looks at its new
                // last character.
                length--;
            }
        }

        pos = length - 1;
        
        if (pos >= 0) {
            if ('"' == value.charAt(pos)) {
                value = value.substring(0, length - 1);
            }
        }

        // inserts new property in the list with properties
        aliases.put(name, value);
        
        // The stripped text is returned, not the argument as given.
        return value;
    }
    
    public void printProperties(PrintStream output) {
        synchronized (aliases) {
            if (aliases.isEmpty()) {
                output.println("Aliases List is empty.");

                return;
            }

            output.println("      Alias            Command");
            PCommandsUtils.printChars(output, '-', 37, true);

            // extracts keys from properties
            Enumeration elements = aliases.keys();
            String alias;

            // prints each alias followed by its command
            while (elements.hasMoreElements()) {
                // Keys come in Hashtable order, neither sorted nor in insertion order.
                alias = elements.nextElement().toString();
                output.print(alias);
                PCommandsUtils.printSpaces(output, 17, alias.length());
                PCommandsUtils.fillColumn(output, 17, aliases.get(alias).toString());
            }
        }
    }

    public void clearAllProperties() {
        aliases.clear();
    }
    
    //functions to load the aliases and save them
    
    private void loadProperties() {
        if (!PropertyUtils.getBoolean(this.bc, "mbs.parser.aliases.store")) {
            return;
        }

        InputStream is = null;

        try {
            File f = this.bc.getDataFile("aliases.dat");

            // A missing file is not an error; the table simply stays empty.
            if (f.exists()) {
                is = new FileInputStream(f);
                this.aliases.load(is);
            }
        } catch (Exception exc) {
            // Any failure is logged rather than thrown, so the constructor still completes.
            this.log.error("[Aliases Manager] Cannot load the aliases.", exc);
        } finally {
            // The stream is closed even after a failed load, and an error while closing is
            // ignored.
            try { if (null != is) { is.close(); } } catch (IOException ioe) {;}
        }
    }
    
    public void saveAliases() {
        if (!PropertyUtils.getBoolean(this.bc, "mbs.parser.aliases.store")) {
            return;
        }

        OutputStream os = null;
        
        try {
            File f = this.bc.getDataFile("aliases.dat");
            // Opening the stream replaces the earlier file contents, so the whole table is
            // rewritten on each save.
            os = new FileOutputStream(f);
            this.aliases.store(os, null);
        } catch (Exception exc) {
            this.log.error("[Aliases Manager] Cannot save the aliases.", exc);
        } finally {
            try { if (null != os) { os.close(); } } catch (IOException ioe) {;}
        }
    }
}
