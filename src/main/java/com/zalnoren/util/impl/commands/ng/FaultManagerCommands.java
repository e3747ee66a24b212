/*
 * Provides the "fm" console scope, which forwards restart requests and fault reports to the Fault
 * Manager service. init caches the service, and both commands call it without a null check.
 */
package com.zalnoren.util.impl.commands.ng;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import org.osgi.framework.BundleContext;

public class FaultManagerCommands extends BuiltinCommands {
    private FaultManager service;

    public FaultManagerCommands(BundleContext bc) {
	super(bc, "fm", "Holds the Fault Manager Service commands.");
    }

    public boolean init() {
	service = getService(FaultManager.class);
	return service != null;
    }

    @Command(description = "Performs operating system or framework restart.")
    public void restart(@Option(name = "c", def = "false", description = "Force clean restart.") boolean clean,
	    @Option(name = "o", def = "false", description = "Restart the operating system instead of the OSGi framework.") boolean osRestart,
	    @Argument(description = "The reason for restart.") String message) {
	// fault action codes: 4/3 clean/normal OS restart, 2/1 clean/normal framework restart
	int action = osRestart ? clean ? 4 : 3 : clean ? 2
		: 1;
	// So -o alone sends 3, -c alone sends 2, both send 4, and no options send 1.
	service.fault(action, message);
    }

    @Command(description = "Logs fault action.")
    public void fault(@Option(name = "c", def = "0", description = "This action code is send to the Fault Manager. Default is 0, which is a simple log.") int action,
	    @Argument(description = "The message that describes the fault.") String message) {
	// The code is passed through unchanged, so any integer, not only the restart codes, can be
	// sent.
	service.fault(action, message);
    }
}
