/*
 * Stand-in for the platform's log reference: writes through slf4j.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
    private final Logger logger;

    public Log(BundleContext bc) {
        logger = LoggerFactory.getLogger(bc != null ? bc.getBundle().getSymbolicName() : "log");
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
