/*
 * Stand-in for the discovery package of the product's runtime, which no registry serves: a
 * service announced on the discovery network.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * A discovered service.
 */
public interface IService {

    /**
     * @return the service name, such as A.X for a node
     */
    String getName();

    /**
     * @return the service type, such as node
     */
    String getType();

    /**
     * @return the network address, such as dtm-adm://localhost:5556, if the service has one
     */
    Optional<String> getAddress();

    /**
     * @return the service properties, if it has any
     */
    Optional<Map<String, String>> getProperties();

    /**
     * @param name_ property name
     * @return the value of that property, if the service has it
     */
    Optional<String> getProperty(String name_);
}
