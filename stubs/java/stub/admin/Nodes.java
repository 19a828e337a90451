/*
 * Part of the stand-in for the admin executable and its nodes (see AdminTool). A node is a
 * discovery record of type node; its credentials are kept beside the record, out of sight of
 * discovery.
 */
package stub.admin;

import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.dtm.discovery.ServiceRecord;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Finds, authenticates and changes the nodes.
 */
public final class Nodes {

    private Nodes() {
    }

    /**
     * Find the nodes that the globals address: by servicelist ({@code name:host:port,...}), by
     * adminport (and hostname), or by servicename through discovery.
     *
     * @param globals_ the global parameters
     * @return the nodes, never empty
     * @throws AdminError no node answers
     */
    public static List<IService> find(Map<String, String> globals_) throws AdminError {
        List<IService> nodes = new ArrayList<>();
        try {
            if (globals_.containsKey("servicelist")) {
                for (String entry : globals_.get("servicelist").split(",")) {
                    String name = entry.split(":")[0];
                    nodes.add(lookup(name).map(found -> found.get(0))
                        .orElseThrow(() -> new AdminError(name, "node not found")));
                }
            } else if (globals_.containsKey("adminport")) {
                int port = Integer.parseInt(globals_.get("adminport"));
                String host = globals_.get("hostname");
                for (IService node : lookup(null).orElse(List.of())) {
                    URI address = URI.create(node.getAddress().orElse(""));
                    if (address.getPort() == port && (host == null || host.equals(address.getHost()))) {
                        nodes.add(node);
                    }
                }
                if (nodes.isEmpty()) {
                    throw new AdminError("dtm", "no node has administration port " + port);
                }
            } else if (globals_.containsKey("servicename")) {
                String name = globals_.get("servicename");
                nodes.addAll(lookup(name.contains(".") ? name : "." + name)
                    .orElseThrow(() -> new AdminError("dtm", "no node answers to " + name)));
            } else {
                throw new AdminError("dtm", "no node given: servicelist, adminport or servicename is required");
            }
        } catch (DiscoveryException e) {
            throw new AdminError("dtm", e.getMessage());
        }
        return nodes;
    }

    /**
     * Find the nodes that the globals address, as {@link #find} does, and check the credentials
     * the globals give against each.
     *
     * @param globals_ the global parameters
     * @return the nodes, never empty
     * @throws AdminError no node answers, or the credentials don't match
     */
    public static List<IService> findAuthenticated(Map<String, String> globals_) throws AdminError {
        List<IService> nodes = find(globals_);
        for (IService node : nodes) {
            authenticate(node, globals_);
        }
        return nodes;
    }

    /**
     * A node with credentials takes a command only with the same username and password, or with a
     * token.
     *
     * @param node_ the node
     * @param globals_ the global parameters
     * @throws AdminError the credentials don't match
     */
    private static void authenticate(IService node_, Map<String, String> globals_) throws AdminError {
        Path file = credentials(node_.getName());
        if (!Files.exists(file) || !globals_.getOrDefault("token", "").isEmpty()) {
            return;
        }
        Properties credentials = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            credentials.load(reader);
        } catch (IOException e) {
            throw new AdminError(node_.getName(), "cannot read credentials: " + e.getMessage());
        }
        if (!credentials.getProperty("username").equals(globals_.get("username"))
            || !credentials.getProperty("password").equals(globals_.get("password"))) {
            throw new AdminError(node_.getName(), "authentication failed for user " + globals_.get("username"));
        }
    }

    /**
     * Find a node by name, exact or, starting with ".", by suffix.
     *
     * @param name_ the name, or null for every node
     * @return the nodes, or empty when none matches
     * @throws DiscoveryException the lookup failed
     */
    static Optional<List<IService>> lookup(String name_) throws DiscoveryException {
        Map<String, String> filters = new TreeMap<>(Map.of("type", "node"));
        if (name_ != null) {
            filters.put("name", name_);
        }
        Lookup lookup = ContextFactory.createLookup();
        return lookup.discoverServices(Optional.of(filters));
    }

    /**
     * Write a node's record with another state.
     *
     * @param node_ the node
     * @param state_ Started or Stopped
     * @throws IOException the record can't be written
     */
    static void setState(IService node_, String state_) throws IOException {
        Map<String, String> properties = new TreeMap<>(node_.getProperties().orElse(Map.of()));
        properties.put("state", state_);
        new ServiceRecord(node_.getName(), node_.getType(), node_.getAddress().orElse(""), properties).write();
    }

    /**
     * Keep the credentials of a node.
     *
     * @param name_ node name
     * @param username_ user name
     * @param password_ password
     * @throws IOException they can't be written
     */
    static void saveCredentials(String name_, String username_, String password_) throws IOException {
        Properties credentials = new Properties();
        credentials.setProperty("username", username_);
        credentials.setProperty("password", password_);
        try (Writer writer = Files.newBufferedWriter(credentials(name_))) {
            credentials.store(writer, null);
        }
    }

    /**
     * Remove a node's record and credentials.
     *
     * @param name_ node name
     * @throws IOException they can't be removed
     */
    static void remove(String name_) throws IOException {
        ServiceRecord.delete(name_);
        Files.deleteIfExists(credentials(name_));
    }

    private static Path credentials(String name_) {
        return ServiceRecord.directory().resolve(name_ + ".credentials");
    }
}
