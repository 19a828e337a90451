package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IPv4Lookup;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

/**
 * Class to execute a DTM command.
 *
 * @see DtmCommand
 */
final class DtmExecuteCommand extends DtmExecute implements IDtmExecute {
  /**
   * Constructor, build this class with the command to execute and necessary information
   * @param command the command to execute
   * @param globals global parameters to use during execution
   * @param parameters command parameters to use during execution
   * @param progress the progress interface to report during and within execution
   */
  DtmExecuteCommand(DtmCommand command, Map<String, String> globals, Map<String, String> parameters, IDtmProgress progress) {
    super(command, progress);
    assert(globals != null);
    
    // The caller's map is kept rather than copied, so the servicelist entry and removals made by
    // discoverServices show up in the caller's map too.
    m_globals = globals;
    
    if (parameters != null) {
      m_parameters.putAll(parameters);
    }
    // An empty command string selects the path in run and buildCommand that builds the command
    // line from globals and parameters.
    m_commandString = "";
    m_outputParser = new DtmOutputParser(progress, command.hasSourcePrefix());
  }
  
  /**
   * Constructor, build this class with the command to execute and a verbatim command string.
   * 
   * @param command the command to execute
   * @param commandString this entire string, when supplied, is passed directly to DTM
   * @param progress the progress interface to report during and within execution
   */
  DtmExecuteCommand(DtmCommand command, String commandString, IDtmProgress progress) {
    super(command, progress);
    // No globals are used on this path, which relays the command string to the executable as is.
    m_globals = null;
    m_commandString = commandString;
    m_outputParser = new DtmOutputParser(progress, command.hasSourcePrefix());
  }
  
  /**
   * The threaded execution code for this command.  Note, this method may report progress and 
   * results before returning.
   */
  @Override
  public void run() {
    // Should anyone cancel us before this run method starts, stop immediately
    if (m_canceled) {
      // Marking finished stops getCommandOutputStream from polling, since no process will ever be
      // started.
      m_finished = true;
      return;
    }
    
    int                returnCode;
    ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
    Thread errorReader = new Thread(() -> {
      try {
        m_process.getErrorStream().transferTo(errorOutput);
      } catch (IOException ex) {
        // The process ended; what was read is kept
      }
    }, getName() + " errors");
    try {
      // Report that we are starting before the external command starts up
      getProgress().start();
      // The trace is built before discovery runs, so it shows the connection globals as given, not
      // the servicelist that later replaces them.
      traceCommand();
      
      // If we are only passing along the command string verbatim
      if (!m_commandString.isEmpty()) {
        // The executable is one argument, so a blank in its path does not split it; the command
        // string is split on whitespace into the further arguments.
        List<String> command = new ArrayList<>();
        command.add(getCommand().getDestination().getContext().getExecutable().toString());
        StringTokenizer arguments = new StringTokenizer(m_commandString);
        while (arguments.hasMoreTokens()) {
          command.add(arguments.nextToken());
        }
        m_process = Runtime.getRuntime().exec(command.toArray(new String[0]), buildEnvironment());
      }
      else { // Otherwise build the command from the globals and parameters
        List<String> outputSensitiveDataValues = new ArrayList<String>();
        // buildCommand fills the list with each value it replaced by "-", in command line order.
        // The handler writes them in that same order.
        Process process = Runtime.getRuntime().exec(buildCommand(false, outputSensitiveDataValues), buildEnvironment());
        
        // Sensitive values are passed on standard input instead of the command line
        if (outputSensitiveDataValues.size() > 0) {
          DtmSensitiveDataHandler inputWriter = new DtmSensitiveDataHandler(process);
          inputWriter.writeToStandardInput(outputSensitiveDataValues);
        }
          
        // The process is published only after the sensitive values are written, so
        // getCommandOutputStream callers cannot write to standard input ahead of them.
        m_process = process;
      }
      
      // A cancel that came before the process was published could not destroy it
      if (m_canceled) {
        m_process.destroy();
      }
      
      // The error output is read while the process runs, so that it cannot fill its pipe and
      // stall the process; it is reported if the process fails.
      errorReader.start();
      
      // Read the output synchronously
      m_outputParser.readOutput(m_process.getInputStream());
    } catch (DiscoveryException | IOException ex) {
      // -1 marks a failure raised before the process produced an exit code.
      reportFailure(-1, ex);
      m_finished = true;
      return;
    }
    
    try {
      returnCode = m_process.waitFor();
      
      // This is premature shutdown, we return right away here
      if (m_canceled) {
        assert(getCommand().isIdleOrCanceling()) : getCommand();
        // We may be canceling during output reading so we should flush the output
        if (m_outputParser.getRows().size() > 0) {
          m_outputParser.deliverResults();
        }
        // The same idle code that cancel uses when no process was started.
        getCommand().setIdle(DtmCommand.COMMAND_CANCELED);
        m_finished = true;
        return;
      }
      
      // Flush the remaining output now that the process has stopped
      m_outputParser.deliverResults();
            
      // Any non-zero exit code indicates a failure
      if (returnCode != 0) {
        // On failure, report the error output once all of it has been read
        errorReader.join();
        m_outputParser.readErrorOutput(new ByteArrayInputStream(errorOutput.toByteArray()));
        
        reportFailure(returnCode);
      }
      else {
        getProgress().complete();
      }
      
      getCommand().setIdle(returnCode);
    } catch (InterruptedException ex) {
      reportFailure(-1, ex);
    }
    
    m_finished = true;
    assert(getCommand().isIdle()) : getCommand() ;
  }
  
  /**
   * toString method to convey key parameters in this class
   * @return String representation of this object
   */
  @Override
  public String toString() {
    return "DtmExecuteCommand{" + 
           ", m_globals=" + m_globals + 
           ", m_parameters=" + m_parameters + 
           ", m_progress=" + getProgress() + 
           ", m_process=" + m_process + 
           ", m_canceled=" + m_canceled + 
           ", m_rows=" + m_outputParser.getRows() + 
           '}' + " -->" + super.toString();
  }

  /**
   * A call back by a consumer that we need to cancel
   */
  @Override
  public void cancel() {
    final DtmCommand command = getCommand();
    // The state moves to canceling before the flag is set, so run's isIdleOrCanceling assertion
    // holds once it sees m_canceled.
    command.setCanceling();
    m_canceled = true;
    
    if (m_process != null) {
      // Destroying the process ends the output read and waitFor in run, which then takes the
      // canceled branch and sets idle.
      m_process.destroy();
    }
    else {
      // No process was started, so go straight to idle
      command.setIdle(DtmCommand.COMMAND_CANCELED);
    } 
    
    getProgress().cancel();
  }
  
  /**
   * Get the output stream to pass user defined input to a running DTM executable.
   * 
   * This method waits until the process has started or execution has finished.
   * 
   * @return if not null, the executable output stream
   */
  OutputStream getCommandOutputStream() {
    // Poll until the process is started or execution has finished
    while (m_process == null && ! m_finished) {
      // The process is polled for every 100 ms. An interrupt is ignored and polling continues.
      try { Thread.sleep(100); } catch (InterruptedException ex) { }
    }

    // Null means execution finished without starting a process.
    return m_process != null ? m_process.getOutputStream() : null;
  }

  /**
   * Build up the environment variables for a process.
   * @return A set of environment variables that need to be used
   */
  String[] buildEnvironment() {
    ArrayList<String> environment = new ArrayList<>();
    
    // First get the users values
    final var userValues = getCommand().getDestination().getContext().getEnvironment();
    // Because an environment array is passed to exec, the process inherits nothing from this JVM's
    // environment. Only these entries, the two paths and SW_DEBUG reach it.
    for (Map.Entry<String, String> e : userValues.entrySet()) {
      environment.add(e.getKey() + "=" + e.getValue());
    }
    
    // Now we setup our installation path and java home
    environment.add("TIBCO_EP_HOME=" + getCommand().getDestination().getContext().getInstallationPath());
    environment.add("JAVA_HOME=" + getCommand().getDestination().getContext().getJavaHome());
    
    final var swDebug = System.getenv(DtmContext._SW_DEBUG);
    if (swDebug != null) {
      environment.add(DtmContext._SW_DEBUG + "=" + swDebug);
    }
        
    return environment.toArray(new String[0]);
  }
  /**
   * Build up the commands, in the proper order, we will pass to the exec call
   * @param trace when true return the commands for the trace, elsewise return the commands to run
   * @param sensitiveDataValues sensitive data that needs to not be passed as a parameter
   * @return string array containing the commands
   * @throws DiscoveryException when services cannot be found for a node
   */
  private String[] buildCommand(boolean trace, List<String> sensitiveDataValues) throws DiscoveryException {
    List<String> command = new ArrayList<>();

    // The list is cleared so it holds only the values replaced by this call.
    sensitiveDataValues.clear();
    
    // If we are tracing, then we only show the executable name rather than its full path
    if (trace) {
      // The trace shows only the file name, e.g. "epadmin" rather than its full path.
      command.add(getCommand().getDestination().getContext().getExecutable().getFileName().toString());
    }
    else {
      command.add(getCommand().getDestination().getContext().getExecutable().toString());
    }
    
    // If there is a command string, then the only thing we do is relay that string
    if (m_commandString.length() > 0) {
      // The whole command string becomes a single argument after the executable.
      command.add(m_commandString);
      return command.toArray(new String[0]);
    }
    
    // Fill in the servicelist global as necessary; skipped when tracing
    if (!trace) {
      // Discovery may add servicelist to m_globals and remove the connection globals, so it must
      // run before the globals loop.
      discoverServices();
    }
    
    // Globals come before the command on the command line; sensitive values are
    // replaced by "-" and omitted from the trace
    for (Map.Entry<String, String> e : m_globals.entrySet()) {
      // In trace form a sensitive global is left out entirely. For execution, "key=secret" becomes
      // "key=-" and "secret" goes to the list.
      if (! DtmSensitiveDataHandler.isSensitiveDataGlobal(e.getKey()) ) {
        command.add(e.getKey() + "=" + e.getValue());
      }
      else if (!trace) {
        command.add(e.getKey() + "=-");
        sensitiveDataValues.add(e.getValue());
      }
    }

    // Now add the command, target, and any command parameters that were specified
    command.add(getCommand().getCommand());
    command.add(getCommand().getTarget());
    
    for (Map.Entry<String, String> e : m_parameters.entrySet()) {
      if (! DtmSensitiveDataHandler.isSensitiveDataCommandParameter(getCommand().getCommand(), getCommand().getTarget(), e.getKey()) ) {
        command.add(e.getKey() + "=" + e.getValue());
      }
      else if (!trace) {
        command.add(e.getKey() + "=-");
        sensitiveDataValues.add(e.getValue());
      }
    }
    
    return command.toArray(new String[0]);    
  }
  
  /**
   * When a trace is enabled for a desired context for this command, then the command string is 
   * reported out before the command is actually executed.  This method does that building
   * and reporting.
   * @throws DiscoveryException when services cannot be discovered for a destination
   */
  private void traceCommand() throws DiscoveryException {
    if (! getCommand().getDestination().getContext().isTracingEnabled()) {
      return;
    }

    // Build the command in trace form, which leaves out sensitive values
    List<String>      sensitiveDataValues = new ArrayList<>();
    final String[] command = buildCommand(true, sensitiveDataValues);

    StringBuilder value = new StringBuilder();
    for (String s: command) {
      value.append(s).append(" ");
    }

    getProgress().status(getCommand().getDestination().getName(), TRACE_PREFIX + value);
  }

  /**
   * This method does the service discovery logic so we can give the command line the list of
   * services as necessary.  Discovery is skipped for an empty destination name, for node
   * install, and when an admin port is given.
   * 
   * @throws DiscoveryException when no service could be found or some internal error of some sort
   */
  private void discoverServices() throws DiscoveryException {
    final DtmCommand command = getCommand();
    
    // No destination name, nothing to discover
    if (command.getDestination().isEmptyName()) {
      return;
    }
    
    // Node install is skipped because it does not address a running service.
    if (command.getCommand().equals("install") &&
        command.getTarget().equals("node")) {
      return;
    }
    
    // If we are given an address, no discovery is needed
    if (m_globals.containsKey("adminport")) {
      return;
    }

    // A name without a "." is treated as a domain-relative name by prefixing it with "."
    String serviceName = command.getDestination().getName();
    if (!serviceName.contains(".")) {
      // For example "A" becomes ".A". After this, only names that already contained a dot can fail
      // the startsWith check below.
      serviceName = "." + serviceName;
    }
    
    Lookup lookup = createLookup();
    
    // Filter down to services of type "node"
    HashMap<String, String> filters = new HashMap<String, String>();
    filters.put("name", serviceName);
    filters.put("type", "node");

    List<IService> services = null;
    
    // Specific service name, just see if it exists
    if (!serviceName.startsWith(".")) {
      Optional<IService> result = lookup.discoverService(Optional.of(filters));
      if (result.isPresent()) {
        services = Collections.singletonList(result.get());
      }
    }
    else {
      // A name starting with "." may match several services
      Optional<List<IService>> results = lookup.discoverServices(Optional.of(filters));
      if (results.isPresent()) {
        services = results.get();
      }
    }
    
    if (services == null) {
      // A lookup that returns nothing fails the command before the process starts.
      throw new DiscoveryException("No services found for \"" + serviceName + "\"");
    }
    
    // Build a comma separated list of the found services
    String serviceListParam = "";
    for (IService service : services) {
      if (!serviceListParam.isEmpty()) {
        serviceListParam += ",";
      }
      
      // Format is <node name>:<address>  so delineate the two with a ":"
      serviceListParam += service.getName();
      serviceListParam += ":";
      
      Optional<String> address = service.getAddress();
      if (!address.isPresent()) {
        throw new DiscoveryException("Unexpected service address missing for " + command.getDestination().getName() + " : " + service);
      }
      
      // Strip the URI prefix so only the address:port value remains
      serviceListParam += address.get().replace("dtm-adm://", "");
    }
    
    // Assign the service list to the servicelist global
    m_globals.put("servicelist", serviceListParam);
    
    // The service list replaces these connection globals
    m_globals.remove("adminport");
    m_globals.remove("hostname");
    m_globals.remove("discoveryhosts");
    m_globals.remove("discoveryport");
    m_globals.remove("servicename");
  }

  /**
   * Build the proper lookup and configure it for this command in the correct environment
   * @return a {@link Lookup} that can be used to service management system discovery requests
   * @throws DiscoveryException if the lookup cannot be created or properly configured
   */
  private Lookup createLookup() throws DiscoveryException {
    Lookup result;

    // Inside a node or standalone k8s, the factory builds the correct lookup
    if (runningInNode() || getCommand().standaloneK8s()) {
       result = ContextFactory.createLookup();
    }
    else {  
      // Otherwise use an IPv4 lookup configured from the discovery globals
      Optional<Integer> discoveryPort = m_globals.containsKey("discoveryport") ? Optional.of(Integer.valueOf(m_globals.get("discoveryport"))) : Optional.empty();
      // A value of "a,b" gives the host list [a, b].
      Optional<List<String>> discoveryHosts = m_globals.containsKey("discoveryhosts") ? Optional.of(List.of(m_globals.get("discoveryhosts").split(","))) : Optional.empty();

      // Only the port and hosts are configured; the first argument is left empty.
      result = new IPv4Lookup(Optional.empty(), discoveryPort, discoveryHosts);
    }

    return result;
  }

  private final Map<String, String>   m_parameters = new HashMap<>();
  private final Map<String, String>   m_globals;
  private final String                m_commandString;
  private volatile Process            m_process = null;
  private volatile boolean            m_canceled = false;
  private volatile boolean            m_finished = false;
  private final DtmOutputParser       m_outputParser;
}
