/*
 * Stateless Double parameter type; copy returns a new instance equal to this one by class and
 * name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Double value type.
 */
public final class DtmDouble extends DtmType {

    static final String TYPE_NAME = "Double";

    DtmDouble() {
        super(TYPE_NAME);
    }

    @Override
    DtmDouble copy() {
        return new DtmDouble();
    }
}
