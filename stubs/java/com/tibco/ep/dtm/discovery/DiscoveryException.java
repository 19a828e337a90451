/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves: the
 * failure of a discovery request.
 */
package com.tibco.ep.dtm.discovery;

/**
 * A discovery request failed.
 */
public class DiscoveryException extends Exception {

    /**
     * Create the exception.
     *
     * @param message_ what failed
     */
    public DiscoveryException(String message_) {
        super(message_);
    }
}
