/*
 * Stand-in for the logging package of the product's runtime, which no registry serves: one log
 * line of a deployed fragment.
 */
package com.tibco.ep.dtm.logging;

import java.util.regex.Pattern;

/**
 * A logging event, parsed from a line of the form
 * {@code <date> <time> [<thread>] <LEVEL> <logger> - <message>}.
 */
public final class DeployLogEvent {

    private static final Pattern FORMAT =
        Pattern.compile("\\S+ \\S+ \\[[^\\]]*\\] (TRACE|DEBUG|INFO|WARN|ERROR) \\S+ - .*");

    private final String m_line;
    private final boolean m_errorLevel;

    /**
     * Parse a log line.
     *
     * @param line_ the line
     * @throws IllegalArgumentException the line is not a log event
     */
    public DeployLogEvent(String line_) {
        var matcher = FORMAT.matcher(line_);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a log event: " + line_);
        }
        m_line = line_;
        m_errorLevel = matcher.group(1).equals("ERROR");
    }

    /**
     * @return whether the event has the ERROR level
     */
    public boolean isErrorLevel() {
        return m_errorLevel;
    }

    @Override
    public String toString() {
        return m_line;
    }
}
