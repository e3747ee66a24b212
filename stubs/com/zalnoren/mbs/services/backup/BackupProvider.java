/*
 * Stand-in for the platform's backup provider type: a service whose data goes into a backup.
 * The backup admin stand-in asks each provider registered by a bundle it backs up for its data,
 * and hands that data back to the provider on restore.
 */
package com.zalnoren.mbs.services.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BackupProvider {
    /** Writes the provider's data to the stream, leaving it open. */
    void backup(OutputStream os) throws IOException;

    /** Replaces the provider's data by the data read from the stream, leaving it open. */
    void restore(InputStream is) throws IOException;
}
