/*
 * Stand-in for the platform's database manager service: serves the main database and custom databases by alias.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

public interface DBManager {
    String[] listCustomDBAliases();

    String[] listActiveCustomDBAliases();

    DB getCustomDB(String alias) throws IOException;

    DB getCustomDB(File file) throws IOException;

    DB getCustomDB(String alias, File file) throws IOException;

    void ungetCustomDB(DB db) throws IOException;

    boolean deleteCustomDB(String alias) throws IOException;
}
