package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.tibco.ep.dtm.management.DtmDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a DTM "Target".
 * A Target contains a list of Commands and Managed Entities.
 */
@JsonDeserialize(using = DtmTargetDeserializer.class)
public final class DtmTarget {

    private final String m_name;
    private final String m_displayName;
    private final String m_description;
    private final List<DtmManagedEntity.Type> m_managedEntities = new ArrayList<>();
    private final List<DtmCommand> m_commands = new ArrayList<>();

    /**
     * The lists are copied element by element, so later changes to the builder's lists do not
     * reach this target. Both lists must be non-null.
     */
    private DtmTarget(String name_, String displayName_,
                      String description_,
                      List<DtmManagedEntity.Type> managedEntities_,
                      List<DtmCommand> commands_) {
        // required fields
        m_name = name_;
        // optional fields with fall-backs
        m_displayName = (displayName_ == null || displayName_.isEmpty()) ?
            name_ : displayName_;
        // optional fields
        m_description = description_;
        m_managedEntities.addAll(managedEntities_);
        m_commands.addAll(commands_);
    }

    /**
     * Obtain the DTM Target for the specified DTM channel.
     * @param destination_ destination to constrain the discovery query
     * @param name_ name of the distributed target to obtain
     * @return targets map with errors
     */
    public static DtmTargetResult getTarget(DtmDestination destination_, String name_) {
        DtmReflection dtmReflection =  new DtmReflection(destination_);
        Map<String, DtmTarget> targets = dtmReflection.getTarget(name_);
        return new DtmTargetResult(targets, dtmReflection.getErrors());
    }

    /**
     * Obtain the {@link DtmTarget}s for all DTM channels.
     * @param destination_ destination to constrain the discovery query
     * @return targets map by source with errors
     */
    public static DtmTargetsResult getTargets(DtmDestination destination_) {
        DtmReflection dtmReflection = new DtmReflection(destination_);
        Map<String, Map<String, DtmTarget>> targets = dtmReflection.getTargets();
        return new DtmTargetsResult(targets, dtmReflection.getErrors());
    }

    /**
     * Accepts a prepared DtmReflection, for example one built around a given DtmHelpFetcher
     * instead of a destination.
     */
    static DtmTargetsResult getTargets(DtmReflection dtmReflection_) {
        Map<String, Map<String, DtmTarget>> targets = dtmReflection_.getTargets();
        return new DtmTargetsResult(targets, dtmReflection_.getErrors());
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

    public Map<String, DtmCommand> getCommands() {
        // A new map is built on each call, in list order. With duplicate command names, the last
        // command wins but keeps the first one's position.
        LinkedHashMap<String, DtmCommand> commandMap = new LinkedHashMap<>();
        for (DtmCommand command : m_commands) {
            commandMap.put(command.getName(), command);
        }
        return commandMap;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this target.
     */
    List<DtmCommand> getCommandList() {
        return m_commands;
    }

    List<DtmManagedEntity.Type> getManagedEntities() {
        return m_managedEntities;
    }

    @Override
    public String toString() {
        return m_name;
    }

    /**
     * Equality of a DtmTarget is based on the m_name and m_commands.
     * @param obj_ object to compare with
     * @return true if equal false otherwise
     */
    @Override
    public boolean equals(Object obj_) {
        if (this == obj_) {
            return true;
        }
        if (obj_ == null) {
            return false;
        }
        if (getClass() != obj_.getClass()) {
            return false;
        }
        DtmTarget other = (DtmTarget) obj_;
        // m_name must be non-null here and in hashCode. The deserializer leaves it null when
        // "name" is absent.
        if (!m_name.equals(other.m_name)) {
            return false;
        }
        return m_commands.equals(other.m_commands);
    }

    /**
     * Only the name is hashed. This stays consistent with equals, because equal targets always
     * have equal names.
     */
    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    /**
     * withManagedEntities and withCommands append to the lists. Repeated calls concatenate instead
     * of replacing.
     */
    static class Builder {
        private String name;
        private String displayName;
        private String description;
        private final List<DtmManagedEntity.Type> managedEntities = new ArrayList<>();
        private final List<DtmCommand> commands = new ArrayList<>();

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

        Builder withManagedEntities(List<DtmManagedEntity.Type> managedEntities_) {
            managedEntities.addAll(managedEntities_);
            return this;
        }

        /**
         * Add the specified {@link List} of {@link DtmCommand}s to the list of
         * commands for this Target.
         * @param commands_ commands to add
         * @return this builder
         */
        public Builder withCommands(List<DtmCommand> commands_) {
            commands.addAll(commands_);
            return this;
        }

        DtmTarget build() {
            return new DtmTarget(name, displayName,
                description, managedEntities, commands);
        }
    }

    /**
     * The targets and errors are copied at construction, so a later clear of the reflection's
     * error list does not affect this result.
     */
    public static class DtmTargetResult {
        private final List<DtmReflectionError> errors = new ArrayList<>();
        private final Map<String, DtmTarget> targets = new HashMap<>();

        DtmTargetResult(Map<String, DtmTarget> targets_, List<DtmReflectionError> errors_) {
            targets.putAll(targets_);
            errors.addAll(errors_);
        }

        public List<DtmReflectionError> getErrors() {
            return errors;
        }

        public Map<String, DtmTarget> getTargets() {
            return targets;
        }
    }

    /**
     * The outer map is copied, but each per-source inner map is the same instance that
     * DtmReflection built.
     */
    public static class DtmTargetsResult {
        private final List<DtmReflectionError> errors = new ArrayList<>();
        private final Map<String, Map<String, DtmTarget>> targets = new HashMap<>();

        DtmTargetsResult(Map<String, Map<String, DtmTarget>> targets_, List<DtmReflectionError> errors_) {
            targets.putAll(targets_);
            errors.addAll(errors_);
        }

        public List<DtmReflectionError> getErrors() {
            return errors;
        }

        public Map<String, Map<String, DtmTarget>> getTargets() {
            return targets;
        }
    }
}
