package com.tibco.ep.dtm.management.reflect;

/**
 * Represents an Output value type, the output data of a command.
 */
public final class DtmOutput extends DtmType {

    static final String TYPE_NAME = "Output";

    private final DtmIOSupport m_supports;

    DtmOutput(DtmIOSupport supports_) {
        super(TYPE_NAME);
        m_supports = supports_;
    }

    /**
     * @return how the data is taken
     */
    public DtmIOSupport getSupports() {
        return m_supports;
    }

    @Override
    DtmOutput copy() {
        return new DtmOutput(m_supports);
    }
}
