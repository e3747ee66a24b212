package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.pcommands.annotations.Command;

import org.osgi.framework.BundleContext;

/**
 * The Transactions commands.
 */
public class TransactionsCommands extends BuiltinCommands {

  /**
   * The transaction manager service.
   */
  private TransactionManager service;

  /**
   * The current transaction started with the "begin" command.
   */
  private Transaction transaction;

  public TransactionsCommands(BundleContext bc) {
    super(bc, "tm", "Holds the Transaction Manager Service commands.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init() {
    service = getService(TransactionManager.class);
    return service != null;
  }

  /**
   * Lists the known active transactions.
   */
  @Command(description = "Lists the active transactions.")
  public void ls() {
    final TransactionContext[] transactions = service.listTransactions(null);
    // A null result from listTransactions is treated as an empty list.
    for (int i = 0; transactions != null && i < transactions.length; i++) {
      println(transactions[i].toString());
    }
  }

  /**
   * Gets information about the transaction, started using the "begin" command.
   */
  @Command(description = "Gets information about the transaction, started"
      + " using the 'begin' command.", aliases = {"d"})
  public void details() {
    if (null == transaction) {
      println("No transaction active. Please use the 'begin' "
          + "command first");
    } else {
      println(transaction.toString());
    }
  }

  /**
   * Starts a transaction and sets its timeout to 10 minutes.
   */
  @Command(description = "Starts a new transaction.", aliases = {"b"})
  public void begin() {
    // A second begin replaces the stored transaction without ending it; the earlier one is then no
    // longer reachable from these commands.
    transaction = service.begin();

    // The timeout is in seconds: 600 s = 10 minutes, which matches the message below.
    transaction.setTransactionTimeout(600 /* seconds */);

    println("The transaction will be active for the next 10 minutes: %s",
        transaction);
  }

  /**
   * Commits the previously started transaction and forgets it.
   */
  @Command(description = "Commits the transaction started with 'begin' "
      + "command.", aliases = {"c"})
  public void commit() throws TransactionException {
    if (hasTransaction()) {
      try {
        transaction.commit();
        println("Success.");
      } finally {
        transaction = null;
      }
    }
  }

  /**
   * Rolls back the previously started transaction and forgets it.
   */
  @Command(description = "Rolls back the transaction started with 'begin' "
      + "command.", aliases = {"r"})
  public void rollback() {
    if (hasTransaction()) {
      try {
        transaction.rollback();
        println("Success.");
      } finally {
        transaction = null;
      }
    }
  }

  private boolean hasTransaction() {
    if (null == transaction) {
      println("No transaction active. Please use the 'begin' command first");
      return false;
    }
    return true;
  }
}
