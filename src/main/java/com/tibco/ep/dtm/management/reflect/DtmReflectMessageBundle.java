package com.tibco.ep.dtm.management.reflect;

/**
 * The MessageFormat patterns of the reflect package.
 */
final class DtmReflectMessageBundle {

    /** {0} source, {1} target, {2} reason. */
    static final String TARGET_DESERIALIZATION = "Cannot read the help of target {1} from {0}: {2}";

    /** {0} source, {1} reason. */
    static final String TARGETS_DESERIALIZATION = "Cannot read the help of the targets from {0}: {1}";

    /** {0} type name. */
    static final String INVALID_TYPE = "Unknown parameter type {0}";

    /** {0} destination, {1} return code. */
    static final String HELP_FAILED = "The help command for {0} failed with return code {1}";

    private DtmReflectMessageBundle() {
    }
}
