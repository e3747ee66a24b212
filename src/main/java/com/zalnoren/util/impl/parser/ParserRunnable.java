package com.zalnoren.util.impl.parser;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Runs one command of a PluggableCommands group on behalf of the parser and reports any Throwable
 * to the writer.
 */
class ParserRunnable implements Runnable {
    private final PluggableCommands commands;
    private final String command;
    private final String[] params;
    private final PrintStream writer;
    private final String fullCommand;
    private final ParserServiceImpl parser;
    
    public ParserRunnable(PluggableCommands commands,
            String command, String[] params, PrintStream writer,
            String fullCommand, ParserServiceImpl parser) {
        this.commands = commands;
        this.command = command;
        this.params = params;
        this.fullCommand = fullCommand;
        this.parser = parser;
        this.writer = writer;
    }
    
    public void run() {
        // any error thrown by the command (e.g. NoClassDefFoundError) is
        // caught and reported to the writer

        try {
            // resman is optional; when present, the context is switched to the command object
            // before it runs.
            if (null != this.parser.resman) {
                //Set the context
                this.parser.resman.switchToObjectContext(this.commands);
            }
            
            // removeRunnable in the finally block runs even when the command throws, so the queue
            // entry is always dropped.
            commands.executeCommand(command, params, this.writer);
        } catch (Throwable th) {
            this.writer.println("Unexpected error has occurred :");

            this.writer.println("  " + th.getMessage());

            // prints stack trace if 'mbs.parser.debug' is true or if it is not
            // set
            if (!"false".equalsIgnoreCase(PropertyUtils.getProperty(this.parser.bc,
                        "mbs.parser.debug", null))) {
                // Only a value equal to "false", ignoring case, hides the trace; "FALSE" hides it,
                // while "no" or an unset property still prints it.
                th.printStackTrace(this.writer);
            }
        } finally {
            //remove from the threads queue
            this.parser.removeRunnable(this);
        }
    }
    
    /**
     * Returns the full command string given at construction.
     */
    public final String toString() {
        return this.fullCommand;
    }
}
