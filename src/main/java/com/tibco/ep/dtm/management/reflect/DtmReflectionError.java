package com.tibco.ep.dtm.management.reflect;

/**
 * An error met while reading the targets of a source.
 */
public final class DtmReflectionError {

    private final String m_source;
    private final String m_message;

    DtmReflectionError(String source_, String message_) {
        m_source = source_;
        m_message = message_;
    }

    /**
     * @return the source (node) the error came from
     */
    public String getSource() {
        return m_source;
    }

    /**
     * @return what went wrong
     */
    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return "DtmReflectionError{" + m_source + ": " + m_message + '}';
    }
}
