/*
 * Stand-in for the platform's property utilities: system properties, read through the
 * BundleContext (which falls back to the system properties) and written as system properties.
 */
package com.zalnoren.util.common;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String getProperty(BundleContext bc, String key) {
        return bc != null ? bc.getProperty(key) : System.getProperty(key);
    }

    public static String getProperty(BundleContext bc, String key, String def) {
        String value = getProperty(bc, key);
        return value != null ? value : def;
    }

    public static boolean getBoolean(BundleContext bc, String key) {
        return Boolean.valueOf(getProperty(bc, key)).booleanValue();
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    public static void removeProperty(String key) {
        System.clearProperty(key);
    }

    public static Dictionary getProperties(BundleContext bc) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        Properties props = System.getProperties();
        for (String key : props.stringPropertyNames()) {
            result.put(key, props.getProperty(key));
        }
        return result;
    }
}
