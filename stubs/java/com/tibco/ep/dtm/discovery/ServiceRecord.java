/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves. The
 * folder <java.io.tmpdir>/dtm-discovery stands for the discovery network: each announced service
 * is one Java properties file there, with its name, type, address and properties.
 */
package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * A service record of the discovery folder.
 */
public final class ServiceRecord implements IService {

    private static final String SUFFIX = ".properties";
    private static final String PROPERTY_PREFIX = "property.";

    private final String m_name;
    private final String m_type;
    private final String m_address;
    private final TreeMap<String, String> m_properties = new TreeMap<>();

    /**
     * Create a record.
     *
     * @param name_ service name
     * @param type_ service type
     * @param address_ network address
     * @param properties_ service properties
     */
    public ServiceRecord(String name_, String type_, String address_, Map<String, String> properties_) {
        m_name = name_;
        m_type = type_;
        m_address = address_;
        m_properties.putAll(properties_);
    }

    /**
     * @return the folder that stands for the discovery network
     */
    public static Path directory() {
        return Path.of(System.getProperty("java.io.tmpdir"), "dtm-discovery");
    }

    /**
     * Announce this service, replacing an earlier record of the same name in one step.
     *
     * @throws IOException the record can't be written
     */
    public void write() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("name", m_name);
        properties.setProperty("type", m_type);
        properties.setProperty("address", m_address);
        m_properties.forEach((key, value) -> properties.setProperty(PROPERTY_PREFIX + key, value));

        Files.createDirectories(directory());
        Path temporary = Files.createTempFile(directory(), m_name, ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary)) {
            properties.store(writer, null);
        }
        Files.move(temporary, directory().resolve(m_name + SUFFIX),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Withdraw the service of this name.
     *
     * @param name_ service name
     * @throws IOException the record can't be removed
     */
    public static void delete(String name_) throws IOException {
        Files.deleteIfExists(directory().resolve(name_ + SUFFIX));
    }

    /**
     * Read every announced service, ordered by name.
     *
     * @return the services
     * @throws DiscoveryException the folder can't be read
     */
    static List<ServiceRecord> readAll() throws DiscoveryException {
        List<ServiceRecord> records = new ArrayList<>();
        if (!Files.isDirectory(directory())) {
            return records;
        }
        try (Stream<Path> files = Files.list(directory())) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (file.toString().endsWith(SUFFIX)) {
                    read(file).ifPresent(records::add);
                }
            }
        } catch (IOException e) {
            throw new DiscoveryException("Cannot read " + directory() + ": " + e.getMessage());
        }
        return records;
    }

    private static Optional<ServiceRecord> read(Path file_) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file_)) {
            properties.load(reader);
        } catch (NoSuchFileException e) {
            // withdrawn while the folder was read
            return Optional.empty();
        }
        TreeMap<String, String> serviceProperties = new TreeMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(PROPERTY_PREFIX)) {
                serviceProperties.put(key.substring(PROPERTY_PREFIX.length()), properties.getProperty(key));
            }
        }
        return Optional.of(new ServiceRecord(properties.getProperty("name"), properties.getProperty("type"),
            properties.getProperty("address"), serviceProperties));
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getType() {
        return m_type;
    }

    @Override
    public Optional<String> getAddress() {
        return Optional.ofNullable(m_address);
    }

    @Override
    public Optional<Map<String, String>> getProperties() {
        return m_properties.isEmpty() ? Optional.empty() : Optional.of(new TreeMap<>(m_properties));
    }

    @Override
    public Optional<String> getProperty(String name_) {
        return Optional.ofNullable(m_properties.get(name_));
    }

    @Override
    public String toString() {
        return "ServiceRecord{" + m_name + ", " + m_type + ", " + m_address + ", " + m_properties + '}';
    }
}
