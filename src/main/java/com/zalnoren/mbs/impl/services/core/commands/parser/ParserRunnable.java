package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Class wrapping and executing a parser command.
 */
class ParserRunnable
      implements Runnable {
   
   /**
    *  The user commands implementation
    */
   private final PluggableCommands commands;
	/**
	 * The command to execute
	 */
	private final String command;
	/**
	 * The command arguments
	 */
	private final String[] params;
	/**
	 * Receives both the command output and any error report.
	 */
	private final PrintStream writer;
        /**
         * The full command
         */
	private final String fullCommand;
	/**
	 * The Parser Service instance.
	 */
	private final ParserServiceImpl parser;
	
	/**
	 * Creates a new Parser Runnable
	 */
        public ParserRunnable(PluggableCommands commands, String command,
			String[] params, PrintStream writer, String fullCommand,
			ParserServiceImpl parser) {
            
                this.commands = commands;
		this.command = command;
		this.params = params;
		this.fullCommand = fullCommand;
		this.parser = parser;
                this.writer = writer;
		
	}
	
	/**
	 * Executes the parser command
	 */
	public void run() {
            try {
                    // Catches Throwable, so any failure of the command, including an Error, is
                    // printed to the writer instead of escaping the worker thread.
                    commands.executeCommand(command,params, writer);
		} catch (Throwable th) {
			writer.println("Unexpected error has occurred :");
			writer.println("  " + th.getMessage());
			// The stack trace is printed unless "mbs.parser.debug" equals "false" ignoring case.
			// An unset property still prints it.
			if (!"false".equalsIgnoreCase(PropertyUtils.getProperty(parser.bc, "mbs.parser.debug", null))) {
				th.printStackTrace(writer);
			}
		} finally {
			// Runs on success and on failure, so the parser's record of this runnable is always
			// removed.
			parser.removeRunnable(this);
		}
	}
	
	/**
	 * Gets the full input command
	 * 
	 * @return the executed command
	 */
	public final String toString() {
		// Returns the whole input line, not just the command name.
		return fullCommand;
	}
}
