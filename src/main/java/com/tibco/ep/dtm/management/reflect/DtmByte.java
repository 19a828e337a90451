/*
 * Stateless Byte parameter type; copy returns a new instance equal to this one by class and name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Byte value type.
 */
public final class DtmByte extends DtmType {

    static final String TYPE_NAME = "Byte";

    DtmByte() {
        super(TYPE_NAME);
    }

    @Override
    DtmByte copy() {
        return new DtmByte();
    }
}
