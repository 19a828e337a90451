/*
 * Tests that JSON help text is read into DtmTarget, with the parameter types, defaults and
 * equality that result. The tests also cover how DtmReflection turns unreadable help into errors
 * per source instead of failing. A subclass of DtmHelpFetcher serves fixed text, so no executable
 * runs.
 */
package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtmTargetDeserializerTest
{
    /**
     * One target "t" with one command "c", whose six parameters cover: Input with and without
     * supports, Output marked STREAMING, List, Enum with values, and Short with required "yes" and
     * a default.
     */
    private static final String TARGET = "{\"name\": \"t\", \"commands\": [{\"name\": \"c\", \"parameters\": ["
        + "{\"name\": \"in\", \"type\": \"Input\"}, {\"name\": \"file\", \"type\": \"Input\", \"supports\": \"FILE\"},"
        + "{\"name\": \"out\", \"type\": \"Output\", \"supports\": \"STREAMING\"}, {\"name\": \"list\", \"type\": \"List\"},"
        + "{\"name\": \"e\", \"type\": \"Enum\", \"supported-values\": [\"A\", \"B\"]},"
        + "{\"name\": \"s\", \"type\": \"Short\", \"required\": \"yes\", \"default-value\": \"7\"}]}]}";

    private final ObjectMapper m_mapper = new ObjectMapper();

    @Test
    void typesAndDefaultsAreRead() throws IOException
    {
        DtmTarget target = m_mapper.readValue(TARGET, DtmTarget.class);
        // Help without managed-entities reads as a single NOT_AVAILABLE entity.
        assertEquals(List.of(DtmManagedEntity.Type.NOT_AVAILABLE), target.getManagedEntities());
        assertEquals("t", target.getDisplayName());
        DtmCommand command = target.getCommands().get("c");
        // An Output parameter marked STREAMING still does not make the command one with streaming
        // results.
        assertFalse(command.hasStreamingResults());

        Map<String, DtmParameter> parameters = command.getParameters();
        // An Input without supports defaults to STREAMING_AND_FILE, while the Output marked
        // STREAMING reads back as FILE.
        assertEquals(DtmIOSupport.STREAMING_AND_FILE, ((DtmInput) parameters.get("in").getType()).getSupports());
        assertEquals(DtmIOSupport.FILE, ((DtmInput) parameters.get("file").getType()).getSupports());
        assertEquals(DtmIOSupport.FILE, ((DtmOutput) parameters.get("out").getType()).getSupports());
        // The List type reads as a plain DtmString.
        assertEquals(new DtmString(), parameters.get("list").getType());
        assertEquals(new DtmShort(), parameters.get("s").getType());
        // A required value of "yes" does not make the parameter required, and the default stays
        // the string "7".
        assertFalse(parameters.get("s").isRequired());
        assertEquals("7", parameters.get("s").getDefaultValue());

        // Targets compare by their commands, down to an enum's values.
        assertEquals(target, m_mapper.readValue(TARGET, DtmTarget.class));
        // Changing one enum value from B to C makes the targets unequal.
        assertNotEquals(target, m_mapper.readValue(TARGET.replace("\"B\"", "\"C\""), DtmTarget.class));

        JsonMappingException unknown = assertThrows(JsonMappingException.class,
            () -> m_mapper.readValue(TARGET.replace("Short", "Bogus"), DtmTarget.class));
        // An unknown type fails the whole read with a JsonMappingException that names the type.
        assertTrue(unknown.getMessage().contains("Unknown parameter type Bogus"), unknown.getMessage());
    }

    @Test
    void unreadableHelpBecomesAnError()
    {
        DtmHelpFetcher fetcher = new DtmHelpFetcher(null) {
            @Override
            Map<String, String> fetchTargetHelp(String target_) {
                // Truncated JSON, so reading the help of one target fails.
                return Map.of("AA", "{\"name\": ");
            }

            @Override
            Map<String, String> fetchTargetsHelp() {
                return Map.of("AA", "[{\"name\": \"node\", \"managed-entities\": [{\"name\": \"node\"}]}]", "BB", "not json");
            }
        };
        DtmReflection reflection = new DtmReflection(fetcher);

        // An unreadable help gives an empty map rather than an exception, and an error whose
        // source is AA and whose message names the target.
        assertEquals(Map.of(), reflection.getTarget("node"));
        assertEquals("AA", reflection.getErrors().get(0).getSource());
        assertTrue(reflection.getErrors().get(0).getMessage().startsWith("Cannot read the help of target node from AA: "));

        DtmTarget.DtmTargetsResult result = DtmTarget.getTargets(reflection);
        assertEquals(List.of(DtmManagedEntity.Type.NODE), result.getTargets().get("AA").get("node").getManagedEntities());
        // AA's help parses with its NODE entity while "not json" from BB yields only an error for
        // BB, so one bad source does not lose another's targets.
        assertEquals(List.of("BB"), result.getErrors().stream().map(DtmReflectionError::getSource).toList());
    }
}
