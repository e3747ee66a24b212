/*
 * Stand-in for the platform's manifest parser: splits an OSGi header value into clauses
 * (separated by ','), each with its paths and its name=value attributes and name:=value
 * directives (separated by ';'); quoted text is kept whole.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.List;

public final class ManifestParser {

    private ManifestParser() {
    }

    public static ManifestHeader parseValue(String value, String headerName, boolean b) throws InvalidManifestException {
        if (value == null) {
            throw new InvalidManifestException(headerName + ": no value");
        }
        List<ManifestClause> clauses = new ArrayList<ManifestClause>();
        for (String clause : split(value, ',')) {
            ManifestClause mc = new ManifestClause();
            for (String part : split(clause, ';')) {
                part = part.trim();
                int eq = part.indexOf('=');
                if (eq < 0) {
                    if (part.length() == 0) {
                        throw new InvalidManifestException(headerName + ": empty element in " + clause);
                    }
                    mc.paths.add(part);
                    continue;
                }
                boolean directive = eq > 0 && part.charAt(eq - 1) == ':';
                String name = part.substring(0, directive ? eq - 1 : eq).trim();
                String val = part.substring(eq + 1).trim();
                if (name.length() == 0) {
                    throw new InvalidManifestException(headerName + ": no name in " + part);
                }
                if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
                (directive ? mc.directives : mc.attributes).put(name, val);
            }
            clauses.add(mc);
        }
        return new ManifestHeader(clauses);
    }

    private static List<String> split(String text, char separator) throws InvalidManifestException {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (quoted) {
            throw new InvalidManifestException("Unterminated quote in " + text);
        }
        parts.add(text.substring(start));
        return parts;
    }
}
