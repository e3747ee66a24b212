/*
 * Builds the parser service, connects the built-in command groups to it, tracks outside pluggable
 * command services and a thread pool manager, and then publishes the parser as an OSGi service. On
 * start, each built-in group is created and, if its init succeeds, registered and kept for closing
 * at stop. The framework group is instead added straight to the parser. A tracker with this
 * activator as customizer adds and removes commands in the parser as PluggableCommands services
 * appear and disappear. Stop closes the thread pool tracker, unregisters the parser, saves
 * aliases, clears and releases the parser, closes the built-in groups and finally closes the
 * command tracker.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.impl.commands.DefaultFrameworkPlugable;
import com.zalnoren.util.impl.commands.ng.BackupAdminCommands;
import com.zalnoren.util.impl.commands.ng.BenchmarkCommands;
import com.zalnoren.util.impl.commands.ng.BundlesCommands;
import com.zalnoren.util.impl.commands.ng.CPACommands;
import com.zalnoren.util.impl.commands.ng.DbCommands;
import com.zalnoren.util.impl.commands.ng.FaultManagerCommands;
import com.zalnoren.util.impl.commands.ng.PACommands;
import com.zalnoren.util.impl.commands.ng.ResmanCommands;
import com.zalnoren.util.impl.commands.ng.RestartManagerCommands;
import com.zalnoren.util.impl.commands.ng.ServicesCommands;
import com.zalnoren.util.impl.commands.ng.TransactionsCommands;
import com.zalnoren.util.impl.commands.ng.UpdateManagerCommands;
import com.zalnoren.util.impl.system.SystemPlugable;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    private ParserServiceImpl parserService;
    private ServiceRegistration parserReg;
    /**
     * Holds only the groups whose init returned true; stop closes each one and then empties the
     * list.
     */
    private final List<AbstractCommands> internalCommands = new ArrayList<AbstractCommands>();
    private ServiceTracker tracker;
    private ServiceTracker threadPoolTracker;

    public void start(BundleContext bc) throws Exception {
        this.parserService = new ParserServiceImpl(bc);
        AbstractCommands commands;
        {
            commands = new SystemPlugable(bc);
            // When init returns false, the group is neither registered nor kept, so stop never
            // closes it.
            if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new DefaultFrameworkPlugable(bc);
			if (commands.init()) {
				// Unlike the other groups, this one is not registered but put into the parser
				// under its own group name.
				parserService.addCommands(commands.getGroupName(), commands);
				internalCommands.add(commands);
			}

			commands = new TransactionsCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new ResmanCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new BackupAdminCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new DbCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new CPACommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new PACommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new FaultManagerCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new RestartManagerCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new UpdateManagerCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new BenchmarkCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new BundlesCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}

			commands = new ServicesCommands(bc);
			if (commands.init()) {
				commands.register();
				internalCommands.add(commands);
			}
        }
        // Passing this activator as customizer routes tracked PluggableCommands references to
        // addingService, modifiedService and removedService below. parserService already exists
        // here, so their null checks pass.
        tracker = new ServiceTracker(bc, PluggableCommands.class.getName(), this);
        tracker.open();

        // Hands the first available thread pool manager to the parser service
        threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null) {

            // Reference of the manager currently given to the parser. While it is set,
            // addingService returns null, so the tracker does not track any further manager.
            private ServiceReference ref;

            public Object addingService(ServiceReference reference) {
                ThreadPoolManager service = null;
                if (null == this.ref && null != bc) {
                    service = (ThreadPoolManager) bc.getService(reference);
                    if (null != service) {
                        this.ref = reference;
                        ParserServiceImpl.setThreadPoolManager(service);
                    }
                }
                return service;
            }
            
            public void removedService(ServiceReference reference, Object service) {
                // Only the departure of the manager that was handed over clears the parser's
                // setting.
                if (this.ref == reference) {
                    this.ref = null;
                    ParserServiceImpl.setThreadPoolManager(null);
                }
                // releases the service got in addingService
                super.removedService(reference, service);
            }
        };
        threadPoolTracker.open();
        
        
        // Registered last, so the parser is published only after the command groups and both
        // trackers are in place.
        this.parserReg = bc.registerService(ParserService.class.getName(), parserService, null);
    }

    public void stop(BundleContext bc) throws Exception {
        if (null != threadPoolTracker) {
            threadPoolTracker.close();
            threadPoolTracker = null;
        }
        if (null != parserReg) {
            parserReg.unregister();
            parserReg = null;
        }
        
        // The alias manager is static on ParserServiceImpl; its aliases are saved before the
        // parser is released.
        if (ParserServiceImpl.aliasesManager != null) {
            ParserServiceImpl.aliasesManager.saveAliases();
            ParserServiceImpl.aliasesManager = null;
        }

        parserService.clearCommands();
        parserService.release();
        parserService = null;
        
        for (AbstractCommands commands : internalCommands) {
            commands.close();
        }
        internalCommands.clear();
        
        // Closing the tracker calls removedService for every tracked reference. parserService is
        // already null here, so those calls skip removeCommands.
        tracker.close();
        tracker = null;
    }

    public Object addingService(ServiceReference reference) {
        if (null != parserService) {
            parserService.addCommands(reference);
        }
        // The reference itself is the tracked object, so removedService later receives it as its
        // service argument.
        return reference;
    }

    // Re-registers the commands of a modified service
    public void modifiedService(ServiceReference reference, Object service) {
        // Removing and then re-adding makes the parser read the commands again from the changed
        // service.
        removedService(reference, service);
        addingService(reference);
    }

    public void removedService(ServiceReference reference, Object service) {
        if (null != parserService) {
            // Does nothing when the parser is null, for example while stop is closing the tracker.
            parserService.removeCommands(reference);
        }
    }
}
