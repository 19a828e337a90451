/*
 * Stateless marker for the String parameter type, also built for "List" types by the deserializer;
 * copy returns a fresh instance.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a String value type.
 */
public final class DtmString extends DtmType {

    static final String TYPE_NAME = "String";

    DtmString() {
        super(TYPE_NAME);
    }

    @Override
    DtmString copy() {
        return new DtmString();
    }
}
