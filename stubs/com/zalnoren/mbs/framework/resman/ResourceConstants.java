/*
 * Stand-in for the platform's resource manager constants: a holder of constants; no member is used.
 */
package com.zalnoren.mbs.framework.resman;

public interface ResourceConstants {
}
