package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to model a row from a TIBDTM.
 */
public final class DtmRow
{
    /**
     * Every column is trimmed, so header lookups and source checks compare values without
     * surrounding whitespace. A null element throws NullPointerException.
     */
    DtmRow(List<String> columns)
    {
        for(String s : columns) {
            m_columns.add(s.trim());
        }
    }

    /**
     * Get the columns making up this row.
     *
     * @return the columns which make up this row
     */
    public List<String> getColumns()
    {
        // Returns the live list, so changes made through it change this row.
        return m_columns;
    }

    /**
     * Get a column making up this row.
     *
     * @param index index of the column in this row
     * @return the column for that index
     */
    public String getColumn(int index)
    {
        return m_columns.get(index);
    }

    /**
     * Set the column at index provided with the value provided.
     *
     * @param index which column number to set in this row
     * @param value value of the column to set
     */
    void setColumn(int index, String value)
    {
        m_columns.set(index, value);
    }

    @Override
    public String toString()
    {
        return "DtmRow{" + "m_columns=" + m_columns + '}';
    }

    private final ArrayList<String> m_columns = new ArrayList<>();
}
