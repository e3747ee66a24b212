/*
 * Stand-in for the platform's framework access service: the framework-internal operations that the console's commands call.
 */
package com.zalnoren.mbs.framework.access;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public interface FrameworkAccess {
    Bundle installBundleFromFile(String location, boolean mainStorage) throws Exception;

    void updateBundle(Bundle bundle, String location, boolean keepFiles, PrintStream out) throws BundleException;

    void clearStorageGarbage(PrintStream out);

    void flushDumps();

    boolean debug(String[] levels, PrintStream out);

    boolean isLazyServiceReferenced(ServiceReference ref);

    int getLazyState(Bundle bundle);

    void setResolvable(boolean resolvable, Bundle bundle) throws Exception;
}
