/*
 * Stand-in for the platform's message utilities: {n} substitution and message classes whose
 * public static String fields are filled from a properties resource.
 */
package com.zalnoren.util.propertiesfile;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

public class NLS {

    protected NLS() {
    }

    /** Replaces each {n} in the pattern with the n-th argument; other text stays as written. */
    public static String fmt(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                try {
                    int index = Integer.parseInt(pattern.substring(i + 1, end));
                    if (index >= 0 && index < args.length) {
                        sb.append(String.valueOf(args[index]));
                        i = end + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                    // not an argument reference: keep the text
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** Sets the public static String fields of clazz from the resource bundleName.properties. */
    public static void initializeMessages(String bundleName, Class<?> clazz) {
        Properties props = new Properties();
        try (InputStream is = clazz.getClassLoader().getResourceAsStream(bundleName.replace('.', '/') + ".properties")) {
            if (is != null) {
                props.load(is);
            }
        } catch (Exception e) {
            // no messages: the fields keep their values
        }
        for (Field field : clazz.getDeclaredFields()) {
            int mod = field.getModifiers();
            String value = props.getProperty(field.getName());
            if (value != null && Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class) {
                try {
                    field.setAccessible(true);
                    field.set(null, value);
                } catch (Exception e) {
                    // left as it was
                }
            }
        }
    }
}
