/*
 * Reads a whole input stream into the array field: a 2048-byte buffer grows by 1024 whenever a
 * read fills it, and is then trimmed to the bytes read.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

final class ArrayGetter implements Externalizable {

    byte[] array = null;

    public final void readObject(InputStream iStream) throws Exception {
        array = new byte[2048];
        int read = -1;
        int pos = 0;
        do {
            read = iStream.read(array, pos, array.length - pos);
            // A read that fills the buffer, e.g. 2048 bytes, grows it to 3072 and resumes at 2048.
            if (pos + read == array.length) {
                byte[] tmp = new byte[array.length+1024];
                System.arraycopy(array, 0, tmp, 0, array.length);
                pos = array.length;
                array = tmp;
            } else if (read > 0) pos += read;
        } while (read != -1);
        // Trim to the bytes read; an empty stream gives an empty array.
        byte[] tmp = new byte[pos];
        System.arraycopy(array, 0, tmp, 0, pos);
        array = tmp;
    }

    public void writeObject(OutputStream oStream) throws Exception {
    }
}
