package com.tibco.ep.dtm.management.reflect;

/**
 * Represents an Input value type, the input data of a command.
 */
public final class DtmInput extends DtmType {

    static final String TYPE_NAME = "Input";

    private final DtmIOSupport m_supports;

    DtmInput(DtmIOSupport supports_) {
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
    DtmInput copy() {
        return new DtmInput(m_supports);
    }
}
