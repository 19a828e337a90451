package com.tibco.ep.dtm.management;

/**
 * A class that runs an operation as a separate execution thread.
 */
abstract class DtmExecute extends Thread {
    //=========================================================================
    // Private (and protected) class members
    //=========================================================================
    
    /**
     * The dtm message source.
     */
    protected static final String DTM_MESSAGE_SOURCE = "dtm";
    
    /**
     * The prefix for trace text destined for the execution window.
     */
    static final String TRACE_PREFIX = "TRACE: ";
    

    //=========================================================================
    // Private instance members
    //=========================================================================
    
    /** The command for the operation being performed. */
    private final DtmCommand m_command;
    
    /** The listener for operation progress. */
    private final IDtmProgress m_progress;
    
    //=========================================================================
    // Protected methods
    //=========================================================================
    
    /**
     * Construct an execution thread.
     * 
     * @param command
     *      The command for the execution thread.
     * @param progress
     *      The listener for operation feedback.
     */
    protected DtmExecute(DtmCommand command, IDtmProgress progress) {
        // Bad usage is an assert failure.
        assert(command != null);
        // These checks run only when assertions are enabled. Without them, a null command fails
        // with a NullPointerException when the thread name is built, and a null progress listener
        // fails only when it is first used.
        assert(progress != null);
        
        // Hold onto the command and feedback listener for the duration.
        m_command = command;
        // Both fields must be set before the thread name is built from the command below.
        m_progress = progress;
        
        // Set the name of the thread to match the command and target.
        setName("Executing " + m_command.getCommand() + " " + m_command.getTarget());
    }

    /**
     * Get a printable string representation.
     * 
     * @return The string representation.
     */
    @Override
    public String toString() {
        // Only the progress listener is printed.
        return "DtmExecute{" +
             ", m_progress=" + m_progress +
             '}';
    }

    /**
     * Get the command.
     * 
     * @return The command.
     */
    protected final DtmCommand getCommand() {
        return m_command;
    }
    
    /**
     * Get the progress listener.
     * 
     * @return The progress listener.
     */
    protected final IDtmProgress getProgress() {
        return m_progress;
    }
    
    /**
     * Report failure of the target operation and the exception cause.
     * 
     * @param rc
     *        The return code.
     * @param exception
     *        The exception cause.
     */
    final void reportFailure(int rc, Throwable exception) {
        // Create a reason describing the failure.
        StringBuilder reason = new StringBuilder();
        // The reason is the exception class name, a colon, then the localized message. A null
        // message appends "null", giving for example "java.io.IOException:null".
        reason.append(exception.getClass().getName());
        reason.append(":");
        reason.append(exception.getLocalizedMessage());
        
        // Report the error to the user ...
        getProgress().error(getCommand().getDestination().getName(), reason.toString());
        
        // ... then report the failure and leave the command idle.
        reportFailure(rc);
    }
    
    /**
     * Report failure of the target operation.
     * 
     * @param rc
     *        The return code.
     */
    final void reportFailure(int rc) {
        // Notify the listener of the failure.
        getProgress().failed(rc);
        
        // Leave the command in the Idle state.
        getCommand().setIdle(rc);
    }
    
    /**
     * Determine if executing in an Runtime container.
     * 
     * @return Whether executing in a container.
     */
    protected final boolean runningInNode() {
        // Only the presence of the property matters; its value is ignored.
        return System.getProperty("com.kabira.platform.build") != null;
    }
}
