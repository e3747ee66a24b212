/*
 * Stand-in for the platform's transaction context: an active transaction as listed.
 */
package com.zalnoren.mbs.services.transaction;

public interface TransactionContext {
}
