/*
 * Stand-in for the platform's backup provider type: a service whose data goes into a backup.
 */
package com.zalnoren.mbs.services.backup;

public interface BackupProvider {
}
