package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * This command is used to browse for services associated with the specified destination.
 */

public class DtmBrowseServicesCommand extends DtmCommand {
	private WhiteBox m_whiteBox;

    /**
    * Creates a new DtmBrowseServicesCommand instance.
    * @param context The context for this command.  This must be a valid reference.
    */
    public DtmBrowseServicesCommand(DtmContext context) {
        // The destination is built from the context alone, and source prefixing is turned off for
        // browse output.
        super("browse", "services", new DtmDestination(context));
        setSourcePrefix(false);
    }

    /**
    * Runs the browse services command. When running within a node or in Kubernetes, a dedicated browse executor
    * is used; otherwise the command is run as a regular epadmin command.
    *
    * @param parameters
    *    The name-value pairs for the command.  This is an optional parameter.  It is valid to set the parameter to null or an empty map.
    * @param progress
    *    The progress monitor for the current action.  This is required.
    *
    * @throws IllegalArgumentException
    *        progress is null.
    * @throws IllegalStateException
    *        The command has already been executed and has not yet returned.
    */
    @Override
    public void execute(Map< String, String > parameters, IDtmProgress progress) throws IllegalStateException
    {
    	if (this.useBrowseExecutor()) {
			// This path skips parameter validation and global parameter building; the parameters
			// go to the executor as given, possibly null.
			DtmExecuteBrowseServicesCommand browseServicesExecutor = new DtmExecuteBrowseServicesCommand(this, parameters, progress);
			 // A daemon thread does not keep the JVM alive if the caller exits without waiting for
			 // the browse to finish.
			 browseServicesExecutor.setDaemon(true);
		      setExecutor(browseServicesExecutor);
			 start();
    	} else {
    		super.execute(parameters, progress);
    	}
    }

	/**
	 * A white box, when set, replaces node and Kubernetes detection entirely.
	 */
	private boolean useBrowseExecutor() {
		if (m_whiteBox!=null) {
			return m_whiteBox.useBrowseExecutor();
		}
		return this.runningInNode() || this.runningInK8s();
	}

	void setWhiteBox(WhiteBox whiteBox) {
		this.m_whiteBox = whiteBox;
		
	}
	
    interface WhiteBox {
    	boolean useBrowseExecutor();
    }
   
}
