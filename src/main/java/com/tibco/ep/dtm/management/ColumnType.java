package com.tibco.ep.dtm.management;

/**
 * The type of a result set column, as the admin executable writes it in the column types line of a
 * delimited result set.
 */
public enum ColumnType
{
    STRING(0),
    BOOLEAN(1),
    INT(2),
    LONG(3),
    DOUBLE(4),
    TIMESTAMP(5);

    /**
     * Create a column type with its code.
     *
     * @param code the code of this type in a column types line
     */
    ColumnType(int code)
    {
        m_code = code;
    }

    /**
     * Get the code of this type, as written in a column types line.
     *
     * @return the fixed code of this type
     */
    public int asInt()
    {
        return m_code;
    }

    private final int m_code;
}
