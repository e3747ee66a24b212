/*
 * Splits command text into words. getParsedCommand cuts a command name from its argument text at
 * the first space or tab, and getParamsArray breaks the argument text into parameters, keeping
 * spaces that lie inside double quotes. getParamsArray alternates between space searches and
 * getQuotesPosition, which skips backslash-escaped quotes, to tell word breaks from spaces inside
 * quotes. It then passes each word to getParameterWithoutQuotes. All methods are static and keep
 * no state.
 */
package com.zalnoren.mbs.impl.services.core.commands.parser;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringParser {

	/**
	 * Shared by every empty result; a zero-length array has no elements to change.
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StringParser.class.getName());
	   
    /**
     *
     * @param command <code>String</code> the input command string.
     * @param separator <code>String</code> the separator.
     * @return <code>String[]</code> command arguments
     */
    protected static final String[] getCommandTokens(String command, String separator) {
        // String.split drops trailing empty tokens, so "a b  " split with " +" gives [a, b].
        if (command == null || command.length() == 0) {
            return EMPTY_STRING_ARRAY;
        }

        // The separator is a regular expression; a leading separator yields an empty first token.
        return command.split(separator);
    }

    /**
     * Splits on runs of spaces; a quoted run keeps its spaces and loses its outer quotes. For
     * example a "b c" d gives [a, b c, d].
     */
    public static final String[] getParamsArray(String params) {
        if (params == null || params.length() == 0) {
            return EMPTY_STRING_ARRAY;
        }

        Vector vector = new Vector(2, 2);
        // Both indexes are relative to temp, which loses its left part as words are taken.
        int sepIndex = params.indexOf(' ');
        int cIndex = getQuotesPosition(params,0);
        String temp = params;

        // only one parameter
        if (sepIndex == -1) {
            return new String[]{getParameterWithoutQuotes(params)};
        }
        if (cIndex == -1) {
            // Without any unescaped quote, a plain split on runs of spaces is enough.
            return getCommandTokens(params, " +");
        }

        boolean atOpeningQuote = true;
        while (true) {
            if (sepIndex == -1) {
                vector.addElement(getParameterWithoutQuotes(temp));
                break;
            }
            // The next space comes before the next quote, so the text up to it is one word. A word
            // that is empty after unquoting is dropped, unless it was exactly two quotes, which
            // gives an empty parameter.
            if (sepIndex < cIndex) {
                String toProcess = temp.substring(0, sepIndex).trim();
            	
                String unquoted = getParameterWithoutQuotes(toProcess);
                if (unquoted.length() > 0 || "\"\"".equals(toProcess)) {
                    vector.addElement(unquoted);
                }
                temp = temp.substring(sepIndex + 1);
                sepIndex = temp.indexOf(' ');
                cIndex = getQuotesPosition(temp, 0);
            } else {
                // When cIndex is at an opening quote, the search moves on to the matching closing
                // quote.
                if (atOpeningQuote) {
                	cIndex = getQuotesPosition(temp, cIndex + 1);
                	atOpeningQuote = false;
                } else {
                	cIndex = getQuotesPosition(temp, cIndex + 1);
                	if (cIndex == -1) {
                		vector.addElement(temp.trim());
                		break;
                	}
                	cIndex = getQuotesPosition(temp, cIndex + 1);
	                    atOpeningQuote = false;
                }
                // search for new ' ' (space) and close quotes
                if (cIndex == -1) {
                    vector.addElement(getParameterWithoutQuotes(temp.trim()));
                    break;
                }
                // Only a space after the closing quote ends the quoted word; without one, the rest
                // is the last parameter.
                sepIndex = temp.indexOf(' ', cIndex);
                if (sepIndex == -1) {
                    vector.addElement(getParameterWithoutQuotes(temp.trim()));
                    break;
                }

                cIndex = getQuotesPosition(temp, cIndex + 1);
                // With another quote ahead, the loop restarts with atOpeningQuote set and compares
                // the space after this quoted word with that next quote.
                if (cIndex > -1) {
                    atOpeningQuote = true;
                    continue;
                }
                // get parameters withour quotes
                while (sepIndex != -1) {
                    // An empty word is an extra space and is dropped.
                    if (sepIndex > 0) {
                        vector.addElement(
                                getParameterWithoutQuotes(temp.substring(0,
                                        sepIndex).trim()));
                    }
                    if (sepIndex < temp.length() - 1) {
                        temp = temp.substring(sepIndex + 1);
                        sepIndex = temp.indexOf(' ');
                    } else {
                        sepIndex = -1;
                    }
                }
                vector.addElement(getParameterWithoutQuotes(temp.trim()));
                break;
            }
        }

        String par[] = new String[vector.size()];
        vector.copyInto(par);
        return par;
    }

    /**
     * Removes one leading quote and, only when one was removed, one trailing quote, then turns \"
     * into a plain quote; "a\"b" gives a"b. On an exception the input is logged and returned
     * unchanged.
     */
    private static final String getParameterWithoutQuotes(String parameter) {
    	try {
	        String temp = parameter;
	        int length = temp.length();
	        boolean removeLast = false;
	
	        if (length > 0 && temp.charAt(0) == '"') {
	            temp = temp.substring(1);
	            length--;
	            removeLast = true;
	        }
	        if (removeLast && length > 0 && temp.charAt(length - 1) == '"') {
	            temp = temp.substring(0,length - 1);
	        }
	
	        // unescape leading \" sequences, stopping at the first unescaped quote
	        int index = temp.indexOf('"');
	        // A quote at index 0 ends the loop. The search resumes at index because removing the
	        // backslash moved the found quote to index - 1.
	        while (index > 0 && temp.charAt(index - 1) == '\\') {
	            temp = temp.substring(0,index - 1) + '"'
	                    + temp.substring(index + 1);
	            index = temp.indexOf('"', index);
	        }
	        return temp;
    	} catch (Exception exc) {
    		LOGGER.error(String.format("Error removing quotes from parameter %s", parameter), exc);
    		return parameter;
    	}
    }

    /**
     *
     * @param text <code>String</code>
     * @param beginIndex <code>int</code>
     * @return <code>int</code>
     */
    protected static final int getQuotesPosition(String text,int beginIndex) {
    	// Returns the first quote at or after beginIndex with no backslash just before it, or -1.
    	// In a\"b" searched from 0, the quote at 2 is escaped, so 4 is returned.
    	int index = text.indexOf('"', beginIndex);

    	if (index == -1 || index == 0) {
    		return index;
        }

        char ch = text.charAt(index - 1);
        while (ch == '\\') {
        	index = text.indexOf('"', index + 1);

        	if ((index == -1) || (index == 0)) {
                ch = ' ';
            } else {
                ch = text.charAt(index - 1);
            }
        }

        return index;
    }

    public static final String[] getParsedCommand(String command) {
        if (command == null || command.length() == 0) {
            return EMPTY_STRING_ARRAY;
        }

        // remove unnecessary spaces
        command = command.trim();

        String[] commandArray = new String[2];
        // The name ends at whichever of the first space or the first tab comes first, and the rest
        // is trimmed. "install  a b" gives [install, a b], and whitespace-only input gives two
        // empty strings.
        int index = command.indexOf(' ');
        int secondIndex = command.indexOf('\t');

        if (index == -1 && secondIndex == -1) {
            commandArray[0] = command;
            commandArray[1] = "";
        } else if (index == -1) {
            commandArray[0] = command.substring(0, secondIndex);
            commandArray[1] = command.substring(secondIndex).trim();
        } else if (secondIndex == -1) {
            commandArray[0] = command.substring(0, index);
            commandArray[1] = command.substring(index).trim();
        } else {
            int currentIndex;
            if (index > secondIndex) {
                currentIndex = secondIndex;
            } else {
                currentIndex = index;
            }

            commandArray[0] = command.substring(0, currentIndex).trim();
            commandArray[1] = command.substring(currentIndex).trim();
        }

        return commandArray;

    }
}
