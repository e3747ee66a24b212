/*
 * Stand-in for the platform's backup admin error: a failed backup or restore.
 */
package com.zalnoren.mbs.services.backup;

public class BackupAdminException extends Exception {
    private static final long serialVersionUID = 1L;

    public BackupAdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
