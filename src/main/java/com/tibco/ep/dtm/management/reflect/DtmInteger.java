/*
 * Stateless Integer parameter type; copy returns a new instance equal to this one by class and
 * name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Integer value type.
 */
public final class DtmInteger extends DtmType {

    static final String TYPE_NAME = "Integer";

    DtmInteger() {
        super(TYPE_NAME);
    }

    @Override
    DtmInteger copy() {
        return new DtmInteger();
    }
}
