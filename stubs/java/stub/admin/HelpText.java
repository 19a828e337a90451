/*
 * Part of the stand-in for the admin executable and its nodes (see AdminTool): the help JSON
 * that describes the targets and commands the stand-in answers.
 */
package stub.admin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The help of each target, as one line of JSON.
 */
final class HelpText {

    private static final String SERVICE_FILTERS = """
        {"name": "servicename", "type": "String", "description": "Service name, or a suffix starting with ."},
        {"name": "servicetype", "type": "String"},
        {"name": "serviceaddress", "type": "String"},
        {"name": "properties", "type": "List", "description": "Properties to match, as name=value,..."},
        {"name": "detailed", "type": "Boolean", "default-value": "false"},
        {"name": "showproperty", "type": "String"}""";

    private static final String NODE = """
        {"name": "node", "display-name": "Node", "description": "A node of the installation",
         "managed-entities": [{"name": "node"}],
         "commands": [
          {"name": "install", "description": "Install a node", "parameters": [
           {"name": "nodename", "type": "String", "required": true},
           {"name": "adminport", "type": "Integer"},
           {"name": "adminhost", "type": "String", "default-value": "localhost"},
           {"name": "discoveryport", "type": "Integer"},
           {"name": "discoveryhosts", "type": "List"},
           {"name": "buildtype", "type": "Enum", "supported-values": ["DEVELOPMENT", "PRODUCTION"]},
           {"name": "deploydirectories", "type": "String"},
           {"name": "keystorepassword", "type": "String", "sensitive-data": true}]},
          {"name": "start", "description": "Start a node"},
          {"name": "stop", "description": "Stop a node"},
          {"name": "remove", "description": "Remove a stopped node"},
          {"name": "display", "description": "Display a node"}]}""";

    private static final String SERVICES = """
        {"name": "services", "display-name": "Services", "description": "The services of the discovery network",
         "managed-entities": [{"name": "service"}],
         "commands": [
          {"name": "display", "description": "Display services", "parameters": [%s]},
          {"name": "browse", "description": "Browse services", "has-streaming-results": true, "parameters": [%s,
           {"name": "interval", "type": "Long", "description": "Seconds between reports"},
           {"name": "iterations", "type": "Integer", "default-value": "0"}]}]}"""
        .formatted(SERVICE_FILTERS, SERVICE_FILTERS);

    /**
     * The help by target name, in the order the targets are listed.
     */
    static final Map<String, String> TARGETS = new LinkedHashMap<>();

    static {
        TARGETS.put("node", NODE.replace("\n", ""));
        TARGETS.put("services", SERVICES.replace("\n", ""));
    }

    private HelpText() {
    }
}
