/*
 * Turns help JSON fetched per source into DtmTarget objects: either one named target per source,
 * or every target per source. Each query clears the shared error list and copies in the fetcher's
 * errors. It then parses each source's JSON with Jackson, which uses the deserializer that
 * DtmTarget declares. A source whose JSON fails to parse is left out of the result and recorded as
 * an error, and getErrors reports only the most recent query.
 */
package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.ep.dtm.management.DtmDestination;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helper class to use {@link DtmHelpFetcher} to fetch the help JSON and
 * deserialize it into {@link DtmTarget} classes.
 */
final class DtmReflection {

    /**
     * Supplies the JSON keyed by source; its own error list is read right after each fetch.
     */
    private final DtmHelpFetcher m_helpFetcher;
    private final ObjectMapper m_objectMapper = new ObjectMapper();
    /**
     * getErrors hands out this live list, so a caller holding it will see it cleared by the next
     * query.
     */
    private final List<DtmReflectionError> m_errors = new ArrayList<>();

    DtmReflection(DtmDestination destination_) {
        m_helpFetcher = new DtmHelpFetcher(destination_);
    }

    DtmReflection(DtmHelpFetcher helpFetcher_) {
        m_helpFetcher = helpFetcher_;
    }

    List<DtmReflectionError> getErrors() {
        return m_errors;
    }

    Map<String, DtmTarget> getTarget(String target_) {
        // Clearing first keeps errors from an earlier query out of this result.
        m_errors.clear();

        Map<String, String> jsonResults = m_helpFetcher.fetchTargetHelp(target_);
        assert (!jsonResults.isEmpty() || !m_helpFetcher.getErrors().isEmpty()) :
                "no results or errors returned from help fetcher";
        // Fetch errors are added first, so any parse errors for individual sources come after
        // them.
        m_errors.addAll(m_helpFetcher.getErrors());

        HashMap<String, DtmTarget> targetMap = new HashMap<>();
        for (String source : jsonResults.keySet()) {
            assert !targetMap.containsKey(source) : "unexpected duplicate source: " + source;

            try {
                // A failed source does not stop the others; for example, three sources with one
                // bad reply give a two-entry map and one error.
                targetMap.put(source, m_objectMapper.readValue(jsonResults.get(source), DtmTarget.class));
            } catch (IOException e) {
                m_errors.add(new DtmReflectionError(source,
                    MessageFormat.format(DtmReflectMessageBundle.TARGET_DESERIALIZATION,
                    source, target_, e.getMessage())));
            }
        }

        return targetMap;
    }

    Map<String, Map<String, DtmTarget>> getTargets() {
        m_errors.clear();

        Map<String, String> jsonResults = m_helpFetcher.fetchTargetsHelp();
        assert (!jsonResults.isEmpty() || !m_helpFetcher.getErrors().isEmpty()) :
                "no results or errors returned from help fetcher";
        m_errors.addAll(m_helpFetcher.getErrors());

        // keep result map insertion-ordered
        LinkedHashMap<String, Map<String, DtmTarget>> targetsBySourceMap =
            new LinkedHashMap<>();

        for (String source : jsonResults.keySet()) {
            assert !targetsBySourceMap.containsKey(source) : "unexpected duplicate source: " + source;

            try {
                // Here each source replies with a JSON array holding every target it offers.
                DtmTarget[] dtmTargets = m_objectMapper.readValue(jsonResults.get(source), DtmTarget[].class);

                // keep DtmTarget entries sorted by name
                TreeMap<String, DtmTarget> targetsMap = new TreeMap<>();
                for (DtmTarget dtmTarget : dtmTargets) {
                    // Keying by name in a TreeMap sorts the targets by name, and a repeated name
                    // keeps the last target read.
                    targetsMap.put(dtmTarget.getName(), dtmTarget);
                }
                targetsBySourceMap.put(source, targetsMap);
            } catch (IOException e) {
                m_errors.add(new DtmReflectionError(source,
                    MessageFormat.format(DtmReflectMessageBundle.TARGETS_DESERIALIZATION,
                    source, e.getMessage())));
            }
        }

        return targetsBySourceMap;
    }
}
