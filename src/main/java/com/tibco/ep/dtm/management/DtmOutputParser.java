package com.tibco.ep.dtm.management;

import com.kabira.platform.management.IMessageNotifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle parsing (and delivering) the standard output of dtm commands.
 */
final class DtmOutputParser
{
    /**
     * With hasSourcePrefix, every delimited row carries a [source] first column. Without it, all
     * results are attributed to the source "dtm".
     */
    DtmOutputParser(IDtmProgress progress,
                    boolean hasSourcePrefix)
    {
        m_progress = progress;
        m_hasSourcePrefix = hasSourcePrefix;
    }

    /**
     * Convert standard output into a series of result sets. Columns are identified as those having
     * &&'s between them. Each line holds one row and a result set is terminated with an empty line.
     * Results and status messages are delivered using the progress callbacks specified in the ctor.
     *
     * @param in input stream to read the file contents from
     */
    void readOutput(InputStream in)
    {
        //  We expect to get an empty line if there are no results or a list of columns
        //  followed by the data (including headers) each line with one row of results.
        BufferedReader output = new BufferedReader(new InputStreamReader(in));
        try {
            // Counts delimited lines within the current result set: 0 is the header, 1 the column
            // type codes, 2 the identifier names, and 3 onwards are data rows. It is reset
            // whenever a blank line or a change of source ends the set.
            long lineCount = 0;  //  row of output
            String line;
            while((line = output.readLine()) != null) {
                if(line.isEmpty()) {    //  end of rows
                    deliverResults();
                    lineCount = 0;
                    continue;
                } else if(line.contains(DtmCommand.DELIMITER)) {
                    DtmRow row = new DtmRow(readDelimitedColumns(line));
                    // A new source in the first column ends the current set even without a blank
                    // line, so each delivered set belongs to one source. m_source is null before
                    // the first header, which skips this check.
                    if(m_hasSourcePrefix && m_source != null && !m_source.equals(DtmResults.getSource(row))) {
                        //  DTM has stopped processing one source and started to process another.
                        //  If we're accumulating rows deliver them for the previous source
                        deliverResults();
                        lineCount = 0;
                    }
                    if(lineCount == 0) {     //  header
                        //  grab the source of the header
                        m_header = row;
                        if(m_hasSourcePrefix) {
                            m_source = DtmResults.getSource(row);
                        } else {
                            m_source = DtmExecute.DTM_MESSAGE_SOURCE;
                        }
                    } else if(lineCount == 1) {      //  column types
                        assert(!m_header.getColumns().isEmpty());
                        assert(m_header.getColumns().size() == row.getColumns().size()) :
                            m_header.getColumns().size() + " != " + row.getColumns().size();
                        m_columnTypes = buildColumnTypesList(row);
                    } else if(lineCount == 2) {      //  unique path
                        //  grab the unique paths for resolving destinations
                        assert(!m_header.getColumns().isEmpty());
                        assert(!m_columnTypes.isEmpty()) : m_header;
                        assert(m_columnTypes.size() == row.getColumns().size()) :
                            m_columnTypes.size() + " != " + row.getColumns().size();
                        m_identifierColumns = buildIdentifiersList(row);
                        // A set with headers but no data rows is still pending, so it is delivered
                        // with an empty row list.
                        m_pendingResults = true;
                    } else {    //  results row
                        //  grab the result data
                        assert(!m_header.getColumns().isEmpty()) : m_header;
                        assert(m_header.getColumns().size() == row.getColumns().size()) :
                            m_header.getColumns().size() + " != " + row.getColumns().size();
                        if(m_hasSourcePrefix) {
                            m_source = DtmResults.getSource(row);
                        } else {
                            m_source = DtmExecute.DTM_MESSAGE_SOURCE;
                        }
                        m_rows.add(row);
                        m_pendingResults = true;
                    }
                    lineCount++;
                } else {
                    // Lines without delimiters are status messages. Their source leaves m_source,
                    // the source of the result set being read, as it is.
                    String source = getMessageSource(IMessageNotifier.MessageType.FRAGMENT_STDOUT, line);
                    String message = stripMessageSource(line);
                    m_progress.status(source, message);
                }
                // Delivers whatever is pending whenever nothing is buffered, without waiting for a
                // blank line. lineCount is not reset here, so later rows are still treated as data
                // rows under the same header.
                if(!output.ready()) {    //  probably no more input
                    deliverResults();
                }
            }
        } catch(IOException e) {
            //  ignore
        }
    }

    /**
     * Convert standard error into error messages. Lines with &&'s between columns carry the source in
     * the first column and the message in the second. Messages are delivered using the error callback
     * of the progress specified in the ctor.
     *
     * @param in input stream to read the file contents from
     */
    void readErrorOutput(InputStream in)
    {
        BufferedReader output = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while((line = output.readLine()) != null) {
                if(line.isEmpty()) {    //  end of rows
                    deliverResults();
                } else if(line.contains(DtmCommand.DELIMITER)) {
                    List<String> columns = readDelimitedColumns(line);
                    // Delimited error lines carry exactly two columns: the source, then the
                    // message.
                    assert(columns.size() == 2) : columns + ":" + line;
                    String message = columns.get(1);
                    String source = getMessageSource(IMessageNotifier.MessageType.FRAGMENT_STDERR,
                                                     columns.get(0));
                    m_progress.error(source, message);
                } else {
                    String source = getMessageSource(IMessageNotifier.MessageType.FRAGMENT_STDOUT,
                                                     line);
                    String message = stripMessageSource(line);
                    m_progress.error(source, message);
                }
            }
        } catch(IOException e) {
            //  ignore
        }
    }

    /**
     * Read a line containing delimiters to break it apart.
     *
     * @param line to read delimited columns from
     *
     * @return list of delimited columns
     */
    List<String> readDelimitedColumns(String line)
    {
        final String value = line.trim();
        // A negative limit keeps trailing empty strings, so a line ending in && yields an empty
        // last element. Example: "a&&b&&" splits into [a, b, ""] and returns [a, b].
        final String[] columns = value.split(DtmCommand.DELIMITER, -1);
        // The line must contain at least one delimiter.
        assert(columns.length > 1) : value;
        //  the last column is dropped when it is empty
        final ArrayList<String> stripped = new ArrayList<>();
        for(int i = 0; i < columns.length - 1; ++i) {
            stripped.add(columns[i]);
        }
        // Only an empty last column is dropped. Empty columns in between are kept, which the
        // identifier line relies on to mark non-identifier columns.
        if(!columns[columns.length - 1].equals("")) {
            stripped.add(columns[columns.length - 1]);
        }
        return stripped;
    }

    /**
     * Deliver a complete result set to the result callback specified on the ctor, and reset for the next
     * result set. If there is no complete result set pending delivery this does nothing.
     */
    void deliverResults()
    {
        if(m_pendingResults) {
            if(m_hasSourcePrefix) {
                // Rewrites the first header column to the current source. DtmResults copies the
                // header columns, so this rewrite does not reach results already delivered.
                m_header.setColumn(0, "[" + m_source + "]");
            }
            // DtmResultSet copies m_rows, so clearing m_rows below does not empty the delivered
            // set.
            DtmResultSet resultSet = new DtmResultSet(m_rows);
            // The column types and identifier lists are shared with the delivered results. The
            // next header builds new lists instead of mutating these ones.
            DtmResults results = new DtmResults(m_source,
                                                m_header,
                                                m_columnTypes,
                                                m_identifierColumns,
                                                resultSet);
            m_progress.results(results);
            m_rows.clear();
            m_pendingResults = false;
        }
    }

    /**
     * Get the rows read from the output.
     *
     * @return the rows read by this parser
     */
    List<DtmRow> getRows()
    {
        return m_rows;
    }

    /**
     * Maps the numeric type codes of the second line to ColumnType. A code matching no known type
     * adds no entry, and a non-numeric column throws NumberFormatException.
     */
    private ArrayList<ColumnType> buildColumnTypesList(DtmRow schema)
    {
        ArrayList<ColumnType> columnTypes = new ArrayList<>();
        boolean firstColumn = true;
        for (String column : schema.getColumns()) {
            if (firstColumn) {
                firstColumn = false;
                if (m_hasSourcePrefix) {
                    //  The first column of the schema is the source and it's always a string.
                    columnTypes.add(ColumnType.STRING);
                    continue;
                }
            }
            int value = Integer.valueOf(column);
            if(value == ColumnType.STRING.asInt()) {
                columnTypes.add(ColumnType.STRING);
            } else if(value == ColumnType.BOOLEAN.asInt()) {
                columnTypes.add(ColumnType.BOOLEAN);
            } else if(value == ColumnType.INT.asInt()) {
                columnTypes.add(ColumnType.INT);
            } else if(value == ColumnType.LONG.asInt()) {
                columnTypes.add(ColumnType.LONG);
            } else if(value == ColumnType.DOUBLE.asInt()) {
                columnTypes.add(ColumnType.DOUBLE);
            } else if(value == ColumnType.TIMESTAMP.asInt()) {
                columnTypes.add(ColumnType.TIMESTAMP);
            }
        }
        return columnTypes;
    }

    /**
     * A non-empty entry names the identifier parameter for that column, and an empty entry means
     * the column is not an identifier. index counts the skipped source column too, so it indexes
     * both m_header and m_columnTypes.
     */
    private List<DtmIdentifierColumn> buildIdentifiersList(DtmRow uniqueIdSchema)
    {
        List<DtmIdentifierColumn> identifiers = new ArrayList<>();
        int index = 0;
        boolean firstColumn = true;
        for(String parameter_name : uniqueIdSchema.getColumns()) {
            if (firstColumn) {
                firstColumn = false;
                if (m_hasSourcePrefix) {
                    //  The first column of the schema is the source and it's always a string.
                    ++index;
                    continue;
                }
            }
            if(!parameter_name.isEmpty()) {
                identifiers.add(new DtmIdentifierColumn(m_header.getColumn(index),
                                                        index,
                                                        m_columnTypes.get(index),
                                                        parameter_name));
            }
            ++index;
        }
        return identifiers;
    }

    /**
     * Takes the first space-separated token and strips its brackets: "[A1] started" gives "A1". A
     * message not starting with '[' has source "". DTM_OUTPUT always gives "dtm".
     */
    static String getMessageSource(IMessageNotifier.MessageType messageType,
                                              String message)
    {
        if(messageType == IMessageNotifier.MessageType.DTM_OUTPUT) {
            return DtmExecute.DTM_MESSAGE_SOURCE;
        }
        assert(message != null);
        if(!message.startsWith("[")) {
            return "";
        }
        assert(message.contains("[")) : message;
        assert(message.contains("]")) : message;
        String[] parts = message.split(" ");
        assert(parts.length >= 1) : message + ": (" + parts.length + ")";
        String value = parts[0];
        // The bracketed name must be at least two characters long.
        assert(value.length() > 3) : value;
        return value.substring(1, value.length() - 1);
    }

    /**
     * Drops the first space-separated token when the message starts with '['. Example: "[A1] node
     * started" becomes "node started", and "[A1]" alone becomes "".
     */
    static String stripMessageSource(String message)
    {
        assert(message != null);
        if(!message.startsWith("[")) {
            return message;
        }
        assert(message.contains("[")) : message;
        assert(message.contains("]")) : message;
        String[] parts = message.split(" ");
        String value = "";
        assert(parts.length >= 1) : message + ": (" + parts.length + ")";
        if(parts.length > 1) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for(int i = 1; i < parts.length; ++i) {
                if(first) {
                    first = false;
                } else {
                    builder.append(" ");
                }
                builder.append(parts[i]);
            }
            value = builder.toString();
        }
        return value;
    }

    private final ArrayList<DtmRow> m_rows = new ArrayList<>();
    private String m_source = null;
    private DtmRow m_header = null;
    private ArrayList<ColumnType> m_columnTypes = null;
    private List<DtmIdentifierColumn> m_identifierColumns = null;
    private boolean m_pendingResults = false;
    private final IDtmProgress m_progress;
    private final boolean m_hasSourcePrefix;

    @Override
    public String toString() {
        return "DtmOutputParser [m_rows=" + m_rows + ", m_source=" + m_source + ", m_header=" + m_header
                + ", m_columnTypes=" + m_columnTypes + ", m_identifierColumns=" + m_identifierColumns
                + ", m_pendingResults=" + m_pendingResults + ", m_progress=" + m_progress
                + ", m_hasSourcePrefix=" + m_hasSourcePrefix + "]";
    }
}
