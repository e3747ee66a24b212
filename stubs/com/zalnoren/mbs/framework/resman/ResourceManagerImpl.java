/*
 * Stand-in for the platform's resource manager service: one resource context per bundle, named
 * by the bundle's location, or one per group of bundles, named by the group that the bundles'
 * Resource-Group manifest header gives. A thread is in the context it was last switched to; a
 * thread never switched is in the system bundle's context. The usage of a context is what the
 * JVM can tell: its threads, their CPU time and the size of its bundles' data folders. Memory,
 * sockets, open files and writes cannot be told apart per context by the JVM, so they are 0.
 * The policy is kept in the file resman.policy of the framework storage; it is not enforced.
 */
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ResourceManagerImpl implements ResourceManager {
    /** The manifest header that puts a bundle in a group context of that name. */
    static final String GROUP_HEADER = "Resource-Group";

    private final BundleContext bc;
    private final File policyFile;
    private final ExternalizableDictionary policy = new ExternalizableDictionary();
    /** The context of each thread that was switched; a thread that ends drops out. */
    private final Map<Thread, String> threadContexts = Collections.synchronizedMap(new WeakHashMap<Thread, String>());

    public ResourceManagerImpl(BundleContext bc) throws Exception {
        this.bc = bc;
        policyFile = bc.getDataFile("resman.policy");
        if (policyFile.exists()) {
            try (InputStream in = new FileInputStream(policyFile)) {
                policy.readObject(in);
            }
        }
    }

    /**
     * @return the contexts of the installed bundles, in bundle ID order
     */
    public String[] listContextNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Bundle b : bc.getBundles()) {
            names.add(getBundleContextName(b.getLocation()));
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return the bundle's group, or its location when it has a context of its own
     */
    public String getBundleContextName(String location) {
        Bundle b = bc.getBundle(location);
        String group = null == b ? null : b.getHeaders().get(GROUP_HEADER);
        return null == group ? location : group;
    }

    public String getContextName(Thread thread) {
        String context = threadContexts.get(thread);
        return null != context ? context : getBundleContextName(bc.getBundle(0).getLocation());
    }

    /**
     * @return the policy keys of the context without their prefix, e.g. "maxThreads"
     */
    public Dictionary getResourceRequirements(String context) {
        Bundle b = bc.getBundle(context);
        String prefix = "mbs.resman." + (null != b ? b.getSymbolicName() : "group." + context) + ".";
        Hashtable<String, String> requirements = new Hashtable<String, String>();
        synchronized (policy) {
            for (Map.Entry<Object, Object> e : policy.entrySet()) {
                String key = (String) e.getKey();
                if (key.startsWith(prefix)) {
                    requirements.put(key.substring(prefix.length()), (String) e.getValue());
                }
            }
        }
        return requirements;
    }

    public ExternalizableDictionary getResourceAllocations(String context) {
        List<Thread> threads = getThreads(context);
        float cpu = 0;
        for (Thread t : threads) {
            cpu += getCpuUsage(t);
        }
        long disk = 0;
        for (Bundle b : bc.getBundles()) {
            if (context.equals(getBundleContextName(b.getLocation()))) {
                disk += size(b.getDataFile(""));
            }
        }
        ExternalizableDictionary allocations = new ExternalizableDictionary();
        allocations.put("cpu_usage", String.valueOf(cpu));
        allocations.put("mem_used", "0");
        allocations.put("num_threads", String.valueOf(threads.size()));
        allocations.put("num_sockets", "0");
        allocations.put("disk_usage", String.valueOf(disk));
        allocations.put("open_files", "0");
        allocations.put("write_count", "0");
        return allocations;
    }

    /**
     * @return the bytes of the files under the folder
     */
    private static long size(File folder) {
        if (null == folder || !folder.exists()) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    public List<Thread> getThreads(String context) {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (context.equals(getContextName(t))) {
                threads.add(t);
            }
        }
        return threads;
    }

    /**
     * @return the thread's CPU time as a percentage of the JVM's uptime
     */
    public float getCpuUsage(Thread thread) {
        long nanos = ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        return nanos <= 0 || uptime <= 0 ? 0 : nanos / (uptime * 10000f);
    }

    public ExternalizableDictionary getPolicy() {
        return policy;
    }

    /**
     * Merges the keys into the policy and stores it.
     */
    public boolean addPolicy(ExternalizableDictionary added) {
        synchronized (policy) {
            policy.putAll(added);
            store();
        }
        return true;
    }

    /**
     * @return true when one of the keys was in the policy
     */
    public boolean removePolicy(String[] keys) {
        boolean changed = false;
        synchronized (policy) {
            for (String key : keys) {
                changed |= null != policy.remove(key);
            }
            if (changed) {
                store();
            }
        }
        return changed;
    }

    private void store() {
        try (OutputStream out = new FileOutputStream(policyFile)) {
            policy.writeObject(out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store the resource policy: " + e, e);
        }
    }

    /**
     * Moves the calling thread to the context of the bundle whose class loader loaded the
     * object's class; classes of the framework's class path belong to the system bundle.
     * @return the context switched to
     */
    public String switchToObjectContext(Object object) {
        Bundle b = FrameworkUtil.getBundle(object.getClass());
        String context = getBundleContextName((null != b ? b : bc.getBundle(0)).getLocation());
        threadContexts.put(Thread.currentThread(), context);
        return context;
    }

    public void switchToBundleContext(Bundle bundle) {
        threadContexts.put(Thread.currentThread(), getBundleContextName(bundle.getLocation()));
    }
}
