package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * A command that displays the services.
 */
public class DtmDisplayServicesCommand extends DtmCommand {
    //=========================================================================
    // Constructors
    //=========================================================================
    /**
     * Construct a display services command.
     * 
     * @param context
     *            The destination context for the command.
     */
    public DtmDisplayServicesCommand(DtmContext context) {
        // The context-only destination gives this command the placeholder name and marks the
        // destination as empty.
        super("display", "services", new DtmDestination(context));
        setSourcePrefix(false);
    }
    
    //=========================================================================
    // Public methods
    //=========================================================================
    
    /**
     * Execute the display services command.
     * 
     * @param parameters
     *     The command parameters map. There is exactly one entry for each declared parameter.
     * @param progress
     *     The listener to which progress on the operation is posted.
     *
     * @throws IllegalStateException
     *     If the command is not in an idle state.
     */
    @Override
    public void execute (Map<String, String> parameters, IDtmProgress progress) throws IllegalStateException {
        // Use the target handling mechanism if running in a Runtime container or
        // in Kubernetes. Otherwise use the default behavior.
        if (runningInNode() || runningInK8s()) {
            // Connect to the feedback mechanism.
            setExecutor(new DtmExecuteDisplayServicesCommand(this, parameters, progress));
            // The executor must be set before start() so that the target-handling path runs
            // instead of the default.
            start();
        } else {
            // Outside a Runtime container and Kubernetes, the base command handles the execution.
            super.execute(parameters, progress);
        }
    }
}
