/*
 * Describes one command of a target as read from the help, and can only be made through the
 * package's Builder, which gathers the fields and hands them to the constructor. The display name
 * falls back to the name. Equality covers every field while the hash uses the name alone, which
 * stays consistent because equal commands share a name.
 */
package com.tibco.ep.dtm.management.reflect;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a DTM "Command" of a {@link DtmTarget}, with its parameters.
 */
public final class DtmCommand {

    private final String m_name;
    private final String m_displayName;
    private final String m_description;
    private final boolean m_hasStreamingResults;
    private final Map<String, DtmParameter> m_parameters = new HashMap<>();

    /**
     * An empty or null display name falls back to the name, so name "display" with display name ""
     * gives "display".
     */
    private DtmCommand(String name_, String displayName_, String description_,
                       boolean hasStreamingResults_, Map<String, DtmParameter> parameters_) {
        // required fields
        m_name = name_;
        // optional fields with fall-backs
        m_displayName = (displayName_ == null || displayName_.isEmpty()) ?
            name_ : displayName_;
        // optional fields
        m_description = description_;
        m_hasStreamingResults = hasStreamingResults_;
        // Copies the builder's entries, so later changes to the builder's map don't reach this
        // command.
        m_parameters.putAll(parameters_);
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

    public boolean hasStreamingResults() {
        return m_hasStreamingResults;
    }

    /**
     * @return the parameters by name
     */
    public Map<String, DtmParameter> getParameters() {
        // Returns the map this command holds, not a copy.
        return m_parameters;
    }

    @Override
    public String toString() {
        return m_name;
    }

    /**
     * Equality of a DtmCommand is based on all its fields.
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
        DtmCommand other = (DtmCommand) obj_;
        // Parameters compare entry by entry through DtmParameter.equals, so a different type on
        // one parameter makes two commands unequal.
        return Objects.equals(m_name, other.m_name)
            && Objects.equals(m_displayName, other.m_displayName)
            && Objects.equals(m_description, other.m_description)
            && m_hasStreamingResults == other.m_hasStreamingResults
            && m_parameters.equals(other.m_parameters);
    }

    @Override
    public int hashCode() {
        // Only the name is hashed, so commands that differ just in description or parameters share
        // a hash; a null name hashes to 0.
        return Objects.hashCode(m_name);
    }

    /**
     * Fields start null and streaming starts false; build may be called with any of them unset.
     */
    static class Builder {
        private String name;
        private String displayName;
        private String description;
        private boolean hasStreamingResults = false;
        private final Map<String, DtmParameter> parameters = new HashMap<>();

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

        Builder withHasStreamingResults(boolean hasStreamingResults_) {
            hasStreamingResults = hasStreamingResults_;
            return this;
        }

        /**
         * Merges into the collected parameters, so repeated calls add up and a later entry with
         * the same name replaces an earlier one.
         */
        Builder withParameters(Map<String, DtmParameter> parameters_) {
            parameters.putAll(parameters_);
            return this;
        }

        DtmCommand build() {
            return new DtmCommand(name, displayName, description,
                hasStreamingResults, parameters);
        }
    }
}
