package com.tibco.ep.dtm.management.reflect;

/**
 * How an Input or Output parameter takes its data.
 */
public enum DtmIOSupport {
    STREAMING,
    FILE,
    STREAMING_AND_FILE
}
