package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class implements behavior to browse for services in the DTM domain and report to
 * the caller
 */
class DtmExecuteDisplayServicesCommand extends DtmExecute implements IDtmExecute {
  
  /**
   * @param command the display services command to execute
   * @param parameters that must be interpreted as part of discovering services
   * @param progress what can be reported out during the execution of the service lookup
   */
  DtmExecuteDisplayServicesCommand(DtmCommand command, Map<String, String> parameters, IDtmProgress progress) {
    super(command, progress);
    // A null map becomes empty. Otherwise the caller's map is used as given.
    m_parameters = (parameters == null) ? new HashMap<>() : parameters;
    
    if (m_parameters.containsKey("detailed")) {
      // True only for "true" in any letter case; any other value gives false.
      m_detailed = Boolean.valueOf(parameters.get("detailed"));
    }
    else {
      m_detailed = false;
    }
    
    // A single property to show, or null when none was requested
    if (m_parameters.containsKey("showproperty")) {
      m_showProperty = m_parameters.get("showproperty");
    }
    else {
      m_showProperty = null;
    }

    // Detailed mode or a requested property adds the properties column
    m_doPropertiesColumn = m_detailed || m_showProperty != null;
  }
  
  /**
   * Lookup runs on this thread. Results are delivered before the command is set idle.
   */
  @Override
  public void run() {
    try {
      // Build the filters from the parameters
      Map<String, String> filters = createFilters();
      
      // Discover the matching services
      Lookup lookup = ContextFactory.createLookup();
      Optional<List<IService>> results = lookup.discoverServices(Optional.of(filters));
      
      // Report the results
      deliverResults(results);
    } catch (DiscoveryException ex) {
      // Failures report code 1 and leave the idle setting to reportFailure.
      reportFailure(1, ex);
      return;
    }
    
    // On success we set the idle state after the results have been delivered
    getCommand().setIdle(DtmCommand.COMMAND_SUCCEEDED);
  }

  /**
   * Cancel has no effect; a running lookup completes.
   */
  @Override
  public void cancel() {
    // Nothing to do
  }

  /**
   * In the successful case, this method will deliver the results of the search up through
   * progress interface converting them from the found IService types into rows that
   * can be processed by the upper layers.
   * @param results - if a service was discovered, returns non-null list of services
   */
  private void deliverResults(Optional<List<IService>> results) throws DiscoveryException {
    
    // Header includes the column names in order
    DtmRow header = buildHeader();
    
    // Column types in the same order as the columns
    ArrayList<ColumnType> columnTypes = buildColumnTypes();

    // The service name column identifies a row
    List<DtmIdentifierColumn> identifierColumns = List.of(new DtmIdentifierColumn(header.getColumn(0), 0, ColumnType.STRING, "servicename"));
    
    // The column order here must match buildHeader and buildColumnTypes.
    List<DtmRow> dataRows = buildDataRows(results);
    
    DtmResultSet resultSet = new DtmResultSet(dataRows);
    
    DtmResults dtmResults = new DtmResults(DTM_MESSAGE_SOURCE, header, columnTypes, identifierColumns, resultSet);
    getProgress().results(dtmResults);
  }

  /**
   * Build up the data rows to return the discovered services
   * @param results - if a service was discovered, returns non-null list of services
   * @return list of rows containing the service description for each service returned from discover services
   * @throws DiscoveryException if service information cannot be read
   */
  private List<DtmRow> buildDataRows(Optional<List<IService>> results) throws DiscoveryException {
    ArrayList<DtmRow> dataRows = new ArrayList<>();
    
    // No services found gives an empty result set
    if (!results.isPresent()) {
      // The header is still delivered with no rows.
      return dataRows;
    }
    
    // Build each row in the order established in the header
    for (IService service : results.get()) {
      ArrayList<String> columns = new ArrayList<>();
      columns.add(service.getName());
      columns.add(service.getType());
      // A missing address becomes an empty string so the row keeps its column count.
      columns.add(service.getAddress().orElse(""));
      
      // In detailed mode, we list all properties; otherwise only the requested property
      if (m_detailed) {
        // For example, properties a=1 and b=2 give "a=1 b=2".
        String propertiesColumn = "";
        Optional<Map<String, String>> properties = service.getProperties();
        if (properties.isPresent()) {
          for (Map.Entry<String, String> property : properties.get().entrySet()) {
            if (!propertiesColumn.isEmpty()) {
              propertiesColumn += " ";
            }

            propertiesColumn += property.getKey();
            propertiesColumn += "=";
            propertiesColumn += property.getValue();
          }
        }

        // The column is added even when empty, matching the header.
        columns.add(propertiesColumn);
      }
      else if (m_showProperty != null) {
        // For example, showproperty "x" with value 5 gives "x=5". A missing property gives an
        // empty string.
        String propertiesColumn = "";
        Optional<String> property = service.getProperty(m_showProperty);
        if (property.isPresent()) {
          propertiesColumn += m_showProperty;
          propertiesColumn += "=";
          propertiesColumn += property.get();
        }

        columns.add(propertiesColumn);
      }

      dataRows.add(new DtmRow(columns));
    }
    
    return dataRows;
  }

  /**
   * Build the header row with the column names as shown to the user
   * @return the list of column names for the result set
   */
  private DtmRow buildHeader() {
    List<String> columns = new ArrayList<>();
    columns.add("Service Name");
    columns.add("Service Type");
    columns.add("Network Address");

    // Properties column only when detailed or a property was requested
    if (m_doPropertiesColumn) {
      columns.add("Properties");
    }
    
    return new DtmRow(columns);
  }

  /**
   * Create the lookup filters to use to discover services.
   * @return filters used for service lookups
   * @throws DiscoveryException if an invalid parameter was given
   */
  private Map<String, String> createFilters() throws DiscoveryException {
    HashMap<String, String> filters = new HashMap<>();

    for (Map.Entry<String, String> entry : m_parameters.entrySet()) {
      switch (entry.getKey()) {
        case "servicename":
          // Parameter names are mapped to the lookup's filter keys.
          filters.put("name", entry.getValue());
          break;
        case "servicetype":
          filters.put("type", entry.getValue());
          break;
        case "serviceaddress":
          filters.put("address", entry.getValue());
          break;
        case "detailed":
          // Display options are consumed by the constructor and are not filters.
          continue;
        case "showproperty":
          continue;
        case "properties":
          // For example "p=1,q=2" adds the filters p=1 and q=2.
          String[] properties = entry.getValue().split(","); // CSV
          for (String property : properties) {
            String[] nameAndValue = property.split("=");
            if (nameAndValue.length < 2) {
              throw new DiscoveryException(property + " is an invalid property filter; name=value is expected");
            }
            filters.put(nameAndValue[0], nameAndValue[1]);
          }
          break;
        default:
          // Any other parameter name fails the command.
          throw new DiscoveryException(entry.getKey() + " is an invalid parameter for the browse services command");
      }
    }
    
    return filters;
  }

  /**
   * Column types ordered same as the columns in the result data
   * @return list of column types in the result set
   */
  private ArrayList<ColumnType> buildColumnTypes() {
    ArrayList<ColumnType> columnTypes = new ArrayList<>();
    // Name, type and address, in header order.
    columnTypes.add(ColumnType.STRING);
    columnTypes.add(ColumnType.STRING);
    columnTypes.add(ColumnType.STRING);

    // The properties column is a single string listing the properties
    if (m_doPropertiesColumn) {
      columnTypes.add(ColumnType.STRING);
    }

    return columnTypes;
  }
  
  /** Caller supplied parameters to use */
  private final Map<String, String> m_parameters;
  private final boolean      m_detailed;
  private final String m_showProperty;
  private final boolean m_doPropertiesColumn;
}
