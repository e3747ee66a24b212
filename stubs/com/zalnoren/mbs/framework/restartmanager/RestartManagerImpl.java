/*
 * Stand-in for the platform's restart manager service: restarts nothing. It records each restart
 * asked for as the current restart (the one in progress) and moves the one it replaces to the last
 * restart; it supports the framework restart (type 1) with factory reset (flag 1) and the OS
 * restart (type 2) with factory reset (flag 0x8000).
 */
package com.zalnoren.mbs.framework.restartmanager;

public class RestartManagerImpl implements RestartManager {
    static final int FRAMEWORK = 1;
    static final int OS = 2;
    static final int FRAMEWORK_RESET = 1;
    static final int OS_RESET = 0x8000;

    private RestartInfo current;
    private RestartInfo last;

    public synchronized void restart(int type, int flags, String reason) {
        last = current;
        current = new Info(type, flags, reason, System.currentTimeMillis());
    }

    public int getSupportedTypes() {
        return FRAMEWORK | OS;
    }

    /**
     * @return the flags supported by the given restart types, or -1 when a type is not supported
     */
    public int getSupportedParameters(int type) {
        if (0 == type || 0 != (type & ~getSupportedTypes())) {
            return -1;
        }
        return (0 != (type & FRAMEWORK) ? FRAMEWORK_RESET : 0) | (0 != (type & OS) ? OS_RESET : 0);
    }

    public synchronized RestartInfo getCurrentRestartInfo() {
        return current;
    }

    public synchronized RestartInfo getLastRestartInfo() {
        return last;
    }

    static class Info implements RestartInfo {
        private final int type;
        private final int parameters;
        private final String reason;
        private final long timestamp;

        Info(int type, int parameters, String reason, long timestamp) {
            this.type = type;
            this.parameters = parameters;
            this.reason = reason;
            this.timestamp = timestamp;
        }

        public int getType() {
            return type;
        }

        public int getParameters() {
            return parameters;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /** A recorded restart is never carried out, so it cannot fail. */
        public String getError() {
            return null;
        }

        public String getReason() {
            return reason;
        }
    }
}
