package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.security.token.IToken;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has methods to start and monitor administration commands provided by epadmin. <p/> The following example
 * runs a command against a node on localhost port 10000. <p/>
 * <pre> {@code
 * DtmDestination destination = new DtmNode( "localhost", 10000);
 * DtmCommand command = new DtmCommand( "display", "node", destination);
 * command.execute( null, myProgressMonitor);
 * }</pre>
 */
public class DtmCommand
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DtmCommand.class);

    public static final int COMMAND_SUCCEEDED = 0;
    /**
     * These negative codes are returned in place of a command result, for cancellation and for a
     * timed-out wait.
     */
    public static final int COMMAND_CANCELED = -100;
    public static final int COMMAND_WAIT_TIMEDOUT = -200;
    /**
     * Sent as the delimiter global; delimited output then reads key&&value&&key&&value.
     */
    static final String DELIMITER = "&&";

    public DtmCommand(String command,
                      String target,
                      DtmDestination destination)
            throws IllegalArgumentException
    {
        validateConstructorParameters(command,
                                      target,
                                      destination);

        m_target = target;
        m_command = command;
        m_destination = destination;
    }

    /**
     * Runs a command.
     *
     * @param parameters The name-value pairs for the command.  This is an optional parameter.  It is valid to set the
     *                   parameter to null or an empty map.
     * @param progress   The progress monitor for the current action. This is required.
     * @throws IllegalArgumentException progress is null or the command does not have a destination.
     * @throws IllegalStateException    The command has already been executed and has not yet returned.
     */
    public void execute(Map<String, String> parameters,
                        IDtmProgress progress)
            throws IllegalStateException,
                   IllegalArgumentException
    {

        // A null map is replaced so later steps can add and remove keys. A non-null map is the
        // caller's own, and getGlobalParameters removes debug and serviceprefix from it.
        if (parameters == null)
        {
            parameters = new HashMap<>();
        }

        validateExecuteParameters(parameters,
                                  progress);
        assert isIdle() : this;

        boolean delimitedOutput = requestDelimitedOutput();
        Map<String, String> globals = getGlobalParameters(delimitedOutput,
                                                          parameters);
        // The globals are built before this hook runs, so debug and serviceprefix are already gone
        // from the map it receives.
        parameters = updateParameters(parameters);

        setExecutor(new DtmExecuteCommand(this,
                                          globals,
                                          parameters,
                                          progress));
        start();
    }

    /**
     * Cancels the command. This method blocks until the command is canceled. If the command is not in progress, the
     * method returns immediately.
     */
    public final void cancel()
    {
        // Cancelling an idle command only records COMMAND_CANCELED, so a following
        // waitForCompletion returns it without touching a thread. The executor is read once, as
        // setIdle may clear it at any time; null means the run has just ended.
        IDtmExecute execute = m_execute;
        if (getState() == State.IDLE || execute == null)
        {
            m_rc = COMMAND_CANCELED;
            return;
        }

        // Blocks until the executor thread calls setIdle; the executor is expected to record
        // COMMAND_CANCELED.
        execute.cancel();
        waitForCompletion();

        assert m_rc == COMMAND_CANCELED : m_rc;
    }

    /**
     * Waits for this command to finish.
     *
     * @return The return code from the command or a special value for command cancellation.
     */
    public int waitForCompletion()
    {
        return waitForCompletion(0);
    }

    /**
     * Waits for this command to finish.
     * <p/>
     * The milliseconds parameter controls the wait and is passed to the Thread.join(). Zero means to wait forever. Non-zero
     * values cause the thread of control to return if the command does not complete in the given number of milliseconds.
     *
     * @param milliseconds the time to wait for completion.  Zero waits forever.
     * @return The return code from the command or a special value for command cancellation or timeout.
     */
    public int waitForCompletion(long milliseconds)
    {
        // An idle command returns the last recorded code; before any run this is
        // COMMAND_SUCCEEDED. The executor is read once, as setIdle may clear it at any time; null
        // means the run has ended.
        IDtmExecute execute = m_execute;
        if (getState() == State.IDLE || execute == null)
        {
            return m_rc;
        }

        try
        {
            execute.join(milliseconds);
        }
        catch (InterruptedException ex)
        {
            LOGGER.trace("Command interrupted",
                         ex);
            // An interrupt ends the wait and is kept for the caller; a command still running
            // then reports a timed-out wait.
            Thread.currentThread().interrupt();
        }

        // setIdle clears m_execute from the executor thread, so a change means the run finished. A
        // live thread means the wait ran out; the command keeps running, and setIdle later
        // overwrites this code.
        if (m_execute == execute && execute.isAlive())
        {
            m_rc = COMMAND_WAIT_TIMEDOUT;
        }

        return m_rc;
    }

    /**
     * Returns a formatted string containing state information for the command. This is implemented to support logging.
     *
     * @return A formatted string containing state information for the command.
     */
    @Override
    public String toString()
    {
        return "DtmCommand{" + "m_node=" + m_destination + ", m_target=" + m_target + ", m_command=" + m_command +
               ", m_execute=" + m_execute + ", m_hasSourcePrefix=" + hasSourcePrefix() + ", m_state=" + getState() + ", m_rc=" +
               m_rc + '}';
    }

    public final DtmDestination getDestination()
    {
        return m_destination;
    }

    final void start()
    {
        // The state is updated before starting the thread because the executor
        // may set the state to IDLE at any time once it runs.

        updateState(State.IN_PROGRESS);
        m_execute.start();
    }

    final void setExecutor(IDtmExecute execute)
    {
        assert execute != null : this;
        m_execute = execute;
    }

    final String getTarget()
    {
        return m_target;
    }

    final String getCommand()
    {
        return m_command;
    }

    public final boolean isIdle()
    {
        // An idle command must not hold an executor.
        assert getState() != State.IDLE || m_execute == null : this;
        return getState() == State.IDLE;
    }

    public final boolean isIdleOrCanceling()
    {
        State state = getState();
        return (state == State.CANCELING) || (state == State.IDLE);
    }

    /**
     * Called from the executor thread when it finishes. Dropping the executor lets the command be
     * executed again. The code and the executor are set before the state, so a caller that sees
     * the command idle, or its executor gone, reads this code.
     */
    final void setIdle(int rc)
    {
        m_rc = rc;
        m_execute = null;
        updateState(State.IDLE);
    }

    /**
     * A run that has already ended stays idle, so a late cancel cannot leave it canceling.
     */
    final synchronized void setCanceling()
    {
        if (m_state == State.IN_PROGRESS)
        {
            m_state = State.CANCELING;
        }
    }

    final void validateExecuteParameters(Map<String, String> parameters,
                                         IDtmProgress progress)
            throws IllegalStateException,
                   IllegalArgumentException
    {

        if (progress == null)
        {
            String message = "progress parameter is null";
            throw new IllegalArgumentException(message);
        }

        // A command still IN_PROGRESS or CANCELING is rejected.
        if (getState() != State.IDLE)
        {
            String message = "Command not idle - " + toString();
            throw new IllegalStateException(message);
        }
    }

    /**
     * Updates the command parameters. This can be overridden for derived classes.
     *
     * @param parameters The parameters to be updated.
     * @return The updated parameters.
     */
    Map<String, String> updateParameters(Map<String, String> parameters)
    {
        return parameters;
    }

    /**
     * Gets the global parameters for this command.  Global parameters are used throughout the executed command tree.
     *
     * @param delimiter  Set to true if the output data should be delimited.
     * @param parameters The parameters to be updated.
     * @return The global parameters based on the current values.
     * @throws IllegalArgumentException The global parameters cannot be set based on the credentials passed to the
     *                                  DtmNode instance and the current parameters.
     */
    Map<String, String> getGlobalParameters(boolean delimiter,
                                            Map<String, String> parameters)
            throws IllegalArgumentException
    {
        // The caller's map is edited: debug moves into the globals and serviceprefix is dropped.
        assert parameters != null;

        Map<String, String> globals = new HashMap<>();

        boolean destinationSet = false;

        // Empty strings mean unset for username, password and the destination name.
        if (!m_destination.getUsername().isEmpty())
        {
            globals.put("username",
                        m_destination.getUsername());
        }

        if (!m_destination.getPassword().isEmpty())
        {
            globals.put("password",
                        m_destination.getPassword());
        }

        Optional<IToken> token = m_destination.getAuthenticationToken();
        if (token.isPresent())
        {
            // A revoked token fails the command before it starts instead of being sent to epadmin.
            if (token.get().isRevoked())
            {
                String message = "The authentication token has been revoked and cannot be used.";
                throw new IllegalArgumentException(message);
            }
            // A token is expected to be exclusive of username and password on the destination.
            assert m_destination.getUsername().isEmpty();
            assert m_destination.getPassword().isEmpty();
            globals.put("token",
                        token.get().externalize());
        }
        if (!m_destination.isEmptyName())
        {
            globals.put("servicename",
                        m_destination.getName());
            destinationSet = true;
        }

        List<String> discoveryHosts = m_destination.getDiscoveryHosts();

        // Every host gets a trailing comma: hosts a and b become "a,b,".
        if (discoveryHosts.size() > 0)
        {
            String discoveryHostsParam = "";
            for (String host : discoveryHosts)
            {
                discoveryHostsParam += host;
                discoveryHostsParam += ",";
            }

            globals.put("discoveryhosts",
                        discoveryHostsParam);
        }

        // Port zero means no discovery port was given.
        if (m_destination.getDiscoveryPort() != DtmDestination.UNASSIGNED_PORT)
        {
            globals.put("discoveryport",
                        Integer.toString(m_destination.getDiscoveryPort()));
        }

        OptionalDouble discoveryTimeout = m_destination.getDiscoveryTimeout();
        if(discoveryTimeout.isPresent()) {
        	globals.put("discoverytimeout",
                    Double.toString(discoveryTimeout.getAsDouble()));        	
        }
        
        Optional<Path> keystore = m_destination.getKeystore();
        if (keystore.isPresent())
        {
            globals.put("keystore",
                        keystore.get().toString());
        }
        Optional<String> keystorePassword = m_destination.getKeystorePassword();
        if (keystorePassword.isPresent())
        {
            globals.put("keystorepassword",
                        keystorePassword.get());
        }
        Optional<Path> truststore = m_destination.getTruststore();
        if (truststore.isPresent())
        {
            globals.put("truststore",
                        truststore.get().toString());
        }
        Optional<String> truststorePassword = m_destination.getTruststorePassword();
        if (truststorePassword.isPresent())
        {
            globals.put("truststorepassword",
                        truststorePassword.get());
        }
        Optional<Path> defaultsFile = m_destination.getDefaultsFile();
        if (defaultsFile.isPresent())
        {
            globals.put("defaultsfile",
                        defaultsFile.get().toString());
        }
        if (m_destination.getIgnoreDefaultsFile())
        {
            globals.put("ignoredefaultsfile",
                        "true");
        }

        // A node's admin port or host name takes over from discovery: the servicename set above is
        // removed, and a host name also drops the discovery hosts and port. The puts above must
        // stay before this block.
        if (m_destination instanceof DtmNode)
        {
            DtmNode node = (DtmNode) m_destination;

            if (node.getAdministrationPort() != DtmDestination.UNASSIGNED_PORT)
            {
                globals.remove("servicename");
                globals.put("adminport",
                            Integer.toString(node.getAdministrationPort()));
                destinationSet = true;
            }

            // A host name alone does not count as a destination; only a name or an admin port sets
            // destinationSet.
            if (!node.getHostName().equals(DtmDestination.UNASSIGNED_HOST_NAME))
            {
                globals.remove("servicename");
                globals.remove("discoveryport");
                globals.remove("discoveryhosts");
                globals.put("hostname",
                            node.getHostName());
            }
        }

        // Checked after the node block because an admin port satisfies the requirement even when
        // the service name was removed.
        if (isDestinationRequired() && !destinationSet)
        {
            String message = "No destination name or node adminport is set.  One of these must be set.";
            throw new IllegalArgumentException(message);
        }

        if (parameters.containsKey("debug"))
        {
            globals.put("debug",
                        parameters.get("debug"));
            parameters.remove("debug");
        }
        // Remove service prefix
        parameters.remove("serviceprefix");

        // Delimited output also asks epadmin for the schema.
        if (delimiter)
        {
            globals.put("delimiter",
                        DELIMITER);
            globals.put("schema",
                        "true");
        }

        return globals;
    }

    boolean hasSourcePrefix()
    {
        return m_hasSourcePrefix;
    }

    boolean runningInNode()
    {
        // Only the presence of the property is tested; its value is not read.
        return System.getProperty("com.kabira.platform.build") != null;
    }

	boolean runningInK8s() {
		return ContextFactory.isKubernetes();
	}
	
	private enum State
    {
        // Command was just created and not started.
        IDLE,
        // Command was started and has not completed.
        IN_PROGRESS,

        // A cancel was requested and is in progress.
        CANCELING
    }

    void setSourcePrefix(boolean value)
    {
        m_hasSourcePrefix = value;
    }
    
    /**
     * State is read and written under the lock because the executor thread changes it while
     * callers poll.
     */
    private synchronized void updateState(State state)
    {
        m_state = state;
    }

    private synchronized State getState()
    {
        return m_state;
    }

    /**
     * Returns true if the output should be delimited. A delimited result is a sequence of name-value pairs in the format
     * <key><DELIMITER><value>[<DELIMITER><key><DELIMITER><value>...]
     *
     * @return true if formatted result should be sent.
     */
    private boolean requestDelimitedOutput()
    {
        // In the case of control commands for the local case, always ask for regular epadmin messages
        // as these are used to determine the result.
        boolean statusOutputOnly = m_target.equals("node") &&
                                   (m_command.equals("start") ||
                                    m_command.equals("stop") ||
                                    m_command.equals("remove"));

        return !statusOutputOnly;
    }

    /**
     * Node remove never needs a destination. Otherwise one is required only when the destination
     * is not empty, so an empty destination passes without a name or admin port.
     */
    private boolean isDestinationRequired()
    {
        // Only the local case doesn't require the destination to be passed to epadmin.
        if (m_target.equals("node") &&
            m_command.equals("remove"))
        {
            return false;
        }

        return !m_destination.isEmptyDestination();
    }

    private void validateConstructorParameters(String command,
                                               String target,
                                               DtmDestination destination)

    {
        if (command == null)
        {
            String message = "command parameter is null";
            throw new IllegalArgumentException(message);
        }
        if (target == null)
        {
            String message = "target parameter is null";
            throw new IllegalArgumentException(message);
        }
        if (destination == null)
        {
            String message = "destination parameter is null";
            throw new IllegalArgumentException(message);
        }
    }

    public OutputStream getCommandOutputStream()
    {
        // The cast assumes the executor is a DtmExecuteCommand; a command running another executor
        // type fails here. Null means no run is in progress.
        DtmExecuteCommand execute = ((DtmExecuteCommand) m_execute);
        if (execute == null)
        {
            return null;
        }

        return execute.getCommandOutputStream();
    }

    boolean standaloneK8s() {
        // Only the presence of the variable is tested, not its value.
        return System.getenv("KUBERNETES_SERVICE_HOST") != null;
    }
    


    /**
     * A never-run command is IDLE with COMMAND_SUCCEEDED, so waiting on it returns success at
     * once.
     */
    private State m_state = State.IDLE;
    private int m_rc = COMMAND_SUCCEEDED;
    private boolean m_hasSourcePrefix = true;

    private final String m_target;
    private final String m_command;
    private final DtmDestination m_destination;

    private volatile IDtmExecute m_execute;

}
