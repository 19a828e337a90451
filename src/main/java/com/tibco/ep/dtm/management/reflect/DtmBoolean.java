/*
 * Stateless Boolean parameter type; copy returns a new instance equal to this one by class and
 * name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Boolean value type.
 */
public final class DtmBoolean extends DtmType {

    static final String TYPE_NAME = "Boolean";

    DtmBoolean() {
        super(TYPE_NAME);
    }

    @Override
    DtmBoolean copy() {
        return new DtmBoolean();
    }
}
