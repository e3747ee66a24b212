/*
 * Stand-in for the platform's backup admin service: backs up and restores the data of bundles.
 */
package com.zalnoren.mbs.services.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.osgi.framework.Bundle;

public interface BackupAdmin {
    MultiBackupStatus backup(OutputStream os, boolean b) throws IOException, BackupAdminException;

    MultiBackupStatus backup(List<Bundle> bundles, OutputStream os, boolean b) throws IOException, BackupAdminException;

    MultiBackupStatus restore(InputStream is, boolean b) throws IOException, BackupAdminException;

    MultiBackupStatus restore(List<Bundle> bundles, InputStream is, boolean b) throws IOException, BackupAdminException;

    MultiBackupStatus lastBackupStatus();

    MultiBackupStatus lastRestoreStatus();
}
