/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves: makes
 * the lookup used inside a node.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Optional;

/**
 * Makes the discovery objects of the environment this runs in.
 */
public final class ContextFactory {

    private ContextFactory() {
    }

    /**
     * @return a lookup with the default timeout
     */
    public static Lookup createLookup() {
        return new Lookup(Optional.empty());
    }

    /**
     * @param timeoutMilliseconds_ how long a request may take
     * @return a lookup with that timeout
     */
    public static Lookup createLookup(long timeoutMilliseconds_) {
        return new Lookup(Optional.of(timeoutMilliseconds_));
    }

    /**
     * @return whether this runs in Kubernetes
     */
    public static boolean isKubernetes() {
        return System.getenv("KUBERNETES_SERVICE_HOST") != null;
    }
}
