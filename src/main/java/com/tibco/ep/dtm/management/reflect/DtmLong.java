/*
 * Stateless Long parameter type; copy returns a new instance equal to this one by class and name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Long value type.
 */
public final class DtmLong extends DtmType {

    static final String TYPE_NAME = "Long";

    DtmLong() {
        super(TYPE_NAME);
    }

    @Override
    DtmLong copy() {
        return new DtmLong();
    }
}
