package com.zalnoren.mbs.impl.services.core.commands.system;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A snapshot of a thread group: its name, the descriptions of its active threads and the
 * snapshots of its sub groups. Either array is null when the group has none.
 */
public class ThreadGroupInfo {
    /**
     * Filled by SystemServiceImpl.getSnapshot; any of the three may be null.
     */
    public String name;
    public String[] activeThreads;
    public ThreadGroupInfo[] subGroupsInfo;

    /**
     * Writes the name, the thread count and the thread descriptions, then the sub group count
     * and each sub group in the same form.
     */
    public void writeThreadGroupInfo(DataOutputStream dos) throws IOException {
        // A null name is written as "", so a reader cannot tell null from an empty name. writeUTF
        // fails on text over 65535 encoded bytes.
        dos.writeUTF(name == null ? "" : name);
        int threads = activeThreads == null ? 0 : activeThreads.length;
        dos.writeInt(threads);
        for (int i = 0; i < threads; i++) {
            dos.writeUTF(activeThreads[i]);
        }
        int groups = subGroupsInfo == null ? 0 : subGroupsInfo.length;
        dos.writeInt(groups);
        for (int i = 0; i < groups; i++) {
            // Nested groups are written depth first in array order, and a reader must recurse the
            // same way.
            subGroupsInfo[i].writeThreadGroupInfo(dos);
        }
    }
}
