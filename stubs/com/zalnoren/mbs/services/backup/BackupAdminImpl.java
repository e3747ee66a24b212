/*
 * Stand-in for the platform's backup admin service: backs up the data of bundles into one ZIP
 * archive on a stream and restores it from one. A bundle's data is its data folder in the
 * framework storage (Bundle.getDataFile("")), plus the data of each BackupProvider service the
 * bundle registered. The system bundle's data folder is left out: it holds the platform's own
 * running state (the stand-in services and the console), which goes into the archive through its
 * providers. Each data folder and each provider is a part with its own status (name, version,
 * status 0 for success or 1 for failure, cause); the last backup and restore are kept in memory.
 *
 * Entries: "backup/" first, then "data/BSN/VERSION/" followed by the folder's files under that
 * prefix, and "provider/BSN/VERSION/PID" holding a provider's data (BSN and VERSION are those of
 * the bundle; PID is the provider's service.pid, or its class name when it has none). A restore
 * reads all the saved files of a bundle's data folder, then empties the folder and writes them
 * into it; a folder with a refused entry is left as it was.
 */
package com.zalnoren.mbs.services.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class BackupAdminImpl implements BackupAdmin {
    private static final String MARKER = "backup/";
    private static final String DATA = "data";
    private static final String PROVIDER = "provider";

    private final BundleContext bc;
    private MultiBackupStatus lastBackup;
    private MultiBackupStatus lastRestore;

    public BackupAdminImpl(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Backs up all bundles. The flag is false at every caller and its meaning is not known; it
     * is not used here nor below.
     */
    public MultiBackupStatus backup(OutputStream os, boolean b) throws IOException {
        return backup(Arrays.asList(bc.getBundles()), os, b);
    }

    public synchronized MultiBackupStatus backup(List<Bundle> bundles, OutputStream os, boolean b) throws IOException {
        Status status = new Status();
        ZipOutputStream zip = new ZipOutputStream(os);
        zip.putNextEntry(new ZipEntry(MARKER));
        for (Bundle bundle : bundles) {
            String version = bundle.getVersion().toString();
            String prefix = '/' + bundle.getSymbolicName() + '/' + version + '/';
            if (bundle.getBundleId() != 0) {
                Part part = status.add(bundle.getSymbolicName(), version);
                try {
                    zip.putNextEntry(new ZipEntry(DATA + prefix));
                    File folder = bundle.getDataFile("");
                    if (null != folder) {
                        addFiles(zip, folder, DATA + prefix);
                    }
                } catch (IOException e) {
                    part.fail(e);
                }
            }
            for (ServiceReference<BackupProvider> ref : providers(bundle)) {
                BackupProvider provider = bc.getService(ref);
                try {
                    Part part = status.add(nameOf(ref, provider), version);
                    try {
                        zip.putNextEntry(new ZipEntry(PROVIDER + prefix + part.name));
                        provider.backup(zip);
                    } catch (IOException e) {
                        part.fail(e);
                    }
                } finally {
                    bc.ungetService(ref);
                }
            }
        }
        zip.finish();
        lastBackup = status;
        return status;
    }

    /** Restores every part of the archive. */
    public MultiBackupStatus restore(InputStream is, boolean b) throws IOException, BackupAdminException {
        return restore(null, is);
    }

    /** Restores the parts of the archive that belong to the given bundles. */
    public MultiBackupStatus restore(List<Bundle> bundles, InputStream is, boolean b) throws IOException, BackupAdminException {
        return restore(bundles.toArray(new Bundle[0]), is);
    }

    public synchronized MultiBackupStatus lastBackupStatus() {
        return lastBackup;
    }

    public synchronized MultiBackupStatus lastRestoreStatus() {
        return lastRestore;
    }

    /** @param bundles null for all */
    private synchronized MultiBackupStatus restore(Bundle[] bundles, InputStream is) throws IOException, BackupAdminException {
        ZipInputStream zip = new ZipInputStream(is);
        ZipEntry entry = zip.getNextEntry();
        if (null == entry || !MARKER.equals(entry.getName())) {
            throw new BackupAdminException("Not a backup archive", null);
        }
        Status status = new Status();
        lastRestore = status;
        // the data parts by their prefix, as their files come one entry after the other
        Map<String, Part> dataParts = new HashMap<String, Part>();
        while (null != (entry = zip.getNextEntry())) {
            // kind, symbolic name, version and the rest: a file's path or a provider's name
            String[] segments = entry.getName().split("/", 4);
            if (segments.length < 4 || (null != bundles && null == find(bundles, segments[1]))) {
                continue;
            }
            Bundle bundle = find(bc.getBundles(), segments[1]);
            if (DATA.equals(segments[0])) {
                String prefix = entry.getName().substring(0, entry.getName().length() - segments[3].length());
                Part part = dataParts.get(prefix);
                if (null == part) {
                    part = status.add(segments[1], segments[2]);
                    dataParts.put(prefix, part);
                    part.folder = null == bundle ? null : bundle.getDataFile("");
                    if (null == part.folder) {
                        part.fail(new BackupAdminException("Bundle " + segments[1] + " is not installed", null));
                    }
                }
                if (part.status == 0 && !entry.isDirectory()) {
                    try {
                        File file = new File(part.folder, segments[3]);
                        if (!file.toPath().normalize().startsWith(part.folder.toPath().normalize())) {
                            throw new IOException("Entry outside the data folder: " + entry.getName());
                        }
                        part.files.put(file, zip.readAllBytes());
                    } catch (IOException e) {
                        part.fail(e);
                    }
                }
            } else if (PROVIDER.equals(segments[0])) {
                Part part = status.add(segments[3], segments[2]);
                try {
                    if (!restoreProvider(bundle, segments[3], zip)) {
                        part.fail(new BackupAdminException("No backup provider " + segments[3] + " in " + segments[1], null));
                    }
                } catch (IOException e) {
                    part.fail(e);
                }
            }
        }
        // a data folder is replaced only once all its entries were read and accepted
        for (Part part : dataParts.values()) {
            if (part.status == 0) {
                deleteContents(part.folder);
                try {
                    for (Map.Entry<File, byte[]> file : part.files.entrySet()) {
                        file.getKey().getParentFile().mkdirs();
                        Files.write(file.getKey().toPath(), file.getValue());
                    }
                } catch (IOException e) {
                    part.fail(e);
                }
            }
        }
        return status;
    }

    /**
     * Hands the stream to the named provider of the bundle.
     * @return false when the bundle has no such provider
     * @throws IOException when the provider fails
     */
    private boolean restoreProvider(Bundle bundle, String name, InputStream is) throws IOException {
        for (ServiceReference<BackupProvider> ref : null == bundle ? new ArrayList<ServiceReference<BackupProvider>>() : providers(bundle)) {
            BackupProvider provider = bc.getService(ref);
            try {
                if (name.equals(nameOf(ref, provider))) {
                    provider.restore(is);
                    return true;
                }
            } finally {
                bc.ungetService(ref);
            }
        }
        return false;
    }

    private List<ServiceReference<BackupProvider>> providers(Bundle bundle) {
        List<ServiceReference<BackupProvider>> refs = new ArrayList<ServiceReference<BackupProvider>>();
        try {
            for (ServiceReference<BackupProvider> ref : bc.getServiceReferences(BackupProvider.class, null)) {
                if (bundle.equals(ref.getBundle())) {
                    refs.add(ref);
                }
            }
        } catch (InvalidSyntaxException e) {
            // there is no filter
        }
        return refs;
    }

    private static String nameOf(ServiceReference<BackupProvider> ref, BackupProvider provider) {
        Object pid = ref.getProperty(Constants.SERVICE_PID);
        return null != pid ? pid.toString() : provider.getClass().getName();
    }

    private static Bundle find(Bundle[] bundles, String symbolicName) {
        for (Bundle bundle : bundles) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (null != files) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    addFiles(zip, file, prefix + file.getName() + '/');
                } else {
                    zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                    Files.copy(file.toPath(), zip);
                }
            }
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (null != files) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    private static final class Status implements MultiBackupStatus {
        private final List<Part> parts = new ArrayList<Part>();

        synchronized Part add(String name, String version) {
            Part part = new Part(name, version);
            parts.add(part);
            return part;
        }

        public synchronized BackupStatus[] getList() {
            return parts.toArray(new BackupStatus[parts.size()]);
        }

        public synchronized int getStatus() {
            for (Part part : parts) {
                if (part.status != 0) {
                    return 1;
                }
            }
            return 0;
        }
    }

    private static final class Part implements BackupStatus {
        final String name;
        final String version;
        int status;
        Exception cause;
        /** The data folder being restored */
        File folder;
        /** The files read for the data folder, written once the whole archive is read */
        final Map<File, byte[]> files = new LinkedHashMap<File, byte[]>();

        Part(String name, String version) {
            this.name = name;
            this.version = version;
        }

        void fail(Exception e) {
            status = 1;
            cause = e;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public int getStatus() {
            return status;
        }

        public Exception getCause() {
            return cause;
        }
    }
}
