/*
 * Stateless marker for the Short parameter type; copy simply returns a fresh instance.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Short value type.
 */
public final class DtmShort extends DtmType {

    static final String TYPE_NAME = "Short";

    DtmShort() {
        super(TYPE_NAME);
    }

    @Override
    DtmShort copy() {
        return new DtmShort();
    }
}
