/*
 * Stand-in for the product's class-to-bundle lookup: the console and the stand-ins are loaded from
 * the launcher's class path and run as system bundle activators, so FrameworkUtil.getBundle gives
 * the system bundle for their classes (found by FrameworkUtil through META-INF/services).
 */
package com.zalnoren.launcher;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class SystemBundleUtilHelper implements FrameworkUtilHelper {
    /** The system bundle of the framework started last. */
    static volatile Bundle systemBundle;

    public Optional<Bundle> getBundle(Class<?> clazz) {
        return clazz.getClassLoader() == SystemBundleUtilHelper.class.getClassLoader()
                ? Optional.ofNullable(systemBundle) : Optional.<Bundle>empty();
    }
}
