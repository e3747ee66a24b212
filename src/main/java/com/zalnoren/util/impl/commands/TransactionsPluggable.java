/*
 * Exposes a Transaction Manager service as console commands to begin, commit, roll back and
 * inspect one transaction at a time, and to list the running transactions. init stores the
 * TransactionManager in transactionManager. begin stores the new transaction in the transaction
 * field, which commit, rollback and info then use across separate executeCommand calls until
 * commit or rollback clears it.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class TransactionsPluggable extends AbstractCommands 
  {
  private static final String [] BEGIN  = { "begin", "b" };
  private static final String [] COMMIT = { "commit", "c" };
  private static final String [] ROLLBACK = { "rollback", "r" };
  private static final String [] LIST = { "list", "ls" };
  private static final String [] INFO = { "info", "i" };
  
  private static CommandInfo [] commandsInfos = null;

  private TransactionManager transactionManager;
  /**
   * The transaction opened by the last begin on this instance, or null when none is open.
   */
  private Transaction transaction;

  public TransactionsPluggable(BundleContext bc) {
    super(bc, "tm", 
        "Holds the Transaction Manager Service commands");
    }

  @Override
  public boolean init() 
    {
    // initialize the needed services
    transactionManager = (TransactionManager)getService(TransactionManager.class.getName());
    
    return transactionManager != null;
    }

  public void executeCommand(String command, String[] params, PrintStream writer) {
    // list and begin are checked before the null-transaction guard because they work without an
    // open transaction; no command reads params.
    if(LIST[0].equals(command) || LIST[1].equals(command)) 
      {
      list(writer);
      return;
      }
    else if(BEGIN[0].equals(command) || BEGIN[1].equals(command)) 
      {
      // A second begin replaces the stored reference; this code neither commits nor rolls back the
      // earlier transaction.
      transaction = transactionManager.begin();
      transaction.setTransactionTimeout(600);
      
      writer.println(transaction);
      return;
      }
    
    // Reached only for commit, rollback, info or an unknown name, so with no open transaction even
    // an unknown name prints this hint.
    if(transaction == null) 
      {
      writer.println("No transaction! Start a transaction using the 'begin' command.");
      return;
      }
    
    if(COMMIT[0].equals(command) || COMMIT[1].equals(command)) 
      {
      try 
        {
        transaction.commit();
        writer.println(transaction);      
        }
      catch(TransactionException e)
        {
        writer.println("Error committing transaction:");
        e.printStackTrace(writer);
        }
      
      // Cleared whether commit succeeded or threw, so after a failed commit the transaction can no
      // longer be rolled back through these commands.
      transaction = null;      
      
      }
    else if(ROLLBACK[0].equals(command) || ROLLBACK[1].equals(command)) 
      {
      transaction.rollback();
      writer.println(transaction);      
      transaction = null;      
      }
    else if(INFO[0].equals(command) || INFO[1].equals(command)) 
      {
      writer.println(transaction);
      }
    else    
      writer.println("Unknown command!");
    }

  /**
   * Built on the first call and cached in a static field; the entries reuse the name arrays, so
   * the help shows both the long and short forms.
   */
  public final CommandInfo[] getCommandsInfo() {
    if(commandsInfos == null) 
      {
      commandsInfos = new CommandInfo[5];
      commandsInfos[0] = new CommandInfo(BEGIN, "Starts a transaction", null);
      commandsInfos[1] = new CommandInfo(COMMIT, "Commits a transaction", null);
      commandsInfos[2] = new CommandInfo(ROLLBACK, "Rolls-back a transaction", null);
      commandsInfos[3] = new CommandInfo(LIST, "Lists all running transactions", null);
      commandsInfos[4] = new CommandInfo(INFO, "Prints information about the current transaction", null);
      }
      
    return commandsInfos;      
    }
    
  private void list(PrintStream writer) 
    {
    // A null result prints nothing.
    TransactionContext [] transactions = transactionManager.listTransactions(null);
    for(int i = 0; transactions != null && i < transactions.length; ++i) 
      {
      writer.println(transactions[i]);
      }    
    }  
  }
