/*
 * Stand-in for the platform's framework access service, doing its work through Apache Felix:
 * installs a jar or folder in place through Felix's "reference:" locations (with -d the bundle's
 * data folder in the Felix storage area is a link to a "data" folder next to the jar), updates a
 * bundle keeping or deleting its data files, tells the lazy state of a bundle (3 = started with
 * its lazy activation policy and waiting for its first class load), removes folders of the
 * storage area that belong to no bundle, keeps the debug levels switched on, writes a thread dump
 * on flush, and keeps bundles whose resolving is disabled out of the resolver (as its
 * ResolverHookFactory service).
 */
package com.zalnoren.mbs.framework.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

public class FrameworkAccessImpl implements FrameworkAccess, ResolverHookFactory {
    /** The lazy state of a bundle started lazily and waiting for its first class load. */
    static final int LAZY = 3;
    static final int MAX_DEBUG_LEVEL = 24;

    private final BundleContext bc;
    /** The Felix storage area: the folder of the "bundle<ID>" folders. */
    private final File storage;
    private final Set<Integer> debugLevels = new TreeSet<Integer>();
    private final Set<Long> unresolvable = ConcurrentHashMap.newKeySet();

    public FrameworkAccessImpl(BundleContext bc) {
        this.bc = bc;
        // the system bundle's data folder is "bundle0" in the storage area
        storage = bc.getDataFile("").getAbsoluteFile().getParentFile();
    }

    /**
     * Installs the jar or folder at the location (a path or a file: URL) without copying it.
     * When mainStorage is false, the data folder of the bundle is the folder "data" next to it.
     */
    public Bundle installBundleFromFile(String location, boolean mainStorage) throws Exception {
        if (location.indexOf(':') > 1 && !location.startsWith("file:")) {
            throw new IllegalArgumentException("Only a file or folder can be installed from file: " + location);
        }
        File file = location.startsWith("file:") ? new File(new URI(location)) : new File(location);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath() + " does not exist");
        }
        file = file.getAbsoluteFile();
        Bundle bundle = bc.installBundle("reference:" + file.toURI());
        if (!mainStorage) {
            File data = new File(file.getParentFile(), "data");
            data.mkdirs();
            Path link = dataFolder(bundle).toPath();
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, data.toPath());
            }
        }
        return bundle;
    }

    /**
     * Updates the bundle from its own location, or from the given path or URL. Without keepFiles
     * the bundle is stopped and its data files are deleted before the update, then it is started
     * again as it was.
     */
    public void updateBundle(Bundle bundle, String location, boolean keepFiles, PrintStream out) throws BundleException {
        if (bundle.getBundleId() == 0) {
            throw new BundleException("Command not applicable for the System Bundle.");
        }
        InputStream in = null;
        if (null != location) {
            try {
                in = location.indexOf(':') > 1 ? new URL(location).openStream() : new FileInputStream(location);
            } catch (IOException e) {
                throw new BundleException("Cannot read " + location + ": " + e, BundleException.READ_ERROR, e);
            }
        }
        int state = bundle.getState();
        boolean lazy = getLazyState(bundle) == LAZY;
        if (!keepFiles) {
            if (state == Bundle.ACTIVE || state == Bundle.STARTING) {
                bundle.stop(Bundle.STOP_TRANSIENT);
            }
            deleteContents(dataFolder(bundle).toPath(), out);
        }
        bundle.update(in);
        if (!keepFiles && (state == Bundle.ACTIVE || state == Bundle.STARTING)) {
            bundle.start(Bundle.START_TRANSIENT | (lazy ? Bundle.START_ACTIVATION_POLICY : 0));
        }
        out.println("Bundle #" + bundle.getBundleId() + " " + bundle.getSymbolicName() + " updated from "
                + (null == location ? bundle.getLocation() : location)
                + (keepFiles ? ", its data files were kept." : ", its data files were deleted."));
    }

    /**
     * Removes the folders of the storage area that belong to no installed bundle and to no
     * uninstalled bundle still in use.
     */
    public void clearStorageGarbage(PrintStream out) {
        Collection<Bundle> pending = bc.getBundle(0).adapt(FrameworkWiring.class).getRemovalPendingBundles();
        int removed = 0;
        File[] files = storage.listFiles();
        for (File f : null == files ? new File[0] : files) {
            if (!f.isDirectory() || !f.getName().matches("bundle\\d+")) {
                continue;
            }
            long id = Long.parseLong(f.getName().substring("bundle".length()));
            boolean used = null != bc.getBundle(id);
            for (Bundle b : pending) {
                used |= b.getBundleId() == id;
            }
            if (!used) {
                try {
                    deleteContents(f.toPath(), out);
                    Files.delete(f.toPath());
                    out.println("Removed unused storage folder " + f.getPath());
                    removed++;
                } catch (IOException e) {
                    out.println("Cannot remove " + f.getPath() + ": " + e);
                }
            }
        }
        out.println(removed + " unused storage folder(s) removed.");
    }

    /**
     * Writes the stack of every thread and the state of every bundle to a new file in the folder
     * "dumps" of the storage area.
     */
    public void flushDumps() {
        File dir = bc.getDataFile("dumps");
        dir.mkdirs();
        File file = new File(dir, "dump-" + System.currentTimeMillis() + ".txt");
        try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
            for (Bundle b : bc.getBundles()) {
                w.println("Bundle " + b.getBundleId() + " " + b.getSymbolicName() + " state " + b.getState());
            }
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                w.println();
                w.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
                for (StackTraceElement s : e.getValue()) {
                    w.println("    at " + s);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Switches on the given levels (1 to 24); "0" switches all off. Prints the levels on.
     * @return true if any level is on
     */
    public synchronized boolean debug(String[] levels, PrintStream out) {
        for (String level : levels) {
            if (level.startsWith("-")) {
                continue; // options are the caller's
            }
            int n;
            try {
                n = Integer.parseInt(level);
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (n == 0) {
                debugLevels.clear();
            } else if (n > 0 && n <= MAX_DEBUG_LEVEL) {
                debugLevels.add(n);
            } else {
                out.println("Unsupported parameter: " + level + ".");
            }
        }
        if (!debugLevels.isEmpty()) {
            out.println("Framework debug levels on: " + debugLevels);
        }
        return !debugLevels.isEmpty();
    }

    /**
     * @return true if the bundle registering the service is waiting for its first class load
     */
    public boolean isLazyServiceReferenced(ServiceReference ref) {
        Bundle b = ref.getBundle();
        return null != b && getLazyState(b) == LAZY;
    }

    /**
     * @return 3 when the bundle was started with its lazy activation policy and waits for its
     * first class load, else 0
     */
    public int getLazyState(Bundle b) {
        String policy = b.getHeaders().get(Constants.BUNDLE_ACTIVATIONPOLICY);
        BundleStartLevel bsl = b.adapt(BundleStartLevel.class);
        return b.getState() == Bundle.STARTING && null != policy && policy.trim().startsWith(Constants.ACTIVATION_LAZY)
                && null != bsl && bsl.isActivationPolicyUsed() ? LAZY : 0;
    }

    /**
     * Allows or forbids resolving of the bundle; a bundle already resolved stays so until it is
     * refreshed.
     */
    public void setResolvable(boolean resolvable, Bundle b) throws Exception {
        if (resolvable) {
            unresolvable.remove(b.getBundleId());
        } else {
            unresolvable.add(b.getBundleId());
        }
    }

    /**
     * Felix drops the capabilities of all resolved bundles from a resolve in which filterResolvable
     * removed a candidate, so a disabled bundle is kept out through the matches: its requirements
     * match nothing and, while unresolved, it matches no requirement. A resolve asked only for
     * disabled bundles is refused, which covers those without requirements too.
     */
    public ResolverHook begin(final Collection<BundleRevision> triggers) {
        return new ResolverHook() {
            public void filterResolvable(Collection<BundleRevision> candidates) {
                if (triggers.stream().allMatch(r -> isDisabled(r))) {
                    candidates.removeAll(triggers);
                }
            }

            public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisions) {
            }

            public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
                boolean disabled = isDisabled(requirement.getRevision());
                candidates.removeIf(c -> disabled || (null == c.getRevision().getWiring() && isDisabled(c.getRevision())));
            }

            public void end() {
            }
        };
    }

    private boolean isDisabled(BundleRevision r) {
        return unresolvable.contains(r.getBundle().getBundleId());
    }

    /** @return the data folder of the bundle in the Felix storage area */
    private File dataFolder(Bundle b) {
        return new File(new File(storage, "bundle" + b.getBundleId()), "data");
    }

    /** Deletes what the folder (or the folder a link points to) holds; links inside are not followed. */
    private static void deleteContents(Path dir, PrintStream out) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try {
            final Path root = dir.toRealPath();
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    if (!d.equals(root)) {
                        Files.delete(d);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            out.println("Cannot delete the files of " + dir + ": " + e);
        }
    }
}
