/*
 * Stateless Float parameter type; copy returns a new instance equal to this one by class and name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Float value type.
 */
public final class DtmFloat extends DtmType {

    static final String TYPE_NAME = "Float";

    DtmFloat() {
        super(TYPE_NAME);
    }

    @Override
    DtmFloat copy() {
        return new DtmFloat();
    }
}
