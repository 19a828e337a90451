package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * Command to install a node, filling in the node's settings as command parameters.
 */
public final class DtmInstallNodeCommand extends DtmCommand {
  /**
   * Constructor
   * @param node specifies node we are going to install
   */
  public DtmInstallNodeCommand(DtmNode node) {
    super("install", "node", node);
  }
  
  /**
   * Execute the install command.
   * @param parameters user supplied parameters for this command
   * @param progress that events from this command are reported
   * @throws IllegalStateException when the command cannot be executed in its current state
   */
  @Override
  public void execute(Map<String, String> parameters, final IDtmProgress progress) throws IllegalStateException {
    // Behaves exactly as the base execute.
    super.execute(parameters, progress);
  }
  
  /**
   * Install commands must not be passed some global arguments, so remove those arguments
   * from the global list at this point.
   */
  @Override
  protected Map<String, String> getGlobalParameters(boolean delimiter, Map<String, String> parameters) {
    assert(getDestination() instanceof DtmNode) : getDestination();
    
    // Get the normal case for this destination
    final Map<String, String> globals =  super.getGlobalParameters(false, parameters);
    
    // Remove any arguments that should never be present for the node install
    globals.remove("servicename");
    // The admin and discovery settings are passed as command parameters by updateParameters
    // instead.
    globals.remove("hostname");
    globals.remove("adminport");
    globals.remove("discoveryport");
    globals.remove("discoveryhosts");
    globals.remove("keystore");
    globals.remove("keystorepassword");
    globals.remove("truststore");
    globals.remove("truststorepassword");
    globals.remove("defaultsfile");
    globals.remove("ignoredefaultsfile");
    // Key stores, passwords, defaults file and token are never passed to a node install.
    globals.remove("token");
    
    return globals;
  }
  
  /**
   * Adds the node's settings such as nodename, adminport, adminhost, discoveryport and
   * discoveryhosts to the command parameters.
   * @param parameters the parameter map that this command has at this point
   * @return the updated parameters map
   */
  @Override
  protected Map<String, String> updateParameters(Map<String, String> parameters) {
    assert(parameters != null);
    assert(getDestination() instanceof DtmNode) : getDestination();
    final DtmNode node = (DtmNode)getDestination();
    
    // A given nodename must equal the node name; otherwise add the node name
    if (parameters.containsKey("nodename")) {
      // A nodename that does not match the node's name fails before execution.
      if (!node.getName().equals(parameters.get("nodename"))) {
        final String message = "nodename parameter not equal to node name";
        throw new IllegalArgumentException(message);
      }
    }
    else {
      parameters.put("nodename", node.getName());
    }
    
    // Only pass a non-default admin port
    if (node.getAdministrationPort() != DtmDestination.UNASSIGNED_PORT) {
      // 0 means unset and is not passed. For example, port 5556 gives "5556".
      parameters.put("adminport", Integer.toString(node.getAdministrationPort()));
    }
    
    // Pass the admin host when one is set
    if (!node.getHostName().equals(DtmDestination.UNASSIGNED_HOST_NAME)) {
      // An empty host name is not passed.
      parameters.put("adminhost", node.getHostName());
    }
    
    // Only pass a non-default discovery port
    if (node.getDiscoveryPort() != DtmDestination.UNASSIGNED_PORT) {
      parameters.put("discoveryport", Integer.toString(node.getDiscoveryPort()));
    }
    
    // Discovery hosts are passed as a comma separated list if there are any
    if (! node.getDiscoveryHosts().isEmpty()) {
      StringBuilder discoveryHosts = new StringBuilder();
      boolean first = true;
      
      // For example, hosts [a, b] give "a,b".
      for (String h: node.getDiscoveryHosts()) {
        if (! first) {
          discoveryHosts.append(",");
        }
        else {
          first = false;
        }
        
        discoveryHosts.append(h);
      }
      
      parameters.put("discoveryhosts", discoveryHosts.toString());
    }
    
    // If the buildtype is missing, we set it
    if (! parameters.containsKey("buildtype")) {
      // A caller's buildtype takes precedence over the context's.
      parameters.put("buildtype", getDestination().getContext().getBuildType());
    }
    
    // And finally we aggregate any deploy directories that have been configured as parameters
    StringBuilder deployDirectories = new StringBuilder();
    String  pathSeparator = System.getProperty("path.separator");
    boolean needSeparator = false;
    
    if (parameters.containsKey("deploydirectories")) {
      if (needSeparator) {
        deployDirectories.append(pathSeparator);
      }
      
      deployDirectories.append(parameters.get("deploydirectories"));
    }    
    
    if (deployDirectories.length() > 0) {
      parameters.put("deploydirectories", deployDirectories.toString());
    }
    
    return parameters;
  }
  
  @Override
  public String toString() {
    // Adds no fields of its own; the base class supplies the state.
    return "DtmInstallNodeCommand{" +  '}' + "-->" + super.toString();
  }
}
