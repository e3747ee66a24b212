/*
 * Stand-in for the platform's memory commands service of one particular JVM: no implementation is registered; callers fall back to the JVM's own figures.
 */
package com.zalnoren.mbs.framework.resman.j9;

import java.io.PrintStream;

public interface MemoryCommands {
    void printAllMemorySpaceSegments(PrintStream out);
}
