/*
 * Stand-in for the platform's update manager service: flashes nothing. It checks the image folder
 * given as "image.location" (by default the folder "image" in the system bundle's data area),
 * takes the image's version from the first line of the file "version" in that folder, and keeps
 * it as the current version of the image type (1 OSGi, 2 JVM, 4 OS).
 * Before any update the current versions are those running: the framework's, the JVM's and the
 * OS's. The last update's parameters, type, version, time, status and error are kept as its status.
 */
package com.zalnoren.mbs.framework.updatemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class UpdateManagerImpl implements UpdateManager {
    static final int OSGI = 1;
    static final int JVM = 2;
    static final int OS = 4;

    private final Map<Integer, String> versions = new HashMap<Integer, String>();
    private Map<String, String> lastStatus;
    private final File defaultLocation;

    public UpdateManagerImpl(BundleContext bc) {
        versions.put(OSGI, bc.getBundle().getVersion().toString());
        versions.put(JVM, System.getProperty("java.version"));
        versions.put(OS, System.getProperty("os.version"));
        defaultLocation = bc.getDataFile("image");
    }

    public synchronized void updateImage(Map params, int type) throws Exception {
        Map<String, String> status = new HashMap<String, String>();
        if (null != params) {
            for (Object key : params.keySet()) {
                status.put(String.valueOf(key), String.valueOf(params.get(key)));
            }
        }
        status.put("type", type == OSGI ? "osgi" : type == JVM ? "jvm" : "os");
        status.put("time", String.valueOf(new Date()));
        try {
            File folder = status.containsKey("image.location") ? new File(status.get("image.location")) : defaultLocation;
            if (!folder.isDirectory()) {
                throw new FileNotFoundException("Image folder not found: " + folder);
            }
            File versionFile = new File(folder, "version");
            if (!versionFile.isFile()) {
                throw new FileNotFoundException("Image folder has no version file: " + versionFile);
            }
            String version;
            try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
                version = reader.readLine();
            }
            if (null == version || version.trim().isEmpty()) {
                throw new IOException("Version file is empty: " + versionFile);
            }
            versions.put(type, version.trim());
            status.put("version", version.trim());
            status.put("status", "success");
        } catch (Exception e) {
            status.put("status", "failed");
            status.put("error", e.getMessage());
            throw e;
        } finally {
            lastStatus = status;
        }
    }

    public synchronized String getCurrentImageVersion(int type) {
        return versions.get(type);
    }

    public int getSupportedActions() {
        return OSGI | JVM | OS;
    }

    public synchronized Map getLastUpdateStatus() {
        return null == lastStatus ? null : new HashMap<String, String>(lastStatus);
    }
}
