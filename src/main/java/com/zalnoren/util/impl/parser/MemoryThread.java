package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;

/**
 * Prints used, total and free memory every timeout milliseconds until changeRunningState() is
 * called.
 */
class MemoryThread implements Runnable {
    private boolean waiting = false;
    private boolean keepRunning = true;
    private int timeout = 3000; //in ms
    ParserServiceImpl parserService;

    /**
     * Creates the cycle that monitors the free memory in the system
     */
    MemoryThread(int timeout, ParserServiceImpl parserService) {
        this.parserService = parserService;
        this.timeout = timeout;
    }

    /**
     * Monitor the memory and print out collected info until stopped
     */
    public void run() {
        PrintStream output = parserService.getOutput();
        
        while (keepRunning) {
            System.gc(); // Enforce System GC
            System.gc();

            // Used is total minus free; for example, 64000000 total and 24000000 free gives
            // 40000000 used.
            long totalMemory = ParserServiceImpl.rt.totalMemory();
            long freeMemory = ParserServiceImpl.rt.freeMemory();
            long memoryUsage = totalMemory - freeMemory;

            output.println();
            output.println("Memory Type  Value");
            PCommandsUtils.printChars(output, '-', 19, true);

            output.print("Used");

            // The last argument is the label's length: 4 for "Used", 5 for "Total".
            PCommandsUtils.printSpaces(output, 13, 4);
            PCommandsUtils.fillColumn(output, 14, String.valueOf(memoryUsage));

            output.print("Total");
            PCommandsUtils.printSpaces(output, 13, 5);
            PCommandsUtils.fillColumn(output, 14, String.valueOf(totalMemory));

            output.print("Free");
            PCommandsUtils.printSpaces(output, 13, 4);
            PCommandsUtils.fillColumn(output, 14, String.valueOf(freeMemory));

            // calls the parser without a command
            parserService.parseCommand(null);

            //wait for specified period of time
            
            synchronized (this) {
                // waiting is set under the same lock changeRunningState() takes, so a stop during
                // the wait wakes it at once. A stop made earlier is seen before waiting.
                waiting = true;
                
                try {
                    // An interrupt only ends this wait; the loop goes on while keepRunning is
                    // true.
                    if (this.keepRunning) this.wait(this.timeout);
                } catch (Exception exc) { /* N/A */ }
                
                waiting = false;
            }
        }
    }

    /**
     * keepRunning is never set back to true, so a stopped instance cannot run again.
     */
    final void changeRunningState() {
        synchronized (this) {
            // stops the memory thread from running
            keepRunning = false;

            if (waiting) {
                this.notifyAll();
            }
        }
    }

    final boolean getRunningState() {
        return keepRunning;
    }
}
