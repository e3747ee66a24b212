package com.zalnoren.util.pcommands;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Helpers for naming bundles and for finding bundles by the patterns typed on the console.
 */
public final class BundleUtils {

    /**
     * Printed in place of a missing symbolic name, so names and IDs still format when a bundle has
     * none.
     */
    private static final String NA = "N/A";

    private BundleUtils() {
    }

    /**
     * @return "symbolicName [id]"
     */
    public static String toString(Bundle b) {
        return symbolicName(b) + " [" + b.getBundleId() + "]";
    }

    /**
     * @return the Bundle-Name header, or the symbolic name when the header is missing
     */
    public static String getBundleName(Bundle b) {
        String name = b.getHeaders().get(Constants.BUNDLE_NAME);
        return null != name ? name : symbolicName(b);
    }

    /**
     * @return the symbolic name with the version, e.g. "demo.api (1.0.0)"; "N/A" stands for a
     * missing symbolic name
     */
    public static String getSymbolicBundleName(Bundle b) {
        return symbolicName(b) + " (" + b.getVersion() + ")";
    }

    /**
     * @return the symbolic name, or "N/A" when the bundle has none
     */
    private static String symbolicName(Bundle b) {
        String name = b.getSymbolicName();
        return null != name ? name : NA;
    }

    /**
     * @return the location as it is when it starts with a URL scheme ("file:", "http:",
     * "reference:"...), else the file: URL of the file it names
     */
    public static String toURL(String location) {
        // The scheme needs at least two characters before the colon, so a drive path such as
        // "C:\b.jar" fails the match and is turned into a file: URL.
        return location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? location : new File(location).toURI().toString();
    }

    /**
     * @return the last segment of the location (after the last '/', '\' or ':')
     */
    public static String getBundleJarName(String location) {
        // Example: "reference:file:/opt/b.jar" gives "b.jar". With no separator every index is -1,
        // and the whole location is returned.
        int i = Math.max(location.lastIndexOf('/'), Math.max(location.lastIndexOf('\\'), location.lastIndexOf(':')));
        return location.substring(i + 1);
    }

    /**
     * Single-pattern form of getBundles(String[], BundleContext), with the same null-on-no-match
     * result.
     */
    public static Bundle[] getBundles(String pattern, BundleContext bc) {
        return getBundles(new String[] { pattern }, bc);
    }

    /**
     * Finds the bundles matching any of the patterns: "*" (all), an ID, an ID range "A-B", an
     * LDAP filter on the manifest headers, or else a substring of the symbolic name or location.
     * Null and empty patterns are skipped.
     * @return the matching bundles in the order of the patterns (by ID within one pattern), each
     * once, or null when none matches
     */
    public static Bundle[] getBundles(String[] patterns, BundleContext bc) {
        if (null == patterns) {
            return null;
        }
        // keyed by ID: keeps the order of the first match and drops bundles matched twice
        Map<Long, Bundle> found = new LinkedHashMap<Long, Bundle>();
        // The installed bundles are read once and then scanned for every pattern.
        Bundle[] all = bc.getBundles();
        for (String p : patterns) {
            if (null == p || p.length() == 0) {
                continue;
            }
            // -1 means the pattern is not an ID or range. Real IDs are never negative, because the
            // patterns are digits only.
            long from = -1;
            long to = -1;
            Filter filter = null;
            try {
                if (p.matches("\\d+")) {
                    from = to = Long.parseLong(p);
                } else if (p.matches("\\d+-\\d+")) {
                    // Example: "7-9" matches IDs 7, 8 and 9, while "9-7" matches nothing because
                    // from > to.
                    int dash = p.indexOf('-');
                    from = Long.parseLong(p.substring(0, dash));
                    to = Long.parseLong(p.substring(dash + 1));
                } else if (p.startsWith("(")) {
                    // Only a pattern starting with "(" is parsed as a filter. Anything else falls
                    // through to the substring match.
                    filter = FrameworkUtil.createFilter(p);
                }
            } catch (InvalidSyntaxException e) {
                continue; // an invalid filter matches nothing
            } catch (NumberFormatException e) {
                continue; // an ID too large for a long matches nothing
            }
            for (Bundle b : all) {
                boolean match;
                // "*" sets neither a range nor a filter, so it has to be tested before the
                // substring branch.
                if ("*".equals(p)) {
                    match = true;
                } else if (from >= 0) {
                    match = b.getBundleId() >= from && b.getBundleId() <= to;
                } else if (null != filter) {
                    // The filter tests the manifest headers, e.g. "(Bundle-Version=1.2.0)".
                    match = filter.match(b.getHeaders());
                } else {
                    String sn = b.getSymbolicName();
                    String location = b.getLocation();
                    // The substring test is case-sensitive, and a bundle without a symbolic name
                    // can still match on its location.
                    match = (null != sn && sn.contains(p)) || (null != location && location.contains(p));
                }
                if (match) {
                    found.put(b.getBundleId(), b);
                }
            }
        }
        // Returns null rather than an empty array, so callers must check for null.
        return found.isEmpty() ? null : found.values().toArray(new Bundle[found.size()]);
    }
}
