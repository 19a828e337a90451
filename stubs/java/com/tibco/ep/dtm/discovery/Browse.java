/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves: watches
 * the services that a lookup finds.
 */
package com.tibco.ep.dtm.discovery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Polls its lookup once each lookup timeout on a daemon thread, and tells its monitor which
 * services were added, removed, or changed in a watched property.
 */
public final class Browse {

    private final Lookup m_lookup;
    private final IBrowseMonitor m_monitor;
    private Map<String, IService> m_known = new LinkedHashMap<>();
    private volatile boolean m_stopped = false;
    private Thread m_thread;

    /**
     * Create the browse.
     *
     * @param lookup_ the lookup to poll
     * @param monitor_ the listener
     */
    public Browse(Lookup lookup_, IBrowseMonitor monitor_) {
        m_lookup = lookup_;
        m_monitor = monitor_;
    }

    /**
     * Start polling.
     *
     * @param filters_ the lookup filters
     * @param watchedProperties_ the properties whose change is reported
     */
    public void start(Optional<Map<String, String>> filters_, Optional<List<String>> watchedProperties_) {
        List<String> watched = watchedProperties_.orElse(List.of());
        m_thread = new Thread(() -> {
            while (!m_stopped) {
                poll(filters_, watched);
                try {
                    Thread.sleep(m_lookup.getTimeout());
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "Browse");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Stop polling.
     */
    public void stop() {
        m_stopped = true;
        if (m_thread != null) {
            m_thread.interrupt();
        }
    }

    private void poll(Optional<Map<String, String>> filters_, List<String> watched_) {
        Map<String, IService> current = new LinkedHashMap<>();
        try {
            for (IService service : m_lookup.discoverServices(filters_).orElse(List.of())) {
                current.put(service.getName(), service);
            }
        } catch (DiscoveryException e) {
            m_monitor.error(e);
            return;
        }
        for (IService service : current.values()) {
            IService previous = m_known.get(service.getName());
            Map<String, String> values = watchedValues(service, watched_);
            if (previous == null) {
                m_monitor.serviceAdded(service, values);
            } else if (!values.equals(watchedValues(previous, watched_))) {
                m_monitor.serviceChanged(service, values, watchedValues(previous, watched_));
            }
        }
        for (IService service : m_known.values()) {
            if (!current.containsKey(service.getName())) {
                m_monitor.serviceRemoved(service);
            }
        }
        m_known = current;
    }

    private static Map<String, String> watchedValues(IService service_, List<String> watched_) {
        Map<String, String> values = new HashMap<>();
        for (String name : watched_) {
            service_.getProperty(name).ifPresent(value -> values.put(name, value));
        }
        return values;
    }
}
