package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to model a result set from tibdtm commands.
 */
public final class DtmResults
{

    /**
     * Returned by getHeaderColumn when no header matches.
     */
    public static final int HEADER_NOT_FOUND = -1;
    static final String NODE_HEADER = "Node";
    /**
     * Create result set with the specified rows. The headers and rows are copied.
     *
     * @param source the source of this result set
     * @param headers the column headers
     * @param columnTypes the column types
     * @param identifierColumns the identifier columns
     * @param resultSet the result rows for this result set
     */
    DtmResults(String source,
                          DtmRow headers,
                          ArrayList<ColumnType> columnTypes,
                          List<DtmIdentifierColumn> identifierColumns,
                          DtmResultSet resultSet)
    {
        // The header columns are copied because the parser rewrites its own header row for each
        // delivery. The column type and identifier lists are kept by reference.
        m_headers = new DtmRow(headers.getColumns());
        m_columnTypes = columnTypes;
        m_identifierColumns = identifierColumns;
        m_resultSet = new DtmResultSet(resultSet.getRows());
        m_source = source;
    }

    /**
     * Get the column headers for the result set of this result.
     *
     * @return the column headers
     */
    public DtmRow getHeaders()
    {
        return m_headers;
    }

    /**
     * Find a column header from its name.
     *
     * @param value value of the header
     *
     * @return the column index that header corresponds to, {@code #HEADER_NOT_FOUND} if no column exists
     */
    public int getHeaderColumn(String value)
    {
        // Returns the first exact, case-sensitive match.
        int index = 0;
        for(String h : m_headers.getColumns()) {
            if(h.equals(value)) {
                return index;
            }
            ++index;
        }
        return HEADER_NOT_FOUND;
    }

    /**
     * Gets the column types for the result set of this result. The index in the list relates to the
     * column number in the ResultSet.
     * @return the column types
     */
    public List<ColumnType> getColumnTypes()
    {
        return m_columnTypes;
    }

    /**
     * Get the identifier columns for this result set. This could be an empty list if the result set does
     * not map to unique destinations of TIBDTMs.
     *
     * @return the column indices that identify this result row uniquely
     */
    public List<DtmIdentifierColumn> getIdentifierColumns()
    {
        return m_identifierColumns;
    }

    /**
     * Get the rows making up this result set. This excludes the column headings.
     *
     * @return the rows of results
     */
    public DtmResultSet getResultSet()
    {
        return m_resultSet;
    }

    /**
     * Get the source we think this result set corresponds to. This could be an empty string as some
     * destinations are singular in nature and so have no unique ID.
     *
     * @return the source destination name for this result
     */
    public String source()
    {
        return m_source;
    }

    /**
     * Get the entire results in a neat and tidy tabular format.
     *
     * @return the pretty printed result as a string
     */
    public String prettyPrint()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(prettyPrintHeader());
        for(DtmRow r : getResultSet().getRows()) {
            builder.append(prettyPrintRow(r));
        }
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return "DtmResults{"
                + "m_source=" + m_source
                + ", m_headers=" + m_headers
                + ", m_columnTypes=" + m_columnTypes
                + ", m_identifierColumns=" + m_identifierColumns
                + ", m_resultSet=" + m_resultSet
                + '}';
    }

    /**
     * Strips the surrounding brackets: "[A1]" gives "A1". The assertions require the [source]
     * form.
     */
    static String getSource(DtmRow row)
    {
        String value = row.getColumn(0);
        assert(sourceFormat(value)) :
            "value is: \"" + value + "\" from row: " + row;
        assert(value.length() > 1) : value + ":" + row;
        //  +1 then -1 to remove the starting and ending '[' and ']'
        return value.substring(1, value.length() - 1);
    }

    //  A source is written in the form [source].
    private static boolean sourceFormat(String value)
    {
        if (value.startsWith("[") && value.endsWith("]")) {
            return true;
        }
        else {
            return false;
        }
    }

    private String prettyPrintHeader()
    {
        //  Output the column headings. The first column will either be the source denoting the destination
        //  the result set relates to or have no heading in the case where the destination is singular
        //  and so has no unique identifier.
        assert(!m_headers.getColumns().isEmpty()) : this;
        final StringBuilder builder = new StringBuilder();
        String value = m_headers.getColumn(0);
        boolean containsSource = false;
        // If the first header is a [source] equal to this result's source, it is replaced by
        // "Node" in m_headers itself. Later calls therefore see "Node", and getHeaderColumn can
        // then find it.
        if(sourceFormat(value)) {
            String source = getSource(m_headers);
            containsSource = source.equals(m_source);
        }
        if(containsSource) {
            m_headers.setColumn(0, NODE_HEADER);
            value = NODE_HEADER;
        }
        builder.append(value);
        builder.append(getSpacing(0, value.length()));
        final List<String> columns = new ArrayList<>(m_headers.getColumns());
        columns.remove(0);
        int column = 1;
        for(String v : columns) {
            builder.append(v);
            builder.append(getSpacing(column, v.length()));
            ++column;
        }
        builder.append("\n");
        return builder.toString();
    }

    private String prettyPrintRow(DtmRow row)
    {
        //  Add all the columns. As we know the width of each column by looking at all the rows for each
        //  column we can arrange for the right amount of white space between columns.
        StringBuilder builder = new StringBuilder();
        int column = 0;
        for(String v : row.getColumns()) {
            builder.append(v);
            builder.append(getSpacing(column, v.length()));
            ++column;
        }
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Pads to the widest value in the column across the header and all rows, plus one space.
     * Example: widest 5 and current 3 gives 3 spaces. Every row needs at least column + 1 columns.
     */
    private String getSpacing(int column,
                              int current)
    {
        //  For each column we need to increase size to the largest string found on any row for this
        //  column.
        int maximum = m_headers.getColumn(column).length();
        for(DtmRow r : m_resultSet.getRows()) {
            final int length = r.getColumn(column).length();
            maximum = maximum < length ? length : maximum;
        }
        int size = maximum - current + 1;
        StringBuilder builder = new StringBuilder(size);
        for(int i = 0; i < size; ++i) {
            builder.append(" ");
        }
        return builder.toString();
    }

    private final DtmRow m_headers;
    private final List<ColumnType> m_columnTypes;
    private final List<DtmIdentifierColumn> m_identifierColumns;
    private final DtmResultSet m_resultSet;
    private final String m_source;
}
