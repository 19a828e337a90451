package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.logging.DeployLogEvent;

/**
 * Interface to delegate delivery of results, completion and optionally cancelling.
 * All methods should return quickly.
 */
public interface IDtmProgress
{
    /**
     * Method that is called before delivering any results
     */
    void start();

    /**
     * Method that is called to deliver each results fragment as it returns.
     *
     * @param results the results being returned
     */
    void results(DtmResults results);

    /**
     * Method that is called to deliver status messages. Default implementation is to ignore the
     * message.
     *
     * @param source the source of the message
     * @param message the status message
     */
    default void status(String source, String message)
    {
    }

    /**
     * Method that is called to deliver error messages. Default implementation is to ignore the
     * message.
     *
     * @param source the source of the message
     * @param message the error message
     */
    default void error(String source, String message)
    {
    }

    /**
     * Method that is called to deliver a DTM logging event. Default implementation is to pass to
     * either {@link #error(String, String)} or {@link #status(String, String)} as appropriate, based
     * on the event's log level.
     *
     * @param source the source of the logging event
     * @param ev the logging event
     */
    default void loggingEvent(String source, DeployLogEvent ev)
    {
        // Error-level events go to error and all others to status. Overriding error or status
        // alone therefore also changes how logging events are reported. The parser calls these
        // callbacks synchronously from its read loop, so a slow implementation delays reading of
        // command output.
        if(ev.isErrorLevel()) {
            error(source, ev.toString());
        } else {
            status(source, ev.toString());
        }
    }

    /**
     * This is called when the DTM cancels the operation.
     */
    void cancel();

    /**
     * This is called when the input has completed.
     */
    void complete();

    /**
     * This is called on command failure with the return code from the dtm command.
     *
     * @param returnCode return code from the dtm command
     */
    default void failed(int returnCode)
    {
        //  default implementation does nothing
    }
}
