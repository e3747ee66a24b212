/*
 * Stand-in for the platform's key admin service: a store of keys and certificates by alias.
 */
package com.zalnoren.mbs.services.keyman;

import java.util.Map;

public interface KeyAdmin {
    KeyEntry getEntry(String alias);

    String[] getEntryAliases();

    void requestEntry(String alias, Map<String, Object> params) throws Exception;

    void renewEntry(String alias, Map<String, Object> params) throws Exception;

    void removeEntry(String alias) throws Exception;
}
