/*
 * Offers the "fm" command group, which sends restart requests and fault reports to the
 * FaultManager service as an action code plus a message. init looks the service up once and
 * returns whether it exists; both commands then call the stored reference.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import org.osgi.framework.BundleContext;

/**
 * Commands interface for  managing the Fault Manager service.
 */
public class FaultManagerCommands extends BuiltinCommands {
    private FaultManager service;

    public FaultManagerCommands(BundleContext bc) {
        super(bc, "fm", "Holds the Fault Manager Service commands.");
    }

    public boolean init() {
        service = getService(FaultManager.class);
        return null != service;
    }

    @Command(description = "Performs operating system or framework restart.")
    public void restart(
            @Option(name = "c",
                    def = "false",
                    description = "Force clean restart.") boolean clean,
            @Option(name = "o",
                    def = "false",
                    description = "Restart the operating system instead of the OSGi framework.") boolean osRestart,
            @Argument(description = "The reason for restart.") String message) {
        // action codes: 4 clean OS restart, 3 OS restart, 2 clean framework restart, 1 framework restart
        int action = osRestart ? (clean ? 4 : 3)
                               : (clean ? 2 : 1);

        // Only the action code differs from the fault command, so restart is a shortcut for fault
        // with codes 1 to 4, and the message is passed unchanged.
        service.fault(action, message);
    }

    @Command(description = "Logs fault action.")
    public void fault(
            @Option(name = "c",
                    def = "0",
                    description = "This action code is sent to the Fault Manager. " +
                            "Default is 0, which is a simple log.") int action,
            @Argument(description = "The message that describes the fault.") String message) {
        // The action code is passed through unchanged, so any integer reaches the service, not
        // only the restart codes 1 to 4.
        service.fault(action, message);
    }
}
