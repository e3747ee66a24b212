package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Displays the memory report
 */
class MemoryThread implements Runnable {

	/**
	 *  Shows whether the Memory Thread is waiting for timeout
	 */
	private boolean waiting = false;

	/**
	 * keepRunning Shows whether the Memory Thread should continue running or not.
	 */
	private boolean keepRunning=true;

	/**
	 * timeout period in milli seconds.
	 */
	private int  timeout=3000;

	/**
	 *  the logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(MemoryThread.class.getName());

        /**
         * ParserServiceImpl for the thread
         */
	ParserServiceImpl parserService;

	/**
	 *  Creates the memory report thread
	 *  
	 *  @param timeout the period between reports in milli seconds
	 *  @param parserService the parser service used for output
	 * 
	 */
	MemoryThread(int timeout, ParserServiceImpl parserService){
		this.parserService = parserService;
		// A timeout of 0 makes wait() block until changeRunningState, so only one report is
		// printed.
		this.timeout=timeout;
	}

	/**
	 *  Prints the memory report periodically until stopped
	 *
	 */
	public void run() {
		PrintStream output = parserService.getOutput();
		while (keepRunning) {
			// Collects garbage first so that the used figure leans toward live objects.
			System.gc();
			long totalMemory= ParserServiceImpl.rt.totalMemory();
			long freeMemory =ParserServiceImpl.rt.freeMemory();
			// For example, a total of 64000000 and free of 20000000 gives a used value of 44000000
			// bytes.
			long memoryUsage =totalMemory - freeMemory;
			output.println();
			output.println("Memory Type  Value");
			PCommandsUtils.printChars(output, '-', 19, true);
			output.print("Used");PCommandsUtils.printSpaces(output, 13,4);PCommandsUtils.fillColumn(output, 14, String.valueOf(memoryUsage) );
			output.print("Total");PCommandsUtils.printSpaces(output, 13,5);PCommandsUtils.fillColumn(output, 14, String.valueOf(totalMemory) );
			output.print("Free");PCommandsUtils.printSpaces(output, 13,4);PCommandsUtils.fillColumn(output, 14, String.valueOf(freeMemory) );
			parserService.parseCommand(null);
			// waiting is only changed under this monitor, so changeRunningState notifies only
			// while the thread is inside wait(). A stop request made before this block is seen
			// here, and the thread does not wait at all.
			synchronized(this) {
				waiting = true;
				try {
					if (keepRunning) wait(timeout);
				} catch (Exception exc) {
					// An interrupt ends the reports at once, while other exceptions from wait()
					// are ignored.
					if (exc instanceof InterruptedException) {
						LOGGER.warn("Memory thread interrupted", exc);
						break; 
					}
				} finally {
					waiting = false;
				}
			}
		}
	}


	/**
	 *  Changes whether the thread should continue running
	 */
	final void changeRunningState() {
		synchronized(this) {
			keepRunning =false;
			if (waiting) {
				notifyAll();
			}
		}//end of sync block
	}

	/**
	 *  Retrieves whether the thread should continue running
	 * 
	 *  @return <code>true</code> if the thread should continue running;
	 * <code>false</code> otherwise.
	 */
	final boolean getRunningState() {
		return keepRunning;
	}
}
