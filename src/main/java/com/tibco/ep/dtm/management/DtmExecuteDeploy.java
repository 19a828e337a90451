package com.tibco.ep.dtm.management;

import com.kabira.platform.management.AdminClient;
import com.kabira.platform.management.Exit;
import com.kabira.platform.management.IMessageNotifier;
import com.kabira.platform.management.Utils;
import com.tibco.ep.dtm.logging.DeployLogEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to deploy a fragment using an in-process AdminClient call.  Messages from
 * the deployment are passed back through the message notifier interface.
 *
 * @see DtmCommand
 */
final class DtmExecuteDeploy extends DtmExecute implements IDtmExecute, IMessageNotifier {
  /**
   * The m_adminClient object expects to be passed the arguments of the command line program
   * as an array of Strings.  Messages are reported back through the message method.
   */
  DtmExecuteDeploy(DtmDeployFragmentCommand command, String[] arguments, IDtmProgress progress) {
    super(command, progress);
    
    m_arguments = arguments;
    // The client gets this instance as its notifier, so its output arrives through message.
    m_adminClient = new AdminClient(this);
  }
  
  /**
   * The threaded execution code for this command.  Output is reported through the message
   * method; this method reports the final completion or failure when the AdminClient returns
   * from the run method.
   */
  @Override
  public void run() {
    try {
      // Before we actually use it, update the arguments with the class path
      updateResourcePath();
      
      // Tracing runs after the rebuild so the trace includes any classpath argument.
      traceCommand();
      
      // Blocks until the client returns, or until it throws Exit, which it does because of the
      // static white-box setting.
      m_adminClient.run(m_executionArguments.toArray(new String[0]));
      
      // If we were canceled, we will have reported it out in cancel already
      if (!m_canceled) {
        getProgress().complete();
        getCommand().setIdle(DtmCommand.COMMAND_SUCCEEDED);
      }
    } catch (Exit ex) {
      // The client's exit code becomes the failure code.
      reportFailure(ex.getExitCode(), ex);
    }
  }
  
  /**
   * Terminates the AdminClient and reports the cancel.
   */
  @Override
  public void cancel() {
    // The flag is set before terminating, so a run returning from the client skips completion.
    m_canceled = true;
    m_adminClient.terminate();
    getCommand().setIdle(DtmCommand.COMMAND_CANCELED);
    getProgress().cancel();
  }
  
  /**
   * Receives messages from the AdminClient and reports them line by line as logging events,
   * or as error or status when a line is not in logging event form.
   * @param messageType the type of message
   * @param message the text of the message
   */
  @Override
  public void message(MessageType messageType, final String message) {
    assert(message != null);
    
    // A message may contain multiple lines; each is reported separately
    String[] lines = message.split("\n");
    for (String line : lines) {
    	assert(! line.contains("\n")) : line;
    	
    	final String messageSource = DtmOutputParser.getMessageSource(messageType, line);
    	final String messageText = getMessageText(messageType, line);
    	
    	// Text that DeployLogEvent rejects with IllegalArgumentException is reported as plain
    	// error or status instead.
    	try {
    		getProgress().loggingEvent(messageSource, new DeployLogEvent(messageText));
    	}
    	// The text is not in logging event form, so report it as plain error or status
    	catch (IllegalArgumentException ex) {
    		if (messageType == MessageType.FRAGMENT_STDERR) {
    			getProgress().error(messageSource, messageText);
    		}
    		else {
    			getProgress().status(messageSource, messageText);
    		}
    	}
    }
  }
  
  /**
   * toString method to convey key parameters in this class
   * @return the string representation of the state of this instance
   */
  @Override
  public String toString() {
    StringBuilder arguments = new StringBuilder();
    for (String argument : m_executionArguments) {
      arguments.append(argument);
    }
    
    return "DtmExecuteDeploy{" + 
           "m_arguments=" + arguments.toString() + 
           ", m_adminClient=" + m_adminClient + 
           ", m_canceled=" + m_canceled + 
           '}' + " -->" + super.toString();
  }

  /**
   * This method builds the execution arguments, adding a class path argument built from
   * the context resource paths when there are any
   */
  private void updateResourcePath() {
    m_executionArguments.clear();
    
    // Simple case, we dont have a classpath; simply copy the arguments verbatim
    if (getCommand().getDestination().getContext().getResourcePaths().isEmpty()) {
      for (String argument : m_arguments) {
        m_executionArguments.add(argument);
      }
    }
    else {
      // The classpath pair must come before the caller's arguments.
      m_executionArguments.add("-classpath");
      
      // Otherwise join the resource paths with the path separator
      List<Path> paths = getCommand().getDestination().getContext().getResourcePaths();
      String pathSeparator = System.getProperty("path.separator");
      boolean needSeparator = false;
      
      StringBuilder classPath = new StringBuilder();
      // For example "/a" and "/b" with ":" as the separator give "/a:/b".
      for (Path p : paths) {
        if (needSeparator) {
          classPath.append(pathSeparator);
        }
        needSeparator = true;
        classPath.append(p.toString());
      }
      
      m_executionArguments.add(classPath.toString());
      for (String argument : m_arguments) {
        m_executionArguments.add(argument);
      }
    }
  }
  
  /**
   * This method gets the text of a captured message line.
   * @param messageType the kind of message
   * @param message the captured message line
   * @return the message text following the first "]" for non DTM output, otherwise the message itself
   */
  private String getMessageText(MessageType messageType, final String message) {
    assert(message != null);
    
    // Short circuit any processing for a normal message
    if (messageType == MessageType.DTM_OUTPUT) {
      return message;
    }
    
    // Other messages start with a bracketed prefix; return the text after the first "]"
    assert(message.contains("[")) : message;
    assert(message.contains("]")) : message;
    
    // Splitting on only the first "]" keeps any later brackets, e.g. "[x] a]b" gives "a]b".
    String[] parts = message.split("]", 2);
    
    assert(parts.length == 2) : message;
    assert(parts[1] != null) : message;
    
    return parts[1].trim();
  }

  /**
   * When a trace is enabled for a desired context for this command, then the command string is 
   * reported out before the command is actually executed.  Password arguments are left out.
   */
  private void traceCommand() {
    if (! getCommand().getDestination().getContext().isTracingEnabled()) {
      return;
    }

    StringBuilder value = new StringBuilder();
    for (String s: m_executionArguments) {
      // Any argument containing "password" in any letter case is left out of the trace.
      if (!s.toLowerCase().contains("password")) {
        value.append(s).append(' ');
      }
    }

    getProgress().status(getCommand().getDestination().getName(), TRACE_PREFIX + value);
  }

  private final ArrayList<String> m_executionArguments = new ArrayList<>();
  private final String[] m_arguments;
  private final AdminClient m_adminClient;
  private boolean m_canceled = false;
  
  static {
    // Have the admin client report exits by throwing Exit instead of exiting
    Utils.setWhiteBoxExit(true);
  }
}
