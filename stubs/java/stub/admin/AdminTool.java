/*
 * Stand-in for the admin executable and its nodes, which are a host program that commands other
 * machines and is not rebuilt here. The #!/bin/sh wrapper of stubs/installation runs this class.
 * It answers the commands the library sends, with the node records of the discovery folder (see
 * ServiceRecord) as its state, and writes its output in the forms the library's parser reads.
 */
package stub.admin;

import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.dtm.discovery.ServiceRecord;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs one command: {@code [global=value ...] command target [parameter=value ...]}.
 */
public final class AdminTool {

    private static final String[] SERVICE_HEADERS = {"Service Name", "Service Type", "Network Address", "Properties"};
    private static final String[] NODE_HEADERS = {"Node Name", "Node State", "Administration Port", "Build Type"};
    private static final ColumnType[] NODE_TYPES = {ColumnType.STRING, ColumnType.STRING, ColumnType.INT, ColumnType.STRING};
    private static final String[] SERVICE_FILTERS = {"servicename", "servicetype", "serviceaddress", "properties", "detailed", "showproperty"};

    private final Map<String, String> m_globals = new LinkedHashMap<>();
    private final Map<String, String> m_parameters = new LinkedHashMap<>();
    private final String m_command;
    private final String m_target;

    /**
     * Run the command and exit with 0, or write the error line to standard error and exit with 1.
     *
     * @param args_ the command line
     * @throws Exception an unexpected failure
     */
    public static void main(String[] args_) throws Exception {
        try {
            new AdminTool(args_).run();
        } catch (AdminError e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private AdminTool(String[] args_) throws IOException, AdminError {
        int i = 0;
        for (; i < args_.length && args_[i].contains("="); i++) {
            put(m_globals, args_[i]);
        }
        if (args_.length < i + 2) {
            throw new AdminError("dtm", "usage: [global=value ...] command target [parameter=value ...]");
        }
        m_command = args_[i++];
        m_target = args_[i++];
        for (; i < args_.length; i++) {
            put(m_parameters, args_[i]);
        }
        readSensitiveValues();
    }

    private void run() throws Exception {
        switch (m_command + " " + m_target) {
            case "install node":
                install();
                break;
            case "start node":
                changeState("Started");
                break;
            case "stop node":
                changeState("Stopped");
                break;
            case "remove node":
                allow();
                for (IService node : Nodes.findAuthenticated(m_globals)) {
                    Nodes.remove(node.getName());
                    write("[" + node.getName() + "] Node removed\n");
                }
                break;
            case "display node":
                allow();
                for (IService node : Nodes.findAuthenticated(m_globals)) {
                    Map<String, String> properties = node.getProperties().orElse(Map.of());
                    table(node.getName(), NODE_HEADERS, NODE_TYPES, new String[] {"servicename", "", "", ""},
                        List.<String[]>of(new String[] {node.getName(), properties.get("state"),
                            Integer.toString(URI.create(node.getAddress().orElse("")).getPort()),
                            properties.getOrDefault("buildtype", "")}));
                }
                break;
            case "display services":
                allow(SERVICE_FILTERS);
                List<String[]> rows = new ArrayList<>();
                for (IService service : ContextFactory.createLookup().discoverServices(Optional.of(filters())).orElse(List.of())) {
                    rows.add(serviceRow(null, service));
                }
                serviceTable(false, rows);
                break;
            case "browse services":
                browse();
                break;
            default:
                if (!m_command.equals("help")) {
                    throw new AdminError("dtm", "unknown command: " + m_command + " " + m_target);
                }
                help();
                break;
        }
    }

    private void install() throws AdminError, IOException, DiscoveryException {
        allow("nodename", "adminport", "adminhost", "discoveryport", "discoveryhosts", "buildtype",
            "deploydirectories", "keystorepassword");
        String name = m_parameters.get("nodename");
        if (name == null) {
            throw new AdminError("dtm", "install node requires nodename");
        }
        int port = 5556;
        for (IService node : Nodes.lookup(null).orElse(List.of())) {
            if (node.getName().equals(name)) {
                throw new AdminError(name, "node is already installed");
            }
            port = Math.max(port, URI.create(node.getAddress().orElse("")).getPort() + 1);
        }
        Map<String, String> properties = new TreeMap<>(m_parameters);
        properties.remove("keystorepassword");
        properties.putIfAbsent("adminport", Integer.toString(port));
        properties.put("state", "Stopped");
        String address = "dtm-adm://" + properties.getOrDefault("adminhost", "localhost") + ":" + properties.get("adminport");
        new ServiceRecord(name, "node", address, properties).write();
        if (m_globals.containsKey("username")) {
            Nodes.saveCredentials(name, m_globals.get("username"), m_globals.getOrDefault("password", ""));
        }
        write("[" + name + "] Node installed\n");
    }

    private void changeState(String state_) throws AdminError, IOException {
        allow();
        for (IService node : Nodes.findAuthenticated(m_globals)) {
            Nodes.setState(node, state_);
            write("[" + node.getName() + "] Node " + state_.toLowerCase() + "\n");
        }
    }

    /**
     * Report the services that come, change and go, once each interval, for the given number of
     * passes or, without one, until ended.
     */
    private void browse() throws AdminError, IOException, InterruptedException {
        allow("servicename", "servicetype", "serviceaddress", "properties", "detailed", "showproperty",
            "interval", "iterations");
        long interval = m_parameters.containsKey("interval")
            ? TimeUnit.SECONDS.toMillis(Long.parseLong(m_parameters.get("interval")))
            : Lookup.DEFAULT_TIMEOUT_MILLISECONDS;
        int iterations = Integer.parseInt(m_parameters.getOrDefault("iterations", "0"));
        ConcurrentLinkedQueue<String[]> events = new ConcurrentLinkedQueue<>();
        Browse browse = new Browse(ContextFactory.createLookup(interval), new IBrowseMonitor() {
            @Override
            public void serviceAdded(IService service_, Map<String, String> watchedProperties_) {
                events.add(serviceRow("Added", service_));
            }

            @Override
            public void serviceRemoved(IService service_) {
                events.add(serviceRow("Removed", service_));
            }

            @Override
            public void serviceChanged(IService service_, Map<String, String> newValues_, Map<String, String> previousValues_) {
                events.add(serviceRow("Changed", service_));
            }

            @Override
            public void error(DiscoveryException cause_) {
                System.err.println("[dtm] " + cause_.getMessage());
            }
        });
        String watched = m_parameters.get("showproperty");
        browse.start(Optional.of(filters()), Optional.ofNullable(watched).map(List::of));
        for (int pass = 0; iterations == 0 || pass < iterations; pass++) {
            Thread.sleep(interval);
            List<String[]> rows = new ArrayList<>();
            for (String[] row; (row = events.poll()) != null; ) {
                rows.add(row);
            }
            if (pass == 0 || !rows.isEmpty()) {
                serviceTable(true, rows);
            }
        }
        browse.stop();
    }

    /**
     * Describe the targets and commands this stand-in answers, one row of JSON per node: one
     * target, or with the target "targets" all of them.
     */
    private void help() throws AdminError, IOException {
        allow();
        String json = m_target.equals("targets")
            ? HelpText.TARGETS.values().stream().collect(Collectors.joining(",", "[", "]"))
            : HelpText.TARGETS.get(m_target);
        for (IService node : Nodes.findAuthenticated(m_globals)) {
            if (json == null) {
                throw new AdminError(node.getName(), "unknown target: " + m_target);
            }
            table(node.getName(), new String[] {"Help"}, new ColumnType[] {ColumnType.STRING}, new String[] {""},
                List.<String[]>of(new String[] {json}));
        }
    }

    /**
     * The lookup filters of the display and browse services parameters.
     */
    private Map<String, String> filters() {
        Map<String, String> filters = new TreeMap<>();
        m_parameters.forEach((name, value) -> {
            switch (name) {
                case "servicename":
                    filters.put("name", value);
                    break;
                case "servicetype":
                    filters.put("type", value);
                    break;
                case "serviceaddress":
                    filters.put("address", value);
                    break;
                case "properties":
                    for (String property : value.split(",")) {
                        String[] nameAndValue = property.split("=", 2);
                        filters.put(nameAndValue[0], nameAndValue[1]);
                    }
                    break;
                default:
                    break;
            }
        });
        return filters;
    }

    /**
     * A service row, with the browsed state first when there is one, and the properties last
     * when they are asked for: all with detailed, else the one named by showproperty.
     */
    private String[] serviceRow(String state_, IService service_) {
        List<String> columns = new ArrayList<>();
        if (state_ != null) {
            columns.add(state_);
        }
        columns.add(service_.getName());
        columns.add(service_.getType());
        columns.add(service_.getAddress().orElse(""));
        if (showsProperties()) {
            boolean detailed = Boolean.parseBoolean(m_parameters.get("detailed"));
            columns.add(service_.getProperties().orElse(Map.of()).entrySet().stream()
                .filter(property -> detailed || property.getKey().equals(m_parameters.get("showproperty")))
                .map(property -> property.getKey() + "=" + property.getValue())
                .collect(Collectors.joining(" ")));
        }
        return columns.toArray(new String[0]);
    }

    private boolean showsProperties() {
        return Boolean.parseBoolean(m_parameters.get("detailed")) || m_parameters.containsKey("showproperty");
    }

    private void serviceTable(boolean browsed_, List<String[]> rows_) throws IOException {
        List<String> headers = new ArrayList<>(Arrays.asList(SERVICE_HEADERS).subList(0, showsProperties() ? 4 : 3));
        List<String> identifiers = new ArrayList<>(List.of("servicename", "", "", "", "").subList(0, headers.size()));
        if (browsed_) {
            headers.add(0, "Browsed State");
            identifiers.add(0, "");
        }
        ColumnType[] types = new ColumnType[headers.size()];
        Arrays.fill(types, ColumnType.STRING);
        table(null, headers.toArray(new String[0]), types, identifiers.toArray(new String[0]), rows_);
    }

    /**
     * Write a result set in one write: delimited, as header, column types, identifiers, the rows
     * and an empty line, each column followed by the delimiter; or plain, a line per column of a
     * row. A source prefixes every line as [source].
     */
    private void table(String source_, String[] headers_, ColumnType[] types_, String[] identifiers_,
                       List<String[]> rows_) throws IOException {
        String delimiter = m_globals.get("delimiter");
        StringBuilder text = new StringBuilder();
        if (delimiter != null) {
            List<String[]> lines = new ArrayList<>(List.of(headers_,
                Arrays.stream(types_).map(type -> Integer.toString(type.asInt())).toArray(String[]::new), identifiers_));
            lines.addAll(rows_);
            for (String[] line : lines) {
                if (source_ != null) {
                    text.append('[').append(source_).append(']').append(delimiter);
                }
                for (String column : line) {
                    text.append(column).append(delimiter);
                }
                text.append('\n');
            }
            text.append('\n');
        } else {
            for (String[] row : rows_) {
                for (int i = 0; i < row.length; i++) {
                    text.append(source_ == null ? "" : "[" + source_ + "] ").append(headers_[i]).append(" = ")
                        .append(row[i]).append('\n');
                }
            }
        }
        write(text.toString());
    }

    private static void write(String text_) throws IOException {
        byte[] bytes = text_.getBytes(StandardCharsets.UTF_8);
        System.out.write(bytes, 0, bytes.length);
        System.out.flush();
    }

    private void allow(String... names_) throws AdminError {
        List<String> allowed = List.of(names_);
        for (String name : m_parameters.keySet()) {
            if (!allowed.contains(name)) {
                throw new AdminError("dtm", "unknown parameter " + name + " for " + m_command + " " + m_target);
            }
        }
    }

    private static void put(Map<String, String> map_, String argument_) throws AdminError {
        String[] nameAndValue = argument_.split("=", 2);
        if (nameAndValue.length < 2) {
            throw new AdminError("dtm", "not name=value: " + argument_);
        }
        map_.put(nameAndValue[0], nameAndValue[1]);
    }

    /**
     * Values given as "-" come, in command line order, on one line of standard input, separated by
     * spaces, double-quoted when they hold a blank, tab or quote, with \" inside.
     */
    private void readSensitiveValues() throws IOException {
        if (!m_globals.containsValue("-") && !m_parameters.containsValue("-")) {
            return;
        }
        String line = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
        List<String> values = new ArrayList<>();
        StringBuilder value = null;
        boolean quoted = false;
        for (int i = 0; line != null && i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                value.append('"');
                i++;
            } else if (c == '"' && (quoted || value == null)) {
                quoted = !quoted;
                value = value == null ? new StringBuilder() : value;
            } else if (c == ' ' && !quoted) {
                if (value != null) {
                    values.add(value.toString());
                }
                value = null;
            } else {
                value = (value == null ? new StringBuilder() : value).append(c);
            }
        }
        if (value != null) {
            values.add(value.toString());
        }
        Iterator<String> next = values.iterator();
        for (Map<String, String> map : List.of(m_globals, m_parameters)) {
            map.replaceAll((name, given) -> given.equals("-") && next.hasNext() ? next.next() : given);
        }
    }
}
