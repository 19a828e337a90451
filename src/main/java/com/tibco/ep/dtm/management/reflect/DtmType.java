package com.tibco.ep.dtm.management.reflect;

/**
 * The value type of a {@link DtmParameter}. Types compare by their kind.
 */
public abstract class DtmType {

    private final String m_name;

    DtmType(String name_) {
        m_name = name_;
    }

    /**
     * @return the type name of the help, such as String or Enum
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return a copy of this type
     */
    abstract DtmType copy();

    @Override
    public boolean equals(Object obj_) {
        if (this == obj_) {
            return true;
        }
        if (obj_ == null || getClass() != obj_.getClass()) {
            return false;
        }
        return m_name.equals(((DtmType) obj_).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
