/*
 * Stand-in for the platform's database manager service: serves the main database under the alias
 * "<main>" and custom databases by alias, each kept in its own file in the given folder (the file
 * name is the URL-encoded alias + ".db") and read from there when the manager starts. getCustomDB
 * opens a custom DB, creating it when the alias is new; a DB is active from getCustomDB until the
 * matching ungetCustomDB, and deleteCustomDB refuses an active one. It is also the backup provider
 * of all these databases.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Constants;

public class DBManagerImpl implements DBManager, BackupProvider {
    public static final String MAIN = "<main>";
    private static final String EXTENSION = ".db";

    private final File folder;
    /** By alias: the main DB first, then the custom DBs in the order found or created */
    private final Map<String, DBImpl> dbs = new LinkedHashMap<String, DBImpl>();

    public DBManagerImpl(File folder) throws IOException {
        this.folder = folder;
        dbs.put(MAIN, new DBImpl(MAIN, fileOf(MAIN)));
        File[] files = folder.listFiles();
        for (int i = 0; null != files && i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(EXTENSION)) {
                String alias = URLDecoder.decode(name.substring(0, name.length() - EXTENSION.length()), StandardCharsets.UTF_8);
                if (!dbs.containsKey(alias)) {
                    dbs.put(alias, new DBImpl(alias, files[i]));
                }
            }
        }
    }

    /** The service properties of the manager as a backup provider */
    public static Dictionary<String, Object> properties() {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put(Constants.SERVICE_PID, "mbs.db");
        return properties;
    }

    public synchronized String[] listCustomDBAliases() {
        return dbs.keySet().toArray(new String[0]);
    }

    public synchronized String[] listActiveCustomDBAliases() {
        List<String> active = new ArrayList<String>();
        for (DBImpl db : dbs.values()) {
            if (db.users > 0) {
                active.add(db.alias);
            }
        }
        return active.toArray(new String[0]);
    }

    public synchronized DB getCustomDB(String alias) throws IOException {
        return getCustomDB(alias, fileOf(alias));
    }

    public synchronized DB getCustomDB(File file) throws IOException {
        return getCustomDB(file.getPath(), file);
    }

    /** Opens the DB of the alias; a new alias gets a DB kept in the given file. */
    public synchronized DB getCustomDB(String alias, File file) throws IOException {
        DBImpl db = dbs.get(alias);
        if (null == db) {
            db = new DBImpl(alias, file);
            dbs.put(alias, db);
        }
        db.users++;
        return db;
    }

    /** Ends one use of the DB; a DB that is not in use or no longer managed is left as it is. */
    public synchronized void ungetCustomDB(DB db) {
        if (db instanceof DBImpl && dbs.get(((DBImpl) db).alias) == db && ((DBImpl) db).users > 0) {
            ((DBImpl) db).users--;
        }
    }

    /**
     * Deletes the DB of the alias and its file. The main DB cannot go: it is emptied instead.
     * @return false when the DB is in use or there is no such alias
     */
    public synchronized boolean deleteCustomDB(String alias) {
        DBImpl db = dbs.get(alias);
        if (null == db || db.users > 0) {
            return false;
        }
        db.wipe();
        if (!MAIN.equals(alias)) {
            dbs.remove(alias);
        }
        return true;
    }

    /** Writes every DB (alias and tree) to the stream, which is left open. */
    public synchronized void backup(OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(dbs.size());
        for (DBImpl db : dbs.values()) {
            dos.writeUTF(db.alias);
            db.backup(dos);
        }
        dos.flush();
    }

    /**
     * Restores and saves every DB found in the stream, creating those that are gone; DBs that
     * are not in the stream are left as they are.
     */
    public synchronized void restore(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        for (int n = dis.readInt(); n > 0; n--) {
            String alias = dis.readUTF();
            DBImpl db = dbs.get(alias);
            if (null == db) {
                db = new DBImpl(alias, fileOf(alias));
                dbs.put(alias, db);
            }
            db.restore(dis);
            db.save();
        }
    }

    private File fileOf(String alias) {
        return new File(folder, URLEncoder.encode(alias, StandardCharsets.UTF_8) + EXTENSION);
    }
}
