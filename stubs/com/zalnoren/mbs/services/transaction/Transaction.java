/*
 * Stand-in for the platform's transaction: one transaction begun by the transaction manager.
 */
package com.zalnoren.mbs.services.transaction;

public interface Transaction {
    void setTransactionTimeout(int seconds);

    void commit() throws TransactionException;

    void rollback();
}
