/*
 * Stand-in for the platform's resource manager service: resource contexts, their usage and their policy.
 */
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.Bundle;

public interface ResourceManager {
    String[] listContextNames();

    String getBundleContextName(String location);

    String getContextName(Thread thread);

    Dictionary getResourceRequirements(String context);

    ExternalizableDictionary getResourceAllocations(String context);

    List<Thread> getThreads(String context);

    float getCpuUsage(Thread thread);

    ExternalizableDictionary getPolicy();

    boolean addPolicy(ExternalizableDictionary policy);

    boolean removePolicy(String[] keys);

    String switchToObjectContext(Object object);

    void switchToBundleContext(Bundle bundle);
}
