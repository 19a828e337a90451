/*
 * Runs a discovery browse on its own thread and turns what it sees into tables for the progress
 * listener. The constructor reads the command parameters. run() builds discovery filters from them
 * and starts a Browse whose monitor queues added, removed and changed events, which may arrive
 * from another thread. Each pass naps for the interval, then drains the queue into one result set.
 * The loop ends when the iteration count is reached, when cancel() is called, or when discovery
 * reports an error. The command is then left idle with a matching return code.
 */
package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executes a browse of discovered services and reports the results.
 */
class DtmExecuteBrowseServicesCommand extends DtmExecute implements IDtmExecute {

    /**
     * This is the number of passes, and zero means browse until canceled. A value of 3 gives 3
     * naps and up to 3 deliveries, and a negative value gives none.
     */
    private final int m_iterations;
    /**
     * Milliseconds between passes, also used as the lookup timeout; an "interval" of 5 seconds
     * becomes 5000.
     */
    private final long m_interval; // millisecond

    /**
     * Lets the first pass deliver a result set even with no rows, so the header is always shown
     * once; later empty passes deliver nothing.
     */
    private boolean m_headerShown = false;

    /**
     * One queued discovery event; the watched properties are null for a removal.
     */
    private class BrowsedService {
        final IService service;
        final String state;
        final Map<String,String> watchedProperties;

        BrowsedService(IService service, String state,
                       Map<String, String> watchedProperties) {
            this.service = service;
            this.state = state;
            this.watchedProperties = watchedProperties;
        }
    }

    /**
     * Discovery callbacks may run on another thread, so events go into a concurrent queue that the
     * run thread drains, and the error field is volatile so the loop sees it.
     */
    private class BrowseMonitor implements IBrowseMonitor {

        final ConcurrentLinkedQueue<BrowsedService> m_servicesSeen = new ConcurrentLinkedQueue<BrowsedService>();
        volatile DiscoveryException m_discoveryException = null;

        @Override
        public void serviceAdded(IService service, Map<String, String> watchedProperties) {
            boolean success = m_servicesSeen.add(new BrowsedService(service, "Added", watchedProperties));
            assert success : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void serviceRemoved(IService service) {
            boolean success = m_servicesSeen.add(new BrowsedService(service, "Removed", null));
            assert success : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void serviceChanged(IService service, Map<String, String> newValues, Map<String, String> previousValues) {
            // A change records only the new values; the previous values are dropped.
            boolean success = m_servicesSeen.add(new BrowsedService(service, "Changed", newValues));
            assert success : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void error(DiscoveryException cause) {
            // Only the latest error is kept; the loop checks it after each delivery.
            m_discoveryException = cause;
        }

        boolean hasResults() {
            return !m_servicesSeen.isEmpty();
        }

        /**
         * Throws NoSuchElementException on an empty queue, so callers check hasResults first.
         */
        BrowsedService remove() {
            return m_servicesSeen.remove();
        }
    }

    /**
     * Created in run(), so it stays null until the thread starts.
     */
    private BrowseMonitor m_browseMonitor;
    private Browse m_browse = null;
    /**
     * Set by cancel() from another thread and read by the browse loop between passes.
     */
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);

    private final String m_showProperty;
    private final boolean m_doPropertiesColumn;

    private final Map<String, String> m_parameters;

    /**
     * Initialize the browse services execution.
     *
     * @param command    The dtm command being wrapped.
     * @param parameters The command parameters map. There is exactly one entry for each declared parameter.
     * @param progress   The progress listener.
     */
    DtmExecuteBrowseServicesCommand(DtmCommand command, Map<String, String> parameters, IDtmProgress progress) {
        super(command, progress);
        // A null map becomes an empty one, so every later lookup falls back to its default.
        m_parameters = (parameters != null) ? parameters : new HashMap<String,String>();
        boolean detailed = m_parameters.containsKey("detailed") &&
                Boolean.parseBoolean(parameters.get("detailed"));

        if (m_parameters.containsKey("iterations")) {
            // A value that is not a number throws NumberFormatException from the constructor,
            // before the thread runs.
            m_iterations = Integer.parseInt(m_parameters.get("iterations"));

        }
        else {
            m_iterations = 0;
        }

        if (m_parameters.containsKey("interval")) {
            long sec = Long.parseLong(m_parameters.get("interval"));
            m_interval = TimeUnit.SECONDS.toMillis(sec);
        }
        else {
            m_interval = Lookup.DEFAULT_TIMEOUT_MILLISECONDS;
        }

        m_showProperty = m_parameters.getOrDefault("showproperty", null);
        // The properties column appears in both header and rows when detailed output is asked for
        // or a single property is named.
        m_doPropertiesColumn = detailed || m_showProperty != null;
    }

    @Override
    public void run() {
        try {
            Map<String, String> filters = createFilters();
            // An invalid parameter fails here with a DiscoveryException, before any browse exists.
            Lookup lookup = ContextFactory.createLookup(m_interval);

            m_browseMonitor = new BrowseMonitor(); // listen to discovery service events
            m_browse = new Browse(lookup, m_browseMonitor);
            // Only the named property is watched; otherwise no watch list is passed.
            Optional<List<String>> watchedProperties = m_showProperty != null ? Optional.of(List.of(m_showProperty)) : Optional.empty();
            m_browse.start(Optional.of(filters), watchedProperties); // start browse

            // Zero iterations means browse until canceled.
            int i = 0;
            // With 3 iterations, i takes the values 0, 1 and 2, giving three passes; a negative
            // count fails the test at once, so no pass runs.
            while (m_iterations == 0 || i < m_iterations) {
                // The nap comes first, so the first table is posted one interval after the browse
                // starts.
                nap();
                deliverResults();
                // An error that discovery reported while browsing fails the run
                if (m_browseMonitor.m_discoveryException != null) {
                    throw m_browseMonitor.m_discoveryException;
                }
                // Cancel is checked after delivery, so a last batch is still posted; because the
                // nap is not interrupted, stopping can take up to one interval.
                if (m_canceled.get()) {
                    break;
                }
                if (m_iterations > 0) {
                    ++i;
                }
            }
        }
        catch (DiscoveryException e) {
            // The browse is null when filters or lookup creation failed first, so there is nothing
            // to stop.
            if (m_browse != null) {
                m_browse.stop();
            }
            // Posts the exception text and failed(1), then leaves the command idle with 1.
            reportFailure(1, e);
            return;
        }

        // Either way the browse stops watching. A canceled run ends with COMMAND_CANCELED; a run
        // that completes its iterations ends with COMMAND_SUCCEEDED.
        m_browse.stop();
        if (m_canceled.get()) {
            getCommand().setIdle(DtmCommand.COMMAND_CANCELED);
        } else {
            getCommand().setIdle(DtmCommand.COMMAND_SUCCEEDED);
        }
    }

    private void nap() {
        try {
            // An interrupt only shortens the nap; the loop still continues until cancel or its
            // count.
            Thread.sleep(m_interval);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    @Override
    public void cancel() {
        // The command shows as canceling while the loop finishes its current pass.
        getCommand().setCanceling();
        m_canceled.set(true);
    }

    private void deliverResults() throws DiscoveryException {
        // After the first pass, an empty queue means no table is sent.
        if (!m_browseMonitor.hasResults() && m_headerShown) {
            return;
        }

        m_headerShown = true;
        DtmRow header = buildHeader();
        ArrayList<ColumnType> columnTypes = buildColumnTypes();

        // Column 1, the service name, identifies each row under the key "servicename".
        List<DtmIdentifierColumn> identifierColumns = List.of(new DtmIdentifierColumn(header.getColumn(1), 1, ColumnType.STRING, "servicename"));

        List<DtmRow> dataRows = buildDataRows();
        DtmResultSet resultSet = new DtmResultSet(dataRows);

        DtmResults dtmResults = new DtmResults(DTM_MESSAGE_SOURCE, header, columnTypes, identifierColumns, resultSet);
        getProgress().results(dtmResults);
    }

    private List<DtmRow> buildDataRows() throws DiscoveryException {
        ArrayList<DtmRow> dataRows = new ArrayList<>();

        // Events queued while draining may be picked up in this same batch.
        while (m_browseMonitor.hasResults()) {
            BrowsedService browsedService = m_browseMonitor.remove();

            IService service = browsedService.service;
            ArrayList<String> columns = new ArrayList<>();
            columns.add(browsedService.state);
            columns.add(service.getName());
            columns.add(service.getType());
            columns.add(service.getAddress().orElse(""));

            if (m_doPropertiesColumn) {
                String propertiesColumn = "";
                // Values come from the service's current properties, not from the event's watched
                // map.
                Optional<Map<String, String>> properties = service.getProperties();

                if (properties.isPresent()) {
                    for (Map.Entry<String, String> property : properties.get().entrySet()) {
                        // With properties a=1 and b=2 and no named property, the column reads "a=1
                        // b=2"; naming b gives "b=2". Order follows the map's iteration.
                        if (m_showProperty == null || m_showProperty.equals(property.getKey())) {
                            if (!propertiesColumn.isEmpty()) {
                                propertiesColumn += " ";
                            }
                            propertiesColumn += property.getKey();
                            propertiesColumn += "=";
                            propertiesColumn += property.getValue();
                        }
                    }
                }
                columns.add(propertiesColumn);
            }

            dataRows.add(new DtmRow(columns));
        }

        return dataRows;
    }

    private DtmRow buildHeader() {
        List<String> columns = new ArrayList<>();
        columns.add("Browsed State");
        columns.add("Service Name");
        columns.add("Service Type");
        columns.add("Network Address");
        if (m_doPropertiesColumn) {
            columns.add("Properties");
        }
        return new DtmRow(columns);
    }

    /**
     * Maps the command's parameter names to discovery filter keys; display-only parameters are
     * skipped and any unknown name throws.
     */
    private Map<String, String> createFilters() throws DiscoveryException {
        HashMap<String, String> filters = new HashMap<>();

        for (Map.Entry<String, String> entry : m_parameters.entrySet()) {
            switch (entry.getKey()) {
                case "showproperty":
                    // fall into
                case "detailed":
                    // fall into
                case "interval":
                    // fall into
                case "iterations":
                    break;

                case "servicename":
                    filters.put("name", entry.getValue());
                    break;

                case "servicetype":
                    filters.put("type", entry.getValue());
                    break;

                case "serviceaddress":
                    filters.put("address", entry.getValue());
                    break;

                case "properties":
                    // "a=1,b=2" adds filters a→1 and b→2; "a=b=c" keeps only a→b; "a=" splits to
                    // one element and throws.
                    for (String property : entry.getValue().split(",")) {
                        String[] nameAndValue = property.split("=");
                        if (nameAndValue.length < 2) {
                            throw new DiscoveryException(property + " is an invalid property filter; name=value is expected");
                        }
                        filters.put(nameAndValue[0], nameAndValue[1]);
                    }
                    break;

                default:
                    throw new DiscoveryException(entry.getKey() + " is an invalid parameter for the browse services command");
            }
        }

        return filters;
    }

    /**
     * Must stay in step with buildHeader and buildDataRows, one type per column in the same order.
     */
    private ArrayList<ColumnType> buildColumnTypes() {
        ArrayList<ColumnType> columnTypes = new ArrayList<>();
        columnTypes.add(ColumnType.STRING); // browsed state
        columnTypes.add(ColumnType.STRING); // service name
        columnTypes.add(ColumnType.STRING); // service type
        columnTypes.add(ColumnType.STRING); // network address
        if (m_doPropertiesColumn) {
            columnTypes.add(ColumnType.STRING); // properties
        }
        return columnTypes;
    }
}
