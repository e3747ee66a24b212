package com.zalnoren.mbs.impl.services.core.commands.system;

import com.zalnoren.util.io.Externalizable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RuntimeInfo implements Externalizable {
    public ThreadGroupInfo threadsInfo = new ThreadGroupInfo();
    public long memoryUsage = 0;
    public long totalMemory = 0;
    public long freeMemory = 0;
    public String[] classpath;

    public long usedSpace = 0;
    public long allSpace = 0;
    public long freeSpace = 0;

    /**
     * Reading is a no-op, so these objects are only ever written.
     */
    public void readObject(InputStream inputstream) {

    }

    /**
     * Write order is the wire format: thread group info, six longs, a classpath count, then one
     * UTF string each. A null classpath is written as a count of 0. Exceptions reach the caller.
     */
    public void writeObject(OutputStream outputstream) throws IOException {
        DataOutputStream dos = new DataOutputStream(outputstream);
        threadsInfo.writeThreadGroupInfo(dos);

        dos.writeLong(memoryUsage);
        dos.writeLong(totalMemory);
        dos.writeLong(freeMemory);

        dos.writeLong(usedSpace);
        dos.writeLong(allSpace);
        dos.writeLong(freeSpace);

        int size = (classpath == null) ? 0 : classpath.length;
        dos.writeInt(size);
        for (int i = 0; i < size; i++) {
            dos.writeUTF(classpath[i]);
        }
    }
}
