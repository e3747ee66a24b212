/*
 * Stand-in for the platform's transaction manager service: begins transactions, each with its own
 * id, start time and timeout, and lists those still active. A transaction ends when it is
 * committed or rolled back; one whose timeout has passed can no longer be committed.
 */
package com.zalnoren.mbs.services.transaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionManagerImpl implements TransactionManager {
    /** The timeout of a transaction, in seconds, until setTransactionTimeout is called. */
    static final int DEFAULT_TIMEOUT = 60;

    private final List<TransactionImpl> transactions = new ArrayList<TransactionImpl>();
    private int lastId;

    public synchronized Transaction begin() {
        TransactionImpl transaction = new TransactionImpl(++lastId);
        transactions.add(transaction);
        return transaction;
    }

    /**
     * Lists the transactions that are neither ended nor timed out; timed-out ones are forgotten
     * here. The callers pass no filter.
     */
    public synchronized TransactionContext[] listTransactions(Object filter) {
        transactions.removeIf(transaction -> !TransactionImpl.ACTIVE.equals(transaction.getStatus()));
        return transactions.toArray(new TransactionContext[transactions.size()]);
    }

    synchronized void end(TransactionImpl transaction) {
        transactions.remove(transaction);
    }

    class TransactionImpl implements Transaction, TransactionContext {
        static final String ACTIVE = "active";

        private final int id;
        private final long startTime = System.currentTimeMillis();
        private int timeout = DEFAULT_TIMEOUT;
        /** "committed" or "rolled back" once ended; null while not ended */
        private String end;

        TransactionImpl(int id) {
            this.id = id;
        }

        public synchronized void setTransactionTimeout(int seconds) {
            timeout = seconds;
        }

        private long timeLeft() {
            return startTime + timeout * 1000L - System.currentTimeMillis();
        }

        synchronized String getStatus() {
            return null != end ? end : timeLeft() > 0 ? ACTIVE : "timed out";
        }

        public void commit() throws TransactionException {
            synchronized (this) {
                String status = getStatus();
                if (!ACTIVE.equals(status)) {
                    throw new TransactionException("Transaction " + id + " cannot be committed: it is " + status);
                }
                end = "committed";
            }
            end(this);
        }

        public void rollback() {
            synchronized (this) {
                if (null != end) {
                    throw new IllegalStateException("Transaction " + id + " cannot be rolled back: it is " + end);
                }
                end = "rolled back";
            }
            end(this);
        }

        public synchronized String toString() {
            String status = getStatus();
            return "Transaction " + id + " (" + status
                + (ACTIVE.equals(status) ? ", " + (timeLeft() + 999) / 1000 + " s left)" : ")");
        }
    }
}
