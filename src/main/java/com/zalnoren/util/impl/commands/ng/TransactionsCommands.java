/*
 * Provides the "tm" shell commands for the TransactionManager service, which init looks up and
 * stores. One transaction is held in the transaction field between commands: begin creates and
 * stores it, details prints it, and commit or rollback ends it and clears the field. ls lists all
 * active transactions through the service and does not depend on the field. A second begin
 * replaces the stored reference without ending the earlier transaction.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.pcommands.annotations.Command;

import org.osgi.framework.BundleContext;

public class TransactionsCommands extends BuiltinCommands {
	private  TransactionManager service;
	/**
	 * Null whenever no transaction was begun through these commands, or after commit or rollback.
	 */
	private  Transaction transaction;
	
	public TransactionsCommands (BundleContext bc) {
		super (bc, "tm", "Holds the Transaction Manager Service commands.");
	}

	public boolean init () {
		service = getService(TransactionManager.class);
		return (null != service);
	}
	
	@Command (description = "Lists the active transactions.")
	public void ls () {
		// The result may be null, which the loop condition treats as an empty list.
		TransactionContext[] transactions = service.listTransactions(null);
		for (int i=0; (null != transactions) && (i<transactions.length); i++)
			println (transactions[i].toString());
	}
	
	@Command (
		description = "Gets information about the transaction, started using the 'begin' command.",
		aliases="d")
		public void details () {
			if (null == transaction)
				println("No transaction active. Please use the 'begin' command first");
			else
				println (transaction.toString());
		}
	
	@Command(
		description = "Starts a new transaction.",
		aliases="b")
	public void begin () {
		transaction = service.begin();
		// The 600 here and the "10 minutes" in the message must change together.
		transaction.setTransactionTimeout(600);
		println ("The transaction will be active for the next 10 minutes: %s", transaction);
	}
	
	@Command(
			description = "Commits the transaction started with 'begin' command.",
			aliases="c")
	public void commit () throws TransactionException {
		if (!hasTransaction())
			return;
	
		try {
			transaction.commit();
			println ("Success.");
		}
		finally {
			// The field is cleared even when commit throws, so a failed transaction cannot be
			// retried from here; the exception still propagates.
			transaction = null;
		}
	}
	
	@Command(
			description = "Rolls back the transaction started with 'begin' command.",
			aliases="r")
	public void rollback () {
		if (!hasTransaction())
			return;
	
		try {
			transaction.rollback();
			println ("Success.");
		}
		finally {
			transaction = null;
		}
	}
	
	/**
	 * Prints the hint itself, so callers only need to return on false.
	 */
	private boolean hasTransaction () {
		if (null == transaction) {
			println("No transaction active. Please use the 'begin' command first");
			return false;
		}
		else
			return true;
	}
}
