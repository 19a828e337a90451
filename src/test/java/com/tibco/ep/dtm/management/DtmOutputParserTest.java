/*
 * Tests that DtmOutputParser turns the executable's text output into listener calls. A "[source]"
 * prefix names where a line came from. Lines split by "&&" form a table: headers, then column
 * types, then identifier parameters, then data rows, until an empty line ends it. Each table
 * becomes one DtmResults per source, and other lines become status or error events.
 */
package com.tibco.ep.dtm.management;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DtmOutputParserTest
{
    @Test
    void delimitedOutputBecomesOneResultSetPerSource()
    {
        Recorder recorder = parse(true, "[AA] hello there\n"
                                        + "[AA]&&Name&&Count&&\n[AA]&&0&&3&&\n[AA]&&servicename&&&&\n[AA]&&x&&1&&\n[CC] waiting\n[AA]&&yy&&22&&\n"
                                        + "[BB]&&Name&&Flag&&\n[BB]&&0&&1&&\n[BB]&&&&&&\n\n");
        // Both status lines come before both results, so the interleaved CC line neither ends AA's
        // table nor delivers it early.
        assertEquals(List.of("status AA: hello there", "status CC: waiting", "results", "results"), recorder.events());

        DtmResults first = recorder.results().get(0);
        assertEquals("AA", first.source());
        // A leading STRING column for the source is added, so two declared columns give three
        // types.
        assertEquals(List.of(ColumnType.STRING, ColumnType.STRING, ColumnType.LONG), first.getColumnTypes());
        DtmIdentifierColumn identifier = first.getIdentifierColumns().get(0);
        // The identifier's index 1 counts that added source column, so "Name" sits at index 1, not
        // 0.
        assertEquals(List.of("Name", 1, ColumnType.STRING, "servicename"),
                     List.of(identifier.getColumnName(), identifier.getColumnIndex(), identifier.getColumnType(),
                             identifier.getCommandParameterName()));
        // The source column keeps its brackets, "[AA]", in every row.
        assertEquals(List.of("[AA]", "yy", "22"), first.getResultSet().getRow(1).getColumns());
        // Each column is padded to its widest cell plus one space, and the added column is headed
        // "Node".
        assertEquals("Node Name Count \n[AA] x    1     \n[AA] yy   22    \n", first.prettyPrint());

        DtmResults second = recorder.results().get(1);
        assertEquals("BB", second.source());
        assertEquals(List.of(ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN), second.getColumnTypes());
        // An identifier row of empty cells gives no identifier columns, and a table with no data
        // rows still gives a result with zero rows.
        assertEquals(List.of(), second.getIdentifierColumns());
        assertEquals(List.of(), second.getResultSet().getRows());
    }

    @Test
    void outputWithoutSourcePrefixComesFromDtm()
    {
        Recorder recorder = parse(false, "plain line\nName&&Type&&\n2&&4&&\n&&&&\na&&1.5&&\n\n");
        // Without prefixes a status gets an empty source, while the results are credited to "dtm"
        // and get no Node column.
        assertEquals(List.of("status : plain line", "results"), recorder.events());
        DtmResults results = recorder.results().get(0);
        assertEquals("dtm", results.source());
        assertEquals(List.of(ColumnType.INT, ColumnType.DOUBLE), results.getColumnTypes());
        assertEquals("Name Type \na    1.5  \n", results.prettyPrint());
    }

    @Test
    void errorOutputReachesErrorWithItsSource()
    {
        Recorder recorder = new Recorder();
        new DtmOutputParser(recorder, true).readErrorOutput(stream("[AA]&&bad thing&&\n[BB] worse thing\nno source\n"));
        // The "&&" cells are stripped on error output too, and a line without a prefix gets an
        // empty source.
        assertEquals(List.of("error AA: bad thing", "error BB: worse thing", "error : no source"), recorder.events());
    }

    private static Recorder parse(boolean sourcePrefix, String output)
    {
        Recorder recorder = new Recorder();
        new DtmOutputParser(recorder, sourcePrefix).readOutput(stream(output));
        return recorder;
    }

    private static ByteArrayInputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
