package com.tibco.ep.dtm.management.reflect;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Enum value type with its supported values. Enums compare by their values too.
 */
public final class DtmEnum extends DtmType {

    static final String TYPE_NAME = "Enum";

    private final List<String> m_values = new ArrayList<>();

    DtmEnum(List<String> values_) {
        super(TYPE_NAME);
        m_values.addAll(values_);
    }

    /**
     * @return the supported values, in the order of the help
     */
    public List<String> getValues() {
        return m_values;
    }

    @Override
    DtmEnum copy() {
        return new DtmEnum(m_values);
    }

    @Override
    public boolean equals(Object obj_) {
        return super.equals(obj_) && m_values.equals(((DtmEnum) obj_).m_values);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + m_values.hashCode();
    }

    @Override
    public String toString() {
        return TYPE_NAME + m_values;
    }
}
