/*
 * Stand-in for the platform's transaction error: a commit that cannot be made.
 */
package com.zalnoren.mbs.services.transaction;

public class TransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }
}
