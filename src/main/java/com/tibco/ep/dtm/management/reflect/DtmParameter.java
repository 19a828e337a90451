/*
 * Describes one command parameter read from the help, and can only be built through the package's
 * Builder. The constructor falls back to the name for an empty display name and copies the type.
 * Because of that copy, every parameter owns a separate DtmType instance even when one builder
 * type feeds many builds. Equality covers all seven fields while the hash uses only the name.
 */
package com.tibco.ep.dtm.management.reflect;

import java.util.Objects;

/**
 * Represents a parameter of a DTM {@link DtmCommand}.
 */
public final class DtmParameter {

    private final String m_name;
    private final String m_displayName;
    private final String m_description;
    private final DtmType m_type;
    private final boolean m_required;
    private final String m_defaultValue;
    private final boolean m_sensitiveData;

    /**
     * The type is copied, so each parameter holds its own.
     */
    private DtmParameter(String name_, String displayName_, String description_, DtmType type_,
                         boolean required_, String defaultValue_, boolean sensitiveData_) {
        // required fields
        m_name = name_;
        // optional fields with fall-backs
        m_displayName = (displayName_ == null || displayName_.isEmpty()) ?
            name_ : displayName_;
        // optional fields
        m_description = description_;
        // A null type stays null; otherwise copy yields a new instance of the same kind, and an
        // Enum keeps its values in a list of its own.
        m_type = (type_ == null) ? null : type_.copy();
        m_required = required_;
        m_defaultValue = defaultValue_;
        m_sensitiveData = sensitiveData_;
    }

    public String getName() {
        return m_name;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getDescription() {
        return m_description;
    }

    public DtmType getType() {
        return m_type;
    }

    public boolean isRequired() {
        return m_required;
    }

    public String getDefaultValue() {
        return m_defaultValue;
    }

    public boolean isSensitiveData() {
        return m_sensitiveData;
    }

    @Override
    public String toString() {
        // Prints the type through its toString, for example "mode:Enum[a, b]" for an Enum of a and
        // b, or "mode:null" when there is no type.
        return m_name + ":" + m_type;
    }

    /**
     * Equality of a DtmParameter is based on all its fields.
     * @param obj_ object to compare with
     * @return true if equal false otherwise
     */
    @Override
    public boolean equals(Object obj_) {
        if (this == obj_) {
            return true;
        }
        if (obj_ == null || getClass() != obj_.getClass()) {
            return false;
        }
        DtmParameter other = (DtmParameter) obj_;
        // Types compare by class and name, and Enums also by their values in order, so Enum [a, b]
        // and Enum [b, a] make two parameters unequal.
        return Objects.equals(m_name, other.m_name)
            && Objects.equals(m_displayName, other.m_displayName)
            && Objects.equals(m_description, other.m_description)
            && Objects.equals(m_type, other.m_type)
            && m_required == other.m_required
            && Objects.equals(m_defaultValue, other.m_defaultValue)
            && m_sensitiveData == other.m_sensitiveData;
    }

    @Override
    public int hashCode() {
        // Hashes the name only, which is consistent with equals since equal parameters share a
        // name.
        return Objects.hashCode(m_name);
    }

    /**
     * Required and sensitive default to false; the other fields stay null unless set.
     */
    static class Builder {
        private String name;
        private String displayName;
        private String description;
        private DtmType type;
        private boolean required = false;
        private String defaultValue;
        private boolean sensitiveData = false;

        Builder withName(String name_) {
            name = name_;
            return this;
        }

        Builder withDisplayName(String displayName_) {
            displayName = displayName_;
            return this;
        }

        Builder withDescription(String description_) {
            description = description_;
            return this;
        }

        /**
         * Keeps the reference; the copy is made at build, so each built parameter gets its own
         * type.
         */
        Builder withType(DtmType type_) {
            type = type_;
            return this;
        }

        Builder withRequired(boolean required_) {
            required = required_;
            return this;
        }

        Builder withDefaultValue(String defaultValue_) {
            defaultValue = defaultValue_;
            return this;
        }

        Builder withSensitiveData(boolean sensitiveData_) {
            sensitiveData = sensitiveData_;
            return this;
        }

        DtmParameter build() {
            return new DtmParameter(name, displayName, description, type,
                required, defaultValue, sensitiveData);
        }
    }
}
