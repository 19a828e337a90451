/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves. The
 * real lookup asks the discovery port of the given hosts; here the folder that stands for the
 * network answers (see ServiceRecord), so port and hosts change nothing.
 */
package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Optional;

/**
 * A lookup over IPv4, as used outside a node.
 */
public class IPv4Lookup extends Lookup {

    /**
     * Create the lookup.
     *
     * @param timeoutMilliseconds_ how long a request may take
     * @param port_ the discovery port
     * @param hosts_ the hosts to ask
     */
    public IPv4Lookup(Optional<Long> timeoutMilliseconds_, Optional<Integer> port_, Optional<List<String>> hosts_) {
        super(timeoutMilliseconds_);
    }
}
