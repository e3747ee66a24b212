/*
 * Stand-in for the platform's externalizable dictionary: a Hashtable of String keys and values
 * that writes itself as a count followed by key/value pairs.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

public class ExternalizableDictionary extends Hashtable<Object, Object> implements Externalizable {
    private static final long serialVersionUID = 1L;

    public ExternalizableDictionary() {
    }

    public ExternalizableDictionary(int capacity) {
        super(capacity);
    }

    public ExternalizableDictionary(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    public void writeObject(OutputStream os) throws Exception {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(size());
        for (Map.Entry<Object, Object> e : entrySet()) {
            dos.writeUTF(String.valueOf(e.getKey()));
            dos.writeUTF(String.valueOf(e.getValue()));
        }
        dos.flush();
    }

    public void readObject(InputStream is) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        clear();
        for (int n = dis.readInt(); n > 0; n--) {
            put(dis.readUTF(), dis.readUTF());
        }
    }
}
