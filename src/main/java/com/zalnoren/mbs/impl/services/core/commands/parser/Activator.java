/*
 * Starts and stops the parser bundle. start builds a ParserServiceImpl and starts the key
 * commands. It then puts each built-in command group through init and register, and keeps the
 * groups whose init succeeded. Two trackers follow: one feeds PluggableCommands services into the
 * parser, and the other hands the first ThreadPoolManager found to ParserServiceImpl's static
 * slot. Only then is ParserService registered, after which an optional startup command runs now,
 * on a pool thread, or at the framework STARTED event. stop closes the trackers, unregisters the
 * service, saves the aliases, releases the parser and closes the kept groups.
 */
package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.mbs.impl.services.core.commands.DefaultFrameworkPlugable;
import com.zalnoren.mbs.impl.services.core.commands.keyman.KeyCommandsActivator;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.BackupAdminCommands;
import com.zalnoren.util.impl.commands.ng.BenchmarkCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.BundlesCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.CPACommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.DbCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.FaultManagerCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.PACommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.PlatformStateCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.RestartManagerCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.ServicesCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.TransactionsCommands;
import com.zalnoren.mbs.impl.services.core.commands.newgroups.UpdateManagerCommands;
import com.zalnoren.mbs.impl.services.core.commands.system.SystemPlugable;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/*
 *	Provides a Bundle Activator to create the Parser Service
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, FrameworkListener {


	/**
	 * Property that hides certain exception from being thrown, printed out,etc...
	 */
	public static boolean COMMANDS_HIDE_PROPERTY = false;

	/**
	 * Parser Service Object
	 */
	private ParserServiceImpl parserService;

	/**
	 * Parser Service Registration
	 */
	private ServiceRegistration parserReg;

	/**
	 * KeyCommands object
	 */
	private KeyCommandsActivator keyCommands;

	/**
	 * 	Holds internal parser commands.
	 */
	private final List<AbstractCommands> internalCommands = new ArrayList<AbstractCommands>();

	/**
	 * Service tracker
	 */
	private ServiceTracker tracker;

	/**
	 * Binds at most one ThreadPoolManager at a time and mirrors it into
	 * ParserServiceImpl.setThreadPoolManager, clearing it when that service goes away.
	 */
	private ServiceTracker threadPoolTracker;
	/**
	 * Bundle context.
	 */
	private BundleContext bc;

	/**
	 *	Activates the Parser Bundle
	 *
	 */
	public void start(BundleContext bc) throws Exception {
		// Only the exact lowercase string "true" turns this on, so "TRUE" or "yes" leave it false.
		// The field is static and is recomputed on every start.
		COMMANDS_HIDE_PROPERTY = "true".equals(System.getProperty("mbs.commands.hide.exceptions", "false"));
		// Kept because frameworkEvent runs after start has returned and still needs the context.
		this.bc = bc;

		// create the parser service
		parserService = new ParserServiceImpl(bc);

		// Started here with the same context and stopped first in stop.
		keyCommands = new KeyCommandsActivator();
		keyCommands.start(bc);

		// register system group
		AbstractCommands commands = null;

		// Each group follows the same pattern. Only a group whose init returns true is registered
		// and added to internalCommands. A group that fails init is neither registered nor closed
		// later.
		commands= new SystemPlugable(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		// register default framework commands
		commands = new DefaultFrameworkPlugable(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add(commands);
		}

		// register the internal commands group
		commands=parserService.getDefaultCommands();
		// The parser's own default group skips init and is not added to internalCommands, so the
		// close loop in stop does not reach it.
		commands.register();

		commands = new TransactionsCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new BackupAdminCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new DbCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}
		
		commands = new CPACommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}
		
		commands = new PACommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new FaultManagerCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new RestartManagerCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new UpdateManagerCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}


		commands = new BenchmarkCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}
		
		
		commands = new BundlesCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new PlatformStateCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		commands = new ServicesCommands(bc);
		if( commands.init() )
		{
			commands.register();
			internalCommands.add( commands );
		}

		// check if there are services registered that are implementing the PluggableCommands interface 
		tracker = new ServiceTracker(bc, PluggableCommands.class.getName(), this);
		// Opening calls addingService for each matching service already registered. parserService
		// is set by now, so their commands are added immediately.
		tracker.open();

		threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null) {
			private ServiceReference ref;
			public Object addingService(ServiceReference reference) {
				ThreadPoolManager service = null;
				// Only the first usable reference is bound while ref is null. Later
				// ThreadPoolManagers get null back, which ServiceTracker treats as "do not track".
				if (null == ref && null != bc) {
					service = (ThreadPoolManager)bc.getService(reference);
					if (null != service) {
						ref = reference;
						// Static setter, so the pool is shared by every ParserServiceImpl user,
						// including CommandsRunnable through ParserServiceImpl.threadPoolManager.
						ParserServiceImpl.setThreadPoolManager(service);
					}
				}
				// null if this reference was not bound, so the tracker drops it and the next one
				// can be tried.
				return service;
			}

			public void removedService(ServiceReference reference,
					Object service) {
				// Identity comparison with the bound reference. Removal of an unbound manager
				// leaves the static pool untouched.
				if (ref == reference) {
					ref = null;
					ParserServiceImpl.setThreadPoolManager(null);
				}
				// releases the service got in addingService
				super.removedService(reference, service);
			}
		};
		// Opened before the parser is registered, so a pool that is already present is set before
		// any client can reach ParserService.
		threadPoolTracker.open();

		parserReg = bc.registerService( ParserService.class.getName(), parserService, null);

		//invoke the command from property "mbs.parser.startup"
		String prop = System.getProperty("mbs.parser.startup");
		// The startup command is read here from system properties, but in frameworkEvent from
		// bc.getProperty.
		if (prop != null) {
			// With onfwstart=true and storage.empty=false, no listener is added and the command is
			// not run at all during this start. With onfwstart=false, the command runs during
			// start.
			boolean onFWStart = PropertyUtils.getBoolean(bc,"mbs.parser.startup.onfwstart");
			boolean isClean = PropertyUtils.getBoolean(bc,"mbs.storage.empty" );
			if (onFWStart) {
				// register fwlistener only if is clean start
				if (isClean) {
					bc.addFrameworkListener(this);
				}
			} else {
				// check if this is new thread or not
				boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");

				// if yes its only a new thread
				if (newThread) {
					// Runs through the shared pool under the given name, so start returns without
					// waiting for the command.
					ParserServiceImpl.threadPoolManager.execute(new CommandsRunnable(prop),"Framework Startup Script");
				} else {
					// execute
					parserService.executePerformed(new String[] {prop}, true, System.out);
				}
			}

		}
	}

	/**
	 * Wraps one startup command for the pool. It reads the enclosing parserService field when run,
	 * not when created.
	 */
	private class CommandsRunnable implements Runnable {

		String prop;

		public CommandsRunnable( String prop ) {
			this.prop = prop;
		}

		public void run() {
			parserService.executePerformed( new String[]{prop}, true, System.out );
		}
	}

	/**
	 * Added only for a clean start with onfwstart set. Every event type other than STARTED is
	 * ignored.
	 */
	public void frameworkEvent(FrameworkEvent event) {
		// wait framework started & no bundle in starting state
		if (event.getType() != FrameworkEvent.STARTED) return;

		// Removed before running, so the startup command runs at most once per registration even
		// if another STARTED event arrives.
		bc.removeFrameworkListener(this);

		// if yes its only a new thread
		boolean newThread = PropertyUtils.getBoolean(bc, "mbs.parser.startup.newthread");

		String prop = bc.getProperty("mbs.parser.startup");
		if (prop != null) {
			if (newThread) {
				ParserServiceImpl.threadPoolManager.execute(new CommandsRunnable(prop),"Framework Startup Script");
			} else {
				// execute
				parserService.executePerformed(new String[] {prop}, true, System.out);
			}
		}
	}

	/**
	 *	Deactivates the Parser Bundle.
	 *
	 */
	public void stop(BundleContext bc) throws Exception {

		// Torn down in roughly the reverse of start: key commands, pool tracker, service
		// registration, aliases, parser, groups, then the commands tracker.
		if (keyCommands != null) {
			keyCommands.stop(bc);
		}

		if (null != threadPoolTracker) {
			// Closing calls removedService, which resets the static pool to null.
			threadPoolTracker.close();
			threadPoolTracker = null;
		}

		if( null != parserReg) {
			parserReg.unregister();
			parserReg=null;
		}

		// Saved before the static reference is cleared, so aliases set during this run are
		// persisted when storing is enabled.
		if (ParserServiceImpl.aliasesManager != null) {
			ParserServiceImpl.aliasesManager.saveAliases();
			ParserServiceImpl.aliasesManager = null;
		}
		parserService.clearCommands();

		parserService.release();
		parserService=null;

		// Closes only the groups whose init succeeded in start.
		for (AbstractCommands commands : internalCommands) {
			commands.close();
		}
		internalCommands.clear();

		// Closed after parserService is null, so the removedService callbacks it fires skip
		// removeCommands.
		tracker.close();
		tracker=null;
	}


	/**
	 * Returns the reference itself as the tracked object. The null check ignores callbacks that
	 * arrive after stop has released the parser.
	 */
	public Object addingService(ServiceReference reference) {
		if( null!=parserService) {
			parserService.addCommands( reference );
		}

		return reference;
	}

	/**
	 * A property change is handled as a full remove followed by an add, so the parser re-reads the
	 * service's commands.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		removedService(reference,service);
		addingService(reference);
	}

	public void removedService(ServiceReference reference, Object service) {
		if( null!=parserService) {
			parserService.removeCommands( reference );
		}
	}
}
