package com.zalnoren.util.parser;

import java.io.OutputStream;

/**
 * The console parser: runs command lines and prints their output to its output stream.
 */
public interface ParserService {

    /**
     * Sets the stream that the output of the following commands goes to.
     */
    void setOutputStream(OutputStream output);

    /**
     * Parses and runs one command line.
     */
    void parseCommand(String command);
}
