/*
 * Stand-in for the platform's fault manager service: appends each fault (time, action, message) to
 * the log file it is given and passes the restart actions to the registered restart manager:
 * 1 framework restart, 2 framework clean restart (with framework factory reset), 3 OS restart,
 * 4 OS clean restart (with OS factory reset). Any other action is only logged.
 */
package com.zalnoren.mbs.framework.fm;

import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class FaultManagerImpl implements FaultManager {
    /** type and flags of RestartManager.restart for the actions 1 to 4 */
    private static final int[][] RESTARTS = { { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 0x8000 } };

    private final BundleContext bc;
    private final File log;

    public FaultManagerImpl(BundleContext bc, File log) {
        this.bc = bc;
        this.log = log;
    }

    public void fault(int action, String message) {
        synchronized (this) {
            try (Writer writer = new FileWriter(log, true)) {
                writer.write(new Date() + " action " + action + ": " + message + System.lineSeparator());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (action < 1 || action > RESTARTS.length) {
            return;
        }
        ServiceReference<RestartManager> ref = bc.getServiceReference(RestartManager.class);
        RestartManager restartManager = null == ref ? null : bc.getService(ref);
        if (null != restartManager) {
            restartManager.restart(RESTARTS[action - 1][0], RESTARTS[action - 1][1], message);
            bc.ungetService(ref);
        }
    }
}
