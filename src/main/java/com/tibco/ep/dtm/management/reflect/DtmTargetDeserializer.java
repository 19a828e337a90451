/*
 * Builds a DtmTarget from one target's JSON object by reading it as a tree and walking it by hand.
 * deserialize fills a DtmTarget.Builder from name, display-name and description, then from the
 * managed-entities and commands arrays. Each command is built from its own fields and a parameters
 * array, and each parameter's type string is mapped to a DtmType subclass. Absent optional keys
 * are simply not passed to the builders. An unknown type name is reported through the Jackson
 * deserialization context.
 */
package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DtmTargetDeserializer extends StdDeserializer<DtmTarget> {

    DtmTargetDeserializer() {
        super(DtmTarget.class);
    }

    @Override
    public DtmTarget deserialize(JsonParser jsonParser_,
                                 DeserializationContext deserializationContext_)
        throws IOException
    {
        ObjectCodec codec = jsonParser_.getCodec();
        // Reading the whole object as a tree lets fields be looked up by key in any order.
        JsonNode targetNode = codec.readTree(jsonParser_);
        DtmTarget.Builder builder = new DtmTarget.Builder();

        JsonNode node;

        // required
        if ((node = targetNode.get("name")) != null) {
            // asText renders any scalar, so a numeric name such as 7 becomes "7"; without a name
            // key the builder's name stays null.
            builder.withName(node.asText());
        }

        // optional
        if ((node = targetNode.get("display-name")) != null) {
            // An absent or empty display name falls back to the name in the DtmTarget constructor.
            builder.withDisplayName(node.asText());
        }

        // optional
        if ((node = targetNode.get("description")) != null) {
            builder.withDescription(node.asText());
        }

        List<DtmManagedEntity.Type> managedEntities = deserializeManagedEntities(deserializationContext_,
            targetNode.get("managed-entities"));

        builder.withManagedEntities(managedEntities);

        List<DtmCommand> commands = deserializeCommands(deserializationContext_,
            targetNode.get("commands"));

        builder.withCommands(commands);

        return builder.build();
    }

    private List<DtmManagedEntity.Type> deserializeManagedEntities(DeserializationContext deserializationContext_,
                                                                   JsonNode managedEntitiesNode_) {
        List<DtmManagedEntity.Type> managedEntities = new ArrayList<>();

        if (managedEntitiesNode_ != null) {
            assert managedEntitiesNode_.isArray();
            for (final JsonNode node : managedEntitiesNode_) {
                final JsonNode name = node.get("name");
                // Each array element is an object whose name text is mapped to an entity type by
                // nameToType.
                managedEntities.add(DtmManagedEntity.Type.nameToType(name.asText()));
            }
        } else {
            // A missing key yields a one-element list holding NOT_AVAILABLE, whereas an empty
            // array yields an empty list.
            managedEntities.add(DtmManagedEntity.Type.NOT_AVAILABLE);
        }

        return managedEntities;
    }

    private List<DtmCommand> deserializeCommands(DeserializationContext context_,
                                                                JsonNode commandsNode_)
        throws IOException
    {
        ArrayList<DtmCommand> commands = new ArrayList<>();

        // A missing commands key gives an empty list; otherwise the array's order is kept.
        if (commandsNode_ != null) {
            assert commandsNode_.isArray() : commandsNode_.getNodeType();
            for (final JsonNode commandNode : commandsNode_) {
                DtmCommand command = deserializeCommand(context_, commandNode);
                commands.add(command);
            }
        }

        return commands;

    }

    private DtmCommand deserializeCommand(DeserializationContext context_,
                                          JsonNode commandNode_) throws IOException {
        DtmCommand.Builder builder = new DtmCommand.Builder();

        JsonNode node;

        // required
        node = commandNode_.get("name");
        // The non-empty name check runs only when assertions are enabled.
        assert (!node.asText().isEmpty());
        builder.withName(node.asText());

        // optional
        if ((node = commandNode_.get("display-name")) != null) {
            builder.withDisplayName(node.asText());
        }

        // optional
        if ((node = commandNode_.get("description")) != null) {
            builder.withDescription(node.asText());
        }

        // optional
        if ((node = commandNode_.get("has-streaming-results")) != null) {
            // parseBoolean is true only for the text "true" in any letter case, so "yes" or 1
            // gives false, while a JSON true renders as "true".
            builder.withHasStreamingResults(Boolean.parseBoolean(node.asText()));
        }

        node = commandNode_.get("parameters");
        // A missing parameters key gives an empty map.
        Map<String, DtmParameter> parameters = deserializeParameters(context_, node);

        builder.withParameters(parameters);

        return builder.build();
    }

    private Map<String, DtmParameter> deserializeParameters(DeserializationContext context_, JsonNode parametersNode_)
        throws IOException {
        HashMap<String, DtmParameter> parameters = new HashMap<>();

        if (parametersNode_ != null) {
            assert parametersNode_.isArray() : parametersNode_.getNodeType();
            for (final JsonNode parameterNode : parametersNode_) {
                DtmParameter parameter = deserializeParameter(context_, parameterNode);
                // Keying by name in a HashMap drops the array's order, and a repeated name keeps
                // the later parameter.
                parameters.put(parameter.getName(), parameter);
            }
        }

        return parameters;
    }

    private DtmParameter deserializeParameter(DeserializationContext context_, JsonNode parameterNode_)
        throws IOException {
        JsonNode node;

        // required
        node = parameterNode_.get("name");
        String name = node.asText();
        assert !name.isEmpty();

        DtmParameter.Builder parameterBuilder = new DtmParameter.Builder();
        parameterBuilder.withName(name);

        // optional
        if ((node = parameterNode_.get("display-name")) != null) {
            parameterBuilder.withDisplayName(node.asText());
        }

        // optional
        if ((node = parameterNode_.get("description")) != null) {
            parameterBuilder.withDescription(node.asText());
        }

        // Without a type key, no type is set on the parameter builder.
        if ((node = parameterNode_.get("type")) != null) {
            // The whole parameter node is passed because the Enum and Input types read sibling
            // keys beside "type".
            parameterBuilder.withType(deserializeType(context_, parameterNode_, node));
        }

        if ((node = parameterNode_.get("required")) != null) {
            parameterBuilder.withRequired(Boolean.parseBoolean(node.asText()));
        }

        if ((node = parameterNode_.get("default-value")) != null) {
            parameterBuilder.withDefaultValue(node.asText());
        }

        if ((node = parameterNode_.get("sensitive-data")) != null) {
            parameterBuilder.withSensitiveData(Boolean.parseBoolean(node.asText()));
        }

        return parameterBuilder.build();
    }


    private DtmType deserializeType(DeserializationContext context_, JsonNode parameterNode_, JsonNode typeNode_)
        throws IOException {

        final String typeName = typeNode_.asText();
        DtmType dtmType;

        // Enum, Input and Output carry extra data and are built here; every other name goes to
        // createDtmType.
        if (typeName.equals(DtmEnum.TYPE_NAME)) {
            // Enum needs a supported-values array beside the type key; for example, ["A","B"]
            // gives a DtmEnum with two values in that order.
            JsonNode enumValuesNode = parameterNode_.get("supported-values");
            assert enumValuesNode.isArray() : enumValuesNode.getNodeType();
            ArrayList<String> enumValues = new ArrayList<>();
            for (final JsonNode valueNode : enumValuesNode) {
                enumValues.add(valueNode.asText());
            }
            dtmType = new DtmEnum(enumValues);
        } else if (typeName.equals(DtmInput.TYPE_NAME)) {
            DtmIOSupport supports = DtmIOSupport.STREAMING_AND_FILE;
            JsonNode supportsNode = parameterNode_.get("supports");
            if (supportsNode != null) {
                String ioSupportName = supportsNode.asText();
                // Both an absent supports key and "DEFAULT" give STREAMING_AND_FILE. Any other
                // text must match a DtmIOSupport constant name exactly, or valueOf throws
                // IllegalArgumentException.
                if (ioSupportName.equals("DEFAULT")) {
                    supports = DtmIOSupport.STREAMING_AND_FILE;
                } else {
                    supports = DtmIOSupport.valueOf(ioSupportName);
                }
            }
            dtmType = new DtmInput(supports);
        } else if (typeName.equals(DtmOutput.TYPE_NAME)) {
            // Output parameters are always file-based, whatever the JSON holds.
            dtmType = new DtmOutput(DtmIOSupport.FILE);
        } else {
            dtmType = createDtmType(context_, typeName);
        }

        return dtmType;
    }

    private DtmType createDtmType(DeserializationContext context_, String typeName_) throws IOException {
        // A string switch compares with equals, so names are case-sensitive and "string" falls
        // through to default.
        switch (typeName_) {
            case DtmString.TYPE_NAME:
                return new DtmString();
            case DtmBoolean.TYPE_NAME:
                return new DtmBoolean();
            case DtmInteger.TYPE_NAME:
                return new DtmInteger();
            case DtmLong.TYPE_NAME:
                return new DtmLong();
            case DtmShort.TYPE_NAME:
                return new DtmShort();
            case DtmByte.TYPE_NAME:
                return new DtmByte();
            case DtmFloat.TYPE_NAME:
                return new DtmFloat();
            case DtmDouble.TYPE_NAME:
                return new DtmDouble();
            case DtmCharacter.TYPE_NAME:
                return new DtmCharacter();
            // treat a List type as a string type since it does not
            // have a list type associated with it
            case "List":
                return new DtmString();
            // By default Jackson throws an InvalidFormatException here, which fails the whole
            // reply for that source, so DtmReflection records a deserialization error for it. The
            // null below is reached only if a registered problem handler returns a value, and that
            // value is ignored.
            default:
                // report an unknown type name through the deserialization context
                context_.handleWeirdStringValue(DtmEnum.class, typeName_,
                    MessageFormat.format(DtmReflectMessageBundle.INVALID_TYPE,
                        typeName_));
                return null;
        }
    }
}
