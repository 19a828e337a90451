package com.tibco.ep.dtm.management;

/**
 * The identifier column specifies a result column that identifies a row, along with the
 * command parameter name to which the column's value is passed.
 */
public class DtmIdentifierColumn {
  
  /**
   * The name of the column
   * @return column name
   */
  public String getColumnName() {
    return m_columnName;
  }
  
  /**
   * Gets the index of the column from which the value is to be sourced to pass as a parameter
   * @return index position of the column in the row
   */
  public int getColumnIndex() {
    // A 0 based index into the row's columns.
    return m_columnIndex;
  }
  
  /**
   * Get the type of the column interpreted as an identifier
   * @return column type
   */
  public ColumnType getColumnType() {
    return m_columnType;
  }
  
  /**
   * @return the name of the command parameter that receives the column value
   */
  public String getCommandParameterName() {
    // For example, the display services command maps column 0 to "servicename".
    return m_commandParameterName;
  }
  
  @Override
  public String toString() {
    return "DtmIdentifierColumn{" + m_columnName + ", " + m_columnIndex + ", " + m_columnType + ", " + m_commandParameterName + '}';
  }

  /**
   * Constructor
   * @param columnName the column header name
   * @param columnIndex the 0 based column index in the row
   * @param columnType the type of the column
   * @param parameterName the name of the command parameter that receives the column value
   */
  DtmIdentifierColumn(String columnName, int columnIndex, ColumnType columnType, String parameterName) {
    // Values are stored without checks. The index must be within the row for the column to be
    // read.
    m_columnName = columnName;
    m_columnIndex = columnIndex;
    m_columnType = columnType;
    m_commandParameterName = parameterName;
  }
  
  private final String m_columnName;
  private final ColumnType m_columnType;
  private final int m_columnIndex;
  private final String m_commandParameterName;
}
