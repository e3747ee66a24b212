/*
 * Stand-in for the platform's transaction manager service: begins and lists transactions.
 */
package com.zalnoren.mbs.services.transaction;

public interface TransactionManager {
    Transaction begin();

    TransactionContext[] listTransactions(Object filter);
}
