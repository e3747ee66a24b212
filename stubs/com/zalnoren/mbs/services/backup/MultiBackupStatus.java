/*
 * Stand-in for the platform's multi-part backup status: the outcome of a whole backup or restore.
 */
package com.zalnoren.mbs.services.backup;

public interface MultiBackupStatus {
    BackupStatus[] getList();

    int getStatus();
}
