/*
 * Stand-in for the platform's externalizable map: a HashMap with the same stream form as
 * ExternalizableDictionary.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ExternalizableMap extends HashMap<Object, Object> implements Externalizable {
    private static final long serialVersionUID = 1L;

    public void writeObject(OutputStream os) throws Exception {
        ExternalizableDictionary d = new ExternalizableDictionary();
        d.putAll(this);
        d.writeObject(os);
    }

    public void readObject(InputStream is) throws Exception {
        ExternalizableDictionary d = new ExternalizableDictionary();
        d.readObject(is);
        clear();
        putAll(d);
    }
}
