package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.logging.DeployLogEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * A listener that records, in order, what reaches it: "start", "results", "status source: text",
 * "error source: text", "log source: line", "cancel", "complete" and "failed rc".
 */
final class Recorder implements IDtmProgress
{
    @Override
    public void start()
    {
        m_events.add("start");
    }

    @Override
    public void results(DtmResults results)
    {
        m_results.add(results);
        m_events.add("results");
    }

    @Override
    public void status(String source, String message)
    {
        m_events.add("status " + source + ": " + message);
    }

    @Override
    public void error(String source, String message)
    {
        m_events.add("error " + source + ": " + message);
    }

    @Override
    public void loggingEvent(String source, DeployLogEvent ev)
    {
        m_events.add("log " + source + ": " + ev);
    }

    @Override
    public void cancel()
    {
        m_events.add("cancel");
    }

    @Override
    public void complete()
    {
        m_events.add("complete");
    }

    @Override
    public void failed(int returnCode)
    {
        m_events.add("failed " + returnCode);
    }

    /**
     * @return a copy of the events so far
     */
    List<String> events()
    {
        synchronized (m_events) {
            return new ArrayList<>(m_events);
        }
    }

    /**
     * @return a copy of the results so far
     */
    List<DtmResults> results()
    {
        synchronized (m_results) {
            return new ArrayList<>(m_results);
        }
    }

    /**
     * Wait up to 20 seconds for an event.
     *
     * @param event the event
     */
    void awaitEvent(String event) throws InterruptedException
    {
        for (int i = 0; i < 200 && !events().contains(event); ++i) {
            Thread.sleep(100);
        }
        assertTrue(events().contains(event), events().toString());
    }

    /**
     * Wait up to 20 seconds for a result row that the test accepts.
     *
     * @param test what the row must hold
     * @return the row
     */
    DtmRow awaitRow(Predicate<DtmRow> test) throws InterruptedException
    {
        for (int i = 0; i < 200; ++i) {
            for (DtmResults results : results()) {
                for (DtmRow row : results.getResultSet()) {
                    if (test.test(row)) {
                        return row;
                    }
                }
            }
            Thread.sleep(100);
        }
        return fail("no such row in " + results());
    }

    /**
     * The return code of a run to its end.
     */
    int m_rc;

    private final List<String> m_events = Collections.synchronizedList(new ArrayList<>());
    private final List<DtmResults> m_results = Collections.synchronizedList(new ArrayList<>());
}
