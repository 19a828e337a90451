package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to model a TIBCO ActiveSpaces Transactions Node destination.
 */
public final class DtmNode extends DtmDestination
{
    /**
     * Modeled node states.
     */
    public enum State
    {
        NOT_DISCOVERED,
        STARTED,
        STOPPED
    }

    /**
     * Create a node for a specific TIBCO ActiveSpaces Transactions Node. This sets the administration
     * port to 0 - which must then be set.
     *
     * @param name node name of TIBCO ActiveSpaces Transactions Node
     * @param context context for this node instance
     */
    public DtmNode(String name, DtmContext context)
    {
        super(name, context);
    }

    /**
     * Create a node for a specific TIBCO ActiveSpaces Transactions node. This sets the administration port to
     * 0 - which must then be set.
     *
     * @param name node name of TIBCO ActiveSpaces Transactions
     * @param context context for this node instance
     * @param username user name to be used when making management requests
     * @param password password to be used when making management requests
     *
     */
    public DtmNode(String name, DtmContext context, String username, String password)
    {
        super(name, context, username, password);
    }

    /**
     * Get the state of this node. Work out whether this node is running or
     * not. It does this by running the appropriate command on the TIBCO ActiveSpaces Transactions node. The
     * method blocks until the status for the node being modeled. If the command does not return
     * zero then the method returns {@code State.NOT_DISCOVERED}.
     *
     * @return the state of this node
     */
    public State getState()
    {
        // Runs the display node command against this node. The monitor collects the single result
        // row and any status messages printed along the way.
        DtmCommand command = new DtmCommand("display", "node", this);
        Monitor monitor = new Monitor();
        command.execute(null, monitor);
        // Blocks until the command finishes. The returned state is whatever the monitor recorded,
        // so it stays NOT_DISCOVERED when no result set was delivered.
        int rc = command.waitForCompletion();
        // A nonzero return code is expected only when no state was recorded. The collected status
        // messages are attached to explain the failure.
        assert(rc == 0 || monitor.m_state == State.NOT_DISCOVERED) :
            monitor.getMessages();
        return monitor.getState();
    }

    /**
     * Set the administration port for this node.
     *
     * @param port the administration port for this node
     */
    public void setAdministrationPort(int port)
    {
        m_administrationPort = port;
    }

    /**
     * Get the administration port for this node.
     *
     * @return the administration port for this node.
     */
    public int getAdministrationPort()
    {
        return m_administrationPort;
    }

    /**
     * Set the host name this node resides on.
     *
     * @param hostname the host name this node resides on
     */
    public void setHostName(String hostname)
    {
        m_hostName = hostname;
    }

    /**
     * Get the host name this node resides on.
     *
     * @return the host name this node resides on
     */
    public String getHostName()
    {
        return m_hostName;
    }

    @Override
    public String toString()
    {
        return "DtmNode{"
                + ", m_administrationPort=" + m_administrationPort
                + ", m_hostName=" + m_hostName
                + '}';
    }

    /**
     * Turns the one-row result of display node into a State and keeps status messages for
     * diagnostics. The state is NOT_DISCOVERED until a result arrives.
     */
    private static class Monitor implements IDtmProgress
    {
        @Override
        public void start()
        {
        }

        @Override
        public void results(DtmResults results)
        {
            int index = results.getHeaderColumn(_NODE_STATE_HEADER_VALUE);
            assert(index != DtmResults.HEADER_NOT_FOUND) : results;
            // Only row 0 is read, so the command must report exactly one row.
            assert(results.getResultSet().getRows().size() == 1) : results;
            DtmRow row = results.getResultSet().getRow(0);
            String state = row.getColumn(index);
            if(state.equals("Stopped")) {
                m_state = State.STOPPED;
            } else {
                assert(state.equals("Started")) : state;
                m_state = State.STARTED;
            }
        }

        @Override
        public void status(String source, String message)
        {
            m_messages.add(message);
        }

        @Override
        public void cancel()
        {
        }

        @Override
        public void complete()
        {
        }

        private String getMessages()
        {
            StringBuilder builder = new StringBuilder();
            for(String s : m_messages) {
                builder.append(s).append("\n");
            }
            return builder.toString();
        }

        private State getState()
        {
            return m_state;
        }

        private final List<String> m_messages = new ArrayList<>();
        private State m_state = State.NOT_DISCOVERED;
    }

    private static final String _NODE_STATE_HEADER_VALUE = "Node State";
    private int m_administrationPort = UNASSIGNED_PORT;
    /**
     * Defaults to an empty string rather than null.
     */
    private String m_hostName = UNASSIGNED_HOST_NAME;
}
