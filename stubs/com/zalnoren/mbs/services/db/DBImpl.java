/*
 * Stand-in for the platform's database: a tree of nodes addressed by path (a null or empty path is
 * the root). Each node has a type code (0 empty, 2 string, 4 int, 6 short, 8 long, 10 boolean,
 * 12 byte, 14 char, 16 float, 18 double, 20 externalizable; bit 0 set for an array) and a value,
 * kept as the text it was set from and parsed by type when read, and named children. The tree is
 * kept in memory, written to its file by save() and read back from it when the DB manager starts.
 * After lock() only the locking thread may write until it calls unlock().
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

class DBImpl implements DB {
    /** The first int of a DB file or backup: "ZDB1". */
    private static final int MAGIC = 0x5A444231;

    /** The type codes: bit 0 set means an array of the type below it. */
    private static final int EMPTY = 0;
    private static final int STRING = 2;
    private static final int INT = 4;
    private static final int SHORT = 6;
    private static final int LONG = 8;
    private static final int BOOLEAN = 10;
    private static final int BYTE = 12;
    private static final int CHAR = 14;
    private static final int FLOAT = 16;
    private static final int DOUBLE = 18;
    private static final int EXTERNALIZABLE = 20;
    /** The Java type of an array's items, by type code / 2 */
    private static final Class<?>[] COMPONENTS = { null, String.class, int.class, short.class, long.class,
        boolean.class, byte.class, char.class, float.class, double.class };

    final String alias;
    private final File file;
    /** How many getCustomDB calls have not been matched by ungetCustomDB; guarded by the manager. */
    int users;
    private Node root = new Node();
    /** Held by the thread that called lock(); other threads may not write until it unlocks. */
    private final ReentrantLock writeLock = new ReentrantLock();

    DBImpl(String alias, File file) throws IOException {
        this.alias = alias;
        this.file = file;
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                root = read(is);
            }
        }
    }

    public synchronized boolean isPresent(String[] path) {
        return null != find(path);
    }

    public synchronized int getType(String[] path) throws IOException {
        return existing(path).type;
    }

    /**
     * @param form how the names are given; the callers always pass 2 (as strings), the only form kept
     * @return the names of the node's children, or null when there is no such node
     */
    public synchronized String[] list(String[] path, byte form) {
        Node node = find(path);
        return null == node ? null : node.children.keySet().toArray(new String[0]);
    }

    /**
     * @return the value as the type's Java form: String, a boxed primitive, a String or primitive
     * array, the bytes of an externalizable node, or null for an empty node
     */
    public synchronized Object getValue(String[] path) throws IOException {
        Node node = existing(path);
        return parse(node.type, node.text);
    }

    /** Lets the target read the bytes of an externalizable node; any other type is refused. */
    public synchronized void getValue(String[] path, Externalizable target) throws Exception {
        Node node = existing(path);
        if (node.type != EXTERNALIZABLE) {
            throw new IOException("Node " + Arrays.asList(path) + " is not externalizable (type " + node.type + ")");
        }
        target.readObject(new ByteArrayInputStream((byte[]) parse(node.type, node.text)));
    }

    /**
     * Sets the node's value, creating the node and the missing nodes above it. The value is the
     * text form of the type: a number, true/false, one char, hex digits for an externalizable
     * node, comma-separated items for an array.
     */
    public synchronized void setValue(String[] path, String value, byte type) throws IOException {
        checkWritable();
        parse(type, value);
        Node node = root;
        for (String name : null == path ? new String[0] : path) {
            Node child = node.children.get(name);
            if (null == child) {
                child = new Node();
                node.children.put(name, child);
            }
            node = child;
        }
        node.type = type;
        node.text = type == EMPTY ? null : value;
    }

    public synchronized void delete(String[] path) throws IOException {
        checkWritable();
        if (null == path || path.length == 0) {
            throw new IOException("The root node cannot be deleted");
        }
        Node parent = existing(Arrays.copyOf(path, path.length - 1));
        if (null == parent.children.remove(path[path.length - 1])) {
            throw new IOException("No such node: " + Arrays.asList(path));
        }
    }

    public synchronized void save() throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            backup(os);
        }
    }

    /** Writes a copy of the DB next to its file, with the extension .bak. */
    public synchronized void backup() throws IOException {
        try (OutputStream os = new FileOutputStream(file.getPath() + ".bak")) {
            backup(os);
        }
    }

    /** Writes the whole tree to the stream, which is left open. */
    public synchronized void backup(OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(MAGIC);
        write(root, dos);
        dos.flush();
    }

    /** Replaces the whole tree by the one read from the stream; the tree is kept if that fails. */
    public synchronized void restore(InputStream is) throws IOException {
        checkWritable();
        root = read(is);
    }

    public void lock() {
        writeLock.lock();
    }

    public void unlock() {
        writeLock.unlock();
    }

    /** Empties the tree and removes its file. */
    synchronized void wipe() {
        root = new Node();
        file.delete();
    }

    private void checkWritable() throws IOException {
        if (writeLock.isLocked() && !writeLock.isHeldByCurrentThread()) {
            throw new IOException("DB '" + alias + "' is locked by another thread");
        }
    }

    private Node find(String[] path) {
        Node node = root;
        for (int i = 0; null != path && i < path.length && null != node; i++) {
            node = node.children.get(path[i]);
        }
        return node;
    }

    private Node existing(String[] path) throws IOException {
        Node node = find(path);
        if (null == node) {
            throw new IOException("No such node: " + (null == path ? "<ROOT>" : Arrays.asList(path)));
        }
        return node;
    }

    private static Object parse(int type, String text) throws IOException {
        try {
            if ((type & 1) != 0) {
                // an array: comma-separated items of the type below it
                Class<?> component = type < EXTERNALIZABLE ? COMPONENTS[type / 2] : null;
                if (null == component) {
                    throw new IllegalArgumentException("unknown type");
                }
                String[] items = text.length() == 0 ? new String[0] : text.split(",", -1);
                Object array = Array.newInstance(component, items.length);
                for (int i = 0; i < items.length; i++) {
                    Array.set(array, i, parse(type ^ 1, items[i]));
                }
                return array;
            }
            switch (type) {
                case EMPTY: return null;
                case STRING: return text;
                case INT: return Integer.valueOf(text.trim());
                case SHORT: return Short.valueOf(text.trim());
                case LONG: return Long.valueOf(text.trim());
                case BOOLEAN: return Boolean.valueOf(text.trim());
                case BYTE: return Byte.valueOf(text.trim());
                case CHAR:
                    if (text.length() != 1) {
                        throw new IllegalArgumentException("not one char");
                    }
                    return text.charAt(0);
                case FLOAT: return Float.valueOf(text.trim());
                case DOUBLE: return Double.valueOf(text.trim());
                case EXTERNALIZABLE: return HexFormat.of().parseHex(text.trim());
                default: throw new IllegalArgumentException("unknown type");
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid value '" + text + "' for type " + type + ": " + e.getMessage());
        }
    }

    private static void write(Node node, DataOutputStream dos) throws IOException {
        dos.writeInt(node.type);
        if (node.type != EMPTY) {
            dos.writeUTF(node.text);
        }
        dos.writeInt(node.children.size());
        for (Map.Entry<String, Node> child : node.children.entrySet()) {
            dos.writeUTF(child.getKey());
            write(child.getValue(), dos);
        }
    }

    private static Node read(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        if (dis.readInt() != MAGIC) {
            throw new IOException("Not a DB backup");
        }
        return readNode(dis);
    }

    private static Node readNode(DataInputStream dis) throws IOException {
        Node node = new Node();
        node.type = dis.readInt();
        if (node.type != EMPTY) {
            node.text = dis.readUTF();
            parse(node.type, node.text);
        }
        for (int n = dis.readInt(); n > 0; n--) {
            String name = dis.readUTF();
            node.children.put(name, readNode(dis));
        }
        return node;
    }

    private static final class Node {
        int type = EMPTY;
        /** The value as set; null for an empty node */
        String text;
        final Map<String, Node> children = new TreeMap<String, Node>();
    }
}
