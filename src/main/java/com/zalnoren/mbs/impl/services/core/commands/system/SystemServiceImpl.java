package com.zalnoren.mbs.impl.services.core.commands.system;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Provides access to the Platform Specific settings and details.
 */
public class SystemServiceImpl {
    /**
     * THREADS/CLASSPATH/MEMORY select runtime info while FRAMEWORK/JVM/OS/ALL select property
     * sets; the two groups reuse the same numbers, so a constant is only meaningful with its own
     * method.
     */
    public static final byte THREADS  = 0x00;
    public static final byte CLASSPATH = 0x01;
    public static final byte MEMORY   = 0x02;

    public static final byte FRAMEWORK = 0x00;
    public static final byte JVM      = 0x01;
    public static final byte OS       = 0x02;
    public static final byte ALL      = 0x03;
    public static final byte PLATFORM = 0x04;

    protected Runtime runtime;

    private Method freeSpaceMethod = null;
    private Method usedSpaceMethod = null;
    private Method allSpaceMethod = null;


    private static final String NOT_DEFINED = "Not Defined";

    /**
     * The BundleContext of the framework
     */
    protected final BundleContext bc;

    /**
     * Constructor
     *
     * @param bc the bundle context of the framework
     */
    public SystemServiceImpl(BundleContext bc) {
        this.bc = bc;

        runtime = Runtime.getRuntime();


        // The informer class must expose static no-argument getFreeSpace, getUsedSpace and
        // getAllSpace methods; if any lookup fails, the methods found so far are kept and the rest
        // stay null.
        String className = PropertyUtils.getProperty(bc, "mbs.platform.informer");
        if (className != null) {
            try {
                Class cl = Class.forName(className);
                freeSpaceMethod = cl.getMethod("getFreeSpace", (Class[]) null);
                usedSpaceMethod = cl.getMethod("getUsedSpace", (Class[]) null);
                allSpaceMethod = cl.getMethod("getAllSpace", (Class[]) null);
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Gets the platform properties.
     *
     * @param type - the type of the properties
     *               <li>FRAMEWORK - this type will return the OSGi Framework
     *                               System Properties</li>
     *               <li>JVM - this type will return the JVM System Properties.</li>
     *               <li>OS - this type will return the Operation System System
     *                        Properties.</li>
     *               <li>ALL - In this case the system will return the all of the
     *                         above mentioned groups.</li>
     *
     * @return a Dictionary object with the requested set of Platform properties.
     */
    public Dictionary getProperties(byte type) {
        ExternalizableDictionary properties;

        switch (type) {
        case FRAMEWORK:
            // Each branch sizes the dictionary for its own set of entries; ALL fills one shared
            // dictionary from all three sources.
            getFrameworkProperties(properties = new ExternalizableDictionary(16, 1));
            break;

        case JVM:
            getJVMProperties(properties = new ExternalizableDictionary(4, 1));
            break;

        case OS:
            getOSProperties(properties = new ExternalizableDictionary(4, 1));
            break;

        case ALL:
            getFrameworkProperties(properties = new ExternalizableDictionary(20, 1));
            getJVMProperties(properties);
            getOSProperties(properties);
            break;
        // Unknown types return null rather than an empty dictionary.
        default:
            return null;
        }

        return properties;
    }

    private void getFrameworkProperties(Dictionary fwProperties) {
        String property = bc.getProperty("org.osgi.framework.version");
        fwProperties.put("Framework Specification Version", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("org.osgi.framework.vendor");
        fwProperties.put("Framework Vendor", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.product.name");
        fwProperties.put("Product Name", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.product.version");
        fwProperties.put("Product Version", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.framework.product.version");
        fwProperties.put("Framework Version", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.framework.build.version");
        fwProperties.put("Framework Build Version", property == null ? NOT_DEFINED : property);

        fwProperties.put("Framework Console", PropertyUtils.getProperty(bc, "mbs.output", NOT_DEFINED));

      fwProperties.put("Framework Boot File", PropertyUtils.getProperty(bc, "mbs.boot.bootfile", NOT_DEFINED));
        fwProperties.put("Framework Security State", PropertyUtils.getProperty(bc, "mbs.security", NOT_DEFINED));

        fwProperties.put("Framework Storage Implementation", PropertyUtils.getProperty(bc, "mbs.storage.impl", NOT_DEFINED));
        fwProperties.put("Framework Storage Directory Name", PropertyUtils.getProperty(bc, "mbs.storage.root", NOT_DEFINED));
        fwProperties.put("Framework Storage Native Type", PropertyUtils.getProperty(bc, "mbs.storage.native", NOT_DEFINED));

        property = bc.getProperty("org.osgi.framework.language");
        fwProperties.put("Language", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.serialNumber");
        fwProperties.put("Serial Number", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("mbs.expirationTime");
        fwProperties.put("Expiration Time", property == null ? NOT_DEFINED : property);
    }


    private void getOSProperties(Dictionary osProperties) {
        String property;
        property = bc.getProperty("org.osgi.framework.os.name");
        osProperties.put("OS Name", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("org.osgi.framework.processor");
        osProperties.put("OS Processor", property == null ? NOT_DEFINED : property);

        property = bc.getProperty("org.osgi.framework.os.version");
        osProperties.put("OS Version", property == null ? NOT_DEFINED : property);

    }


    private void getJVMProperties(Dictionary jvmProperties) {
        jvmProperties.put("JVM Vendor" , PropertyUtils.getProperty(bc, "java.vendor", NOT_DEFINED));
        jvmProperties.put("JVM Version", PropertyUtils.getProperty(bc, "java.version", NOT_DEFINED));
        jvmProperties.put("JVM Vendor URL", PropertyUtils.getProperty(bc, "java.vendor.url", NOT_DEFINED));
    }


    /**
     * Gets the RuntimeInfo.
     *
     * @param type - the type of the info
     *               <li>THREADS - this type fills in a snapshot of all the
     *                             active threads in the Java VM along with
     *                             their thread group and thread priority.</li>
     *               <li>CLASSPATH - this type fills in the entries of the
     *                               Java VM classpath.</li>
     *               <li>MEMORY - this type gets the memory usage</li>
     *               <li>ALL - In this case all of the above mentioned info
     *                         and the platform info are filled in.</li>
     *               <li>PLATFORM - this type gets the platform space info.</li>
     *
     * @return a RuntimeInfo object with the requested runtime info.
     */
    public RuntimeInfo getRuntimeInfo(byte type) {
        RuntimeInfo runtimeInfo = new RuntimeInfo();

        switch (type) {
        case THREADS:
            setThreads(runtimeInfo);
            break;
        case CLASSPATH:
            setClasspath(runtimeInfo);
            break;
        case MEMORY:
            setMemory(runtimeInfo);
            break;
        // ALL fills every field of a single RuntimeInfo; unknown types return one with all fields
        // left at their defaults.
        case ALL:
          setPlatform(runtimeInfo);
            setClasspath(runtimeInfo);
            setMemory(runtimeInfo);
            setThreads(runtimeInfo);
            break;

        case PLATFORM:
            setPlatform(runtimeInfo);
            break;
        }

        return runtimeInfo;
    }

    private void setPlatform(RuntimeInfo runtimeInfo) {
        try {
            // Missing informer methods report 0; a failing invoke leaves that field and the later
            // ones at 0, since the exception ends the block.
            runtimeInfo.freeSpace = freeSpaceMethod != null ? ((Long) freeSpaceMethod.invoke(null, (Object[]) null)).longValue() : 0;
            runtimeInfo.usedSpace = usedSpaceMethod != null ? ((Long) usedSpaceMethod.invoke(null, (Object[]) null)).longValue() : 0;
            runtimeInfo.allSpace = allSpaceMethod != null ? ((Long) allSpaceMethod.invoke(null, (Object[]) null)).longValue() : 0;
        } catch (Exception ex) {

        }
    }


    private void setClasspath(RuntimeInfo runtimeInfo) {
        String classpath = PropertyUtils.getProperty(bc, "java.class.path");
        if (classpath != null) {
            // Splits on the reported path separator; entries between adjacent separators are
            // dropped by StringTokenizer.
            StringTokenizer classpathTokens = new StringTokenizer(classpath, PropertyUtils.getProperty(bc, "path.separator"));
            Vector tokens =  new Vector();
             while (classpathTokens.hasMoreTokens()) {
                tokens.addElement(classpathTokens.nextToken());
            }
            String[] classpaths = new String[tokens.size()];
            tokens.copyInto(classpaths);
            runtimeInfo.classpath = classpaths;
        } else {
            runtimeInfo.classpath = new String[0];
        }
    }


    private void setMemory(RuntimeInfo runtimeInfo) {
        // totalMemory and freeMemory are read separately from the later calls, so the three
        // figures can be slightly inconsistent with each other.
        runtimeInfo.memoryUsage = runtime.totalMemory() - runtime.freeMemory();
        runtimeInfo.totalMemory = runtime.totalMemory();
        runtimeInfo.freeMemory  = runtime.freeMemory();
    }

    // The thread snapshot of the root thread group is taken inside a privileged action,
    // which calls back setThreads0(). It is created with the class, so all callers share one.
    static PrivilegedActionImpl privilegedActionImpl = new PrivilegedActionImpl();

    /**
     * The action instance is shared statically; its set waits until the previous run has taken its
     * target, so concurrent calls do not overwrite each other's. Any failure leaves threadsInfo
     * empty.
     */
    private void setThreads(RuntimeInfo runtimeInfo) {
        try{
            if (privilegedActionImpl == null) {
                privilegedActionImpl = new PrivilegedActionImpl();
            }
            privilegedActionImpl.set(this, runtimeInfo);
            AccessController.doPrivileged(privilegedActionImpl);
        } catch (Throwable exc) {
        }
    }


    void setThreads0(RuntimeInfo runtimeInfo) {
        // get the root thread group
        ThreadGroup tempgroup = Thread.currentThread().getThreadGroup();

        ThreadGroup threadgroup = tempgroup;
        // Walks up to the topmost ancestor so the snapshot covers every thread group in the VM.
        while ((tempgroup = tempgroup.getParent()) != null) {
            threadgroup = tempgroup;
        }

        runtimeInfo.threadsInfo = getSnapshot(threadgroup);
    }


    private ThreadGroupInfo getSnapshot(ThreadGroup thGr) {
        ThreadGroupInfo info = new ThreadGroupInfo();

        info.name = thGr.getName();

        // get the active threads in the group
        int threadCount = thGr.activeCount();
        Thread[] threads = new Thread[threadCount];

        // get the active threads
        try {
            threadCount = thGr.enumerate(threads, false);
        } catch (Throwable e) {
            threadCount = 0; // no threads
        }

        // take care of the threads in group
        info.activeThreads = threadCount == 0 ? null : new String[threadCount];

        for (int i=0; i < threadCount; i++) {
            String prioStr = null;
            int priority = threads[i].getPriority();
            if (priority == Thread.NORM_PRIORITY) {
                prioStr = "Normal Priority";
            } else if (priority == Thread.MAX_PRIORITY) {
                prioStr = "Maximum Priority";
            } else if (priority == Thread.MIN_PRIORITY) {
                prioStr = "Minimum Priority";
            } else {
                prioStr = NLS.fmt("Priority {0}", String.valueOf(priority));
            }

            info.activeThreads[i] = threads [i].getName() + ", " +  prioStr;
        }

        int groupCount = thGr.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[groupCount];

        // get the active groups
        try {
            groupCount = thGr.enumerate(groups, false);
        } catch (Throwable exception) {
            groupCount = 0; // no group
        }

        info.subGroupsInfo = groupCount == 0 ? null : new ThreadGroupInfo[groupCount];

        // take care of the groups in group
        for (int i=0; i < groupCount; i++) {
            info.subGroupsInfo[i] = getSnapshot(groups[i]);
        }

        if (info.activeThreads != null) {
            sort(info.activeThreads);
        }
        if (info.subGroupsInfo != null) {
            sort(info.subGroupsInfo);
        }

        return info;
    }


    private static void sort(Object[] dest) {
        for (int i=0; i < dest.length; i++) {
            // Insertion sort keeps earlier elements in place when compare returns 0, so equal
            // entries keep their original order.
            for (int j=i; j > 0 && compare(dest[j-1], dest[j]) > 0; j--) {
                swap(dest, j, j-1);
            }
        }
    }


    public static int compare(Object source, Object target) {
        if (source instanceof ThreadGroupInfo && target instanceof ThreadGroupInfo) {
            String sName = ((ThreadGroupInfo) source).name;
            String tName = ((ThreadGroupInfo) target).name;

            if (sName == null) {
                return -1;
            }

            if (tName == null) {
                return 1;
            }

            // Two names containing "Bundle" are ordered by the number after the first space, e.g.
            // "Bundle 10" after "Bundle 9"; equal ids never return 0, and names without such a
            // number are ordered by name.
            if (sName.indexOf("Bundle") > -1 && tName.indexOf("Bundle") > -1) {
                try {
                    int sId = Integer.parseInt(sName.substring(sName.indexOf(' ') + 1));
                    int tId = Integer.parseInt(tName.substring(tName.indexOf(' ') + 1));
                    return sId > tId ? 1 : -1;
                } catch (NumberFormatException exc) {
                    return sName.compareTo(tName);
                }
            } else {
                return sName.compareTo(tName);
            }
        }

       // Non-group elements, such as thread description strings, are ordered by their string form.
       return source.toString().compareTo(target.toString());
    }


    /**
     * Exchange the placement of two elements.
     */
    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }
}
