package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * The free form command passes a complete command string through to the executor, which
 * hands it to DTM verbatim without any discovery support.
 * 
 * This class defines a fixed name for this command and only supports execution with a
 * command string.
 */
public class DtmFreeFormCommand extends DtmCommand {
    
  public DtmFreeFormCommand(DtmContext context) {
    // The destination name is empty, and the verbatim path never reaches discovery.
    super("free-form", "command", new DtmDestination("", context));
    // Output lines are parsed without a source prefix.
    setSourcePrefix(false);
  }
  
  /**
   * Not supported; a free form command must be executed with a command string
   */
  @Override
  public void execute(Map<String, String> parameters, final IDtmProgress progress) throws IllegalStateException {
    // Throws UnsupportedOperationException rather than the declared IllegalStateException.
    throw new UnsupportedOperationException("Invalid for free-form commands");
  }
  
  /**
   * Execute a free form command string.
   * 
   * @param command the command string to execute
   * @param progress that receives the events while we execute
   */
  public void execute(String command, final IDtmProgress progress) {
    assert(isIdle()) : this;
    
    // The string goes to the executable verbatim, split on whitespace by exec.
    setExecutor(new DtmExecuteCommand(this, command, progress));
    start();
  }
}
