/*
 * Stand-in for the platform's security utilities: gets services in a privileged block,
 * optionally with the access control context of the creator.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SecurityUtil {
    private final AccessControlContext context;

    public SecurityUtil(boolean getContext) {
        context = getContext ? AccessController.getContext() : null;
    }

    public Object getService(final ServiceReference ref, final BundleContext bc) {
        PrivilegedAction<Object> action = new PrivilegedAction<Object>() {
            public Object run() {
                return bc.getService(ref);
            }
        };
        return context != null ? AccessController.doPrivileged(action, context) : AccessController.doPrivileged(action);
    }
}
