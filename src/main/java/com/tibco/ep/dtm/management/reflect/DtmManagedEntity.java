package com.tibco.ep.dtm.management.reflect;

/**
 * A managed entity of a {@link DtmTarget}.
 */
public final class DtmManagedEntity {

    /**
     * The managed entities the help names.
     */
    public enum Type {
        NODE("node"),
        SERVICE("service"),
        NOT_AVAILABLE("");

        private final String m_name;

        Type(String name_) {
            m_name = name_;
        }

        /**
         * @param name_ the name of a managed entity in the help
         * @return its type, NOT_AVAILABLE for a name the help does not define
         */
        static Type nameToType(String name_) {
            for (Type type : values()) {
                if (type.m_name.equals(name_)) {
                    return type;
                }
            }
            return NOT_AVAILABLE;
        }
    }

    private DtmManagedEntity() {
    }
}
