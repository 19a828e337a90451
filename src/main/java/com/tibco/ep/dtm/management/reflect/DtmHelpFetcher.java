package com.tibco.ep.dtm.management.reflect;

import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the help command of the admin executable against a destination and collects, per source
 * (node), the JSON text it returns.
 */
class DtmHelpFetcher {

    /**
     * The help target that describes all targets.
     */
    static final String ALL_TARGETS = "targets";

    /**
     * The column of the help result set that holds the JSON.
     */
    private static final String HELP_HEADER = "Help";

    private final DtmDestination m_destination;
    private final List<DtmReflectionError> m_errors = new ArrayList<>();

    DtmHelpFetcher(DtmDestination destination_) {
        m_destination = destination_;
    }

    /**
     * @param target_ name of the target
     * @return the JSON object of that target, by source
     */
    Map<String, String> fetchTargetHelp(String target_) {
        return fetch(target_);
    }

    /**
     * @return the JSON array of all targets, by source
     */
    Map<String, String> fetchTargetsHelp() {
        return fetch(ALL_TARGETS);
    }

    /**
     * @return the errors of the latest fetch
     */
    List<DtmReflectionError> getErrors() {
        return m_errors;
    }

    private Map<String, String> fetch(String target_) {
        m_errors.clear();
        Map<String, String> jsonBySource = new LinkedHashMap<>();
        com.tibco.ep.dtm.management.DtmCommand command =
            new com.tibco.ep.dtm.management.DtmCommand("help", target_, m_destination);
        command.execute(null, new IDtmProgress() {
            @Override
            public void start() {
            }

            @Override
            public void results(DtmResults results_) {
                int column = results_.getHeaderColumn(HELP_HEADER);
                StringBuilder json = new StringBuilder(jsonBySource.getOrDefault(results_.source(), ""));
                for (DtmRow row : results_.getResultSet()) {
                    json.append(row.getColumn(column));
                }
                jsonBySource.put(results_.source(), json.toString());
            }

            @Override
            public void error(String source_, String message_) {
                m_errors.add(new DtmReflectionError(source_, message_));
            }

            @Override
            public void failed(int returnCode_) {
                m_errors.add(new DtmReflectionError(m_destination.getName(),
                    MessageFormat.format(DtmReflectMessageBundle.HELP_FAILED, m_destination.getName(), returnCode_)));
            }

            @Override
            public void cancel() {
            }

            @Override
            public void complete() {
            }
        });
        command.waitForCompletion();
        return jsonBySource;
    }
}
