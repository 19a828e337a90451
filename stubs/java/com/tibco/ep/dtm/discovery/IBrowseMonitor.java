/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves: the
 * listener of a Browse.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;

/**
 * Told by a {@link Browse} what came, changed and went.
 */
public interface IBrowseMonitor {

    /**
     * A service was seen for the first time.
     *
     * @param service_ the service
     * @param watchedProperties_ the values of its watched properties
     */
    void serviceAdded(IService service_, Map<String, String> watchedProperties_);

    /**
     * A service is gone.
     *
     * @param service_ the service as it was last seen
     */
    void serviceRemoved(IService service_);

    /**
     * A watched property of a service has another value.
     *
     * @param service_ the service
     * @param newValues_ the watched property values now
     * @param previousValues_ the watched property values before
     */
    void serviceChanged(IService service_, Map<String, String> newValues_, Map<String, String> previousValues_);

    /**
     * A lookup failed.
     *
     * @param cause_ the failure
     */
    void error(DiscoveryException cause_);
}
