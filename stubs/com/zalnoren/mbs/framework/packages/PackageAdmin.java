/*
 * Stand-in for the platform's extended PackageAdmin service: the framework's PackageAdmin with a package report.
 */
package com.zalnoren.mbs.framework.packages;

import java.io.IOException;
import java.io.PrintStream;

public interface PackageAdmin extends org.osgi.service.packageadmin.PackageAdmin {
    void getPackage(String name, PrintStream out) throws IOException;
}
