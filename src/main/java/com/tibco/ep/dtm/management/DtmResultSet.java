package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to model a result set from TIBCO ActiveSpaces Transactions.
 */
public class DtmResultSet implements Iterable<DtmRow>
{
    /**
     * Create a result set with the rows provided.
     * @param rows the rows of the result set
     */
    DtmResultSet(List<DtmRow> rows)
    {
        // Copies the list, so later changes to the caller's list, such as the parser clearing its
        // buffer, do not affect this set.
        m_rows = new ArrayList<>(rows);
    }

    /**
     * Get the rows making up this result set. This excludes the column headings.
     * @return the rows of this result set
     */
    public List<DtmRow> getRows()
    {
        // Returns the internal list, not a copy.
        return m_rows;
    }

    /**
     * Get a specific row of this result set.
     *
     * @param index which row of the rows in the result set
     *
     * @return the specified row
     */
    public DtmRow getRow(int index)
    {
        return m_rows.get(index);
    }

    @Override
    public String toString()
    {
        return "DtmResultSet{m_rows=" + m_rows + "}";
    }

    @Override
    public Iterator<DtmRow> iterator()
    {
        return m_rows.iterator();
    }

    private final ArrayList<DtmRow> m_rows;
}
