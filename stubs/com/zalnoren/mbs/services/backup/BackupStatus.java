/*
 * Stand-in for the platform's backup status: the outcome of one part of a backup or restore.
 */
package com.zalnoren.mbs.services.backup;

public interface BackupStatus {
    String getName();

    String getVersion();

    int getStatus();

    Exception getCause();
}
