/*
 * Stand-in for the platform's database: a tree of typed values addressed by path.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DB {
    boolean isPresent(String[] path) throws IOException;

    int getType(String[] path) throws IOException;

    String[] list(String[] path, byte form) throws IOException;

    Object getValue(String[] path) throws IOException;

    void getValue(String[] path, Externalizable target) throws Exception;

    void setValue(String[] path, String value, byte type) throws IOException;

    void delete(String[] path) throws IOException;

    void save() throws IOException;

    void backup() throws IOException;

    void backup(OutputStream os) throws IOException;

    void restore(InputStream is) throws IOException;

    void lock();

    void unlock();
}
