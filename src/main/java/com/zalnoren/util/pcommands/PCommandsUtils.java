package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers for printing aligned console tables and help texts. Text is wrapped to lines of
 * {@link #LINE_WIDTH} columns; the fill methods expect the cursor to be at the given column and
 * end the text with a newline.
 */
public final class PCommandsUtils {

    /**
     * Every fill method wraps to what is left of this width after the indent column.
     */
    public static final int LINE_WIDTH = 80;

    private PCommandsUtils() {
    }

    /**
     * A count of zero or less prints nothing, apart from the optional newline.
     */
    public static void printChars(PrintStream out, char c, int count, boolean newLine) {
        for (int i = 0; i < count; i++) {
            out.print(c);
        }
        if (newLine) {
            out.println();
        }
    }

    /**
     * Pads from column used to column, with at least one space so that columns never touch.
     * @return the column reached
     */
    public static int printSpaces(PrintStream out, int column, int used) {
        // Example: column 20 and used 12 print 8 spaces and return 20. With used 25, one space is
        // printed and 26 is returned.
        int count = Math.max(column - used, 1);
        printChars(out, ' ', count, false);
        return used + count;
    }

    /**
     * Prints text wrapped at any character; continuation lines are indented to column.
     */
    public static void fillColumn(PrintStream out, int column, String text) {
        printLines(out, column, breakDownString(text, width(column)));
    }

    /**
     * Prints text wrapped at word boundaries (a word longer than a line is split); continuation
     * lines are indented to column.
     */
    public static void fillColumnTokenized(PrintStream out, int column, String text) {
        int width = width(column);
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        // Null text counts as empty and still prints one empty line.
        StringTokenizer st = new StringTokenizer(null == text ? "" : text);
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            // Breaks only when the line already has text; the +1 is the space that would join the
            // word.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // A word longer than the width is cut into full-width lines. Example: with width 10, a
            // 25-character word gives two lines and leaves 5 characters open for the next word.
            while (line.length() > width) {
                lines.add(line.substring(0, width));
                line.delete(0, width);
            }
        }
        // Ensures at least one line, so the output always ends with a newline.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        printLines(out, column, lines.toArray(new String[lines.size()]));
    }

    /**
     * Like {@link #fillColumnTokenized(PrintStream, int, String)}, but each '\n' starts a new line
     * indented to column.
     */
    public static void fillColumnTokenizedConsiderNewLines(PrintStream out, int column, String text) {
        // The -1 limit keeps trailing empty parts, so "a\n" prints "a" and then an indented blank
        // line.
        String[] parts = (null == text ? "" : text).split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                // The first part continues on the cursor's line. Each later part starts at column.
                printChars(out, ' ', column, false);
            }
            fillColumnTokenized(out, column, parts[i]);
        }
    }

    /**
     * Hard-wraps text (e.g. a value without spaces) when the cursor is at startColumn;
     * continuation lines are indented to column.
     */
    public static void fillColumnSpecial(PrintStream out, int column, String text, int startColumn) {
        String s = null == text ? "" : text;
        // Example: with startColumn 70 and column 10, the first line takes 10 characters and the
        // rest go in chunks of 70.
        int first = Math.min(s.length(), width(startColumn));
        out.println(s.substring(0, first));
        if (first < s.length()) {
            String[] rest = breakDownString(s.substring(first), width(column));
            for (String line : rest) {
                printChars(out, ' ', column, false);
                out.println(line);
            }
        }
    }

    /**
     * @return the keys' string forms, sorted; size is only a hint of how many keys there are
     */
    public static String[] sort(Enumeration<?> keys, int size, boolean ascending, boolean ignoreCase) {
        // A negative hint is clamped, because ArrayList rejects a negative capacity.
        List<String> list = new ArrayList<String>(Math.max(size, 0));
        while (keys.hasMoreElements()) {
            // String.valueOf turns a null key into "null" instead of failing.
            list.add(String.valueOf(keys.nextElement()));
        }
        Comparator<String> order = ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder();
        Collections.sort(list, ascending ? order : order.reversed());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Splits s into chunks of at most width characters; null or "" gives one empty chunk.
     */
    public static String[] breakDownString(String s, int width) {
        if (null == s || s.length() == 0) {
            return new String[] { "" };
        }
        // A width below 1 is taken as 1, which avoids dividing by zero.
        int w = Math.max(width, 1);
        // Ceiling division: 25 characters at width 10 give 3 chunks (10, 10 and 5).
        String[] chunks = new String[(s.length() + w - 1) / w];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = s.substring(i * w, Math.min((i + 1) * w, s.length()));
        }
        return chunks;
    }

    private static int width(int column) {
        // Never below 1, so a column at or past 80 still prints one character per line.
        return Math.max(LINE_WIDTH - column, 1);
    }

    private static void printLines(PrintStream out, int column, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                printChars(out, ' ', column, false);
            }
            out.println(lines[i]);
        }
    }
}
