/*
 * Stateless Character parameter type; copy returns a new instance equal to this one by class and
 * name.
 */
package com.tibco.ep.dtm.management.reflect;

/**
 * Represents a Character value type.
 */
public final class DtmCharacter extends DtmType {

    static final String TYPE_NAME = "Character";

    DtmCharacter() {
        super(TYPE_NAME);
    }

    @Override
    DtmCharacter copy() {
        return new DtmCharacter();
    }
}
