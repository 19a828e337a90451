/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves. A lookup
 * reads the folder that stands for the discovery network (see ServiceRecord).
 */
package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Finds the announced services that match a set of filters. The filter name is an exact match, or
 * a suffix match when it starts with "."; type and address are exact; any other key must equal
 * that property of the service.
 */
public class Lookup {

    /**
     * The timeout of a lookup that is given none.
     */
    public static final long DEFAULT_TIMEOUT_MILLISECONDS = 1000;

    private final long m_timeout;

    /**
     * Create a lookup.
     *
     * @param timeoutMilliseconds_ how long a request may take
     */
    Lookup(Optional<Long> timeoutMilliseconds_) {
        m_timeout = timeoutMilliseconds_.orElse(DEFAULT_TIMEOUT_MILLISECONDS);
    }

    /**
     * Find the first service that matches.
     *
     * @param filters_ the filters, if any
     * @return the service, or empty when none matches
     * @throws DiscoveryException the request failed
     */
    public Optional<IService> discoverService(Optional<Map<String, String>> filters_) throws DiscoveryException {
        return discoverServices(filters_).map(services -> services.get(0));
    }

    /**
     * Find every service that matches.
     *
     * @param filters_ the filters, if any
     * @return the services, or empty when none matches
     * @throws DiscoveryException the request failed
     */
    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters_) throws DiscoveryException {
        List<IService> services = new ArrayList<>();
        for (ServiceRecord record : ServiceRecord.readAll()) {
            if (matches(record, filters_.orElse(Map.of()))) {
                services.add(record);
            }
        }
        return services.isEmpty() ? Optional.empty() : Optional.of(services);
    }

    /**
     * @return how long a request may take, in milliseconds
     */
    long getTimeout() {
        return m_timeout;
    }

    private static boolean matches(IService service_, Map<String, String> filters_) {
        for (Map.Entry<String, String> filter : filters_.entrySet()) {
            String value = filter.getValue();
            boolean match;
            switch (filter.getKey()) {
                case "name":
                    match = value.startsWith(".") ? service_.getName().endsWith(value) : service_.getName().equals(value);
                    break;
                case "type":
                    match = value.equals(service_.getType());
                    break;
                case "address":
                    match = service_.getAddress().map(value::equals).orElse(false);
                    break;
                default:
                    match = service_.getProperty(filter.getKey()).map(value::equals).orElse(false);
                    break;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }
}
