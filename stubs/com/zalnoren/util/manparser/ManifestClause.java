/*
 * Stand-in for the platform's manifest clause: paths, attributes and directives of one clause.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManifestClause {
    final List<String> paths = new ArrayList<String>();
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    final Map<String, String> directives = new LinkedHashMap<String, String>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getAttributeAsString(String name) {
        return attributes.get(name);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(String.join(";", paths));
        for (Map.Entry<String, String> e : directives.entrySet()) {
            sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append(":=\"").append(e.getValue()).append('"');
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(sb.length() > 0 ? ";" : "").append(e.getKey()).append("=\"").append(e.getValue()).append('"');
        }
        return sb.toString();
    }
}
