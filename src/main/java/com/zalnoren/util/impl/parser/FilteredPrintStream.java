/*
 * Collects text printed to it in a buffer and, at each println or flush, forwards the buffered
 * line to the wrapped stream only if it contains the filter text set by setOptions. Text printed
 * without a later println or flush stays in the buffer and is not written. With no filter every
 * line passes through unchanged.
 */
package com.zalnoren.util.impl.parser;

import java.io.PrintStream;

public class FilteredPrintStream extends PrintStream{

    private PrintStream writer;
    private StringBuffer buffer;
    private String filter;
    private boolean ignoreCase; 
        
    public FilteredPrintStream(PrintStream writer){
    	super(writer);
        this.writer = writer;
        buffer = new StringBuffer();
    }
    
    /**
     * Special options used only for filtering.
     *
     * @param flt String to look in the output
     * @param ignoreCase do we consider different capitalization
     */
    public void setOptions(String flt, boolean ignoreCase){
    	this.ignoreCase = ignoreCase;
        // A null or empty filter turns filtering off, since printIfMatches then forwards every
        // line.
        if(flt == null || flt.length() == 0){
            filter = null;
        }else{
            filter = flt;
        }
    }
    
    private final void printIfMatches(){
        String line = buffer.toString();
        // A case-sensitive match is tried first; only with ignoreCase are both sides lowercased,
        // so the filter Bundle matches the line bundle id only when ignoreCase is true.
        if(filter == null || 0 <= line.indexOf(filter)||
        		(ignoreCase && 0 <= line.toLowerCase().indexOf(filter.toLowerCase()))){
            writer.print(line);
        }
        
    }

	public void flush() {
		printIfMatches();
		writer.flush();
		buffer.setLength(0);
	}

	public void close() {
		flush();
		writer.close();
	}

	public void print(boolean b) {
		buffer.append(b);
	}

	public void print(char c) {
		buffer.append(c);
	}

	public void print(char[] s) {
		buffer.append(s);
	}

	public void print(double d) {
		buffer.append(d);
	}

	public void print(float f) {
		buffer.append(f);
	}

	public void print(int i) {
		buffer.append(i);
	}

	public void print(long l) {
		buffer.append(l);
	}

	public void print(Object o) {
		buffer.append(o);
	}

	public void print(String s) {
		buffer.append(s);
	}

	public void println() {
		// The separator is added before matching, so it is forwarded with the line, and the buffer
		// is cleared afterwards so the next line starts empty.
		buffer.append(System.lineSeparator());
		printIfMatches();
		buffer.setLength(0);
	}

	public void println(boolean b) {
		print(b);
		println();
	}

	public void println(char c) {
		print(c);
		println();
	}

	public void println(char[] s) {
		print(s);
		println();
	}

	public void println(double d) {
		print(d);
		println();
	}

	public void println(float f) {
		print(f);
		println();
	}

	public void println(int i) {
		print(i);
		println();
	}

	public void println(long l) {
		print(l);
		println();
	}

	public void println(Object o) {
		print(o);
		println();
	}

	public void println(String s) {
		print(s);
		println();
	}
}
