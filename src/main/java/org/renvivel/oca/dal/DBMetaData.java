package org.renvivel.oca.dal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class provides method which extract metadata from the Database
 * 
 */
public class DBMetaData {

	private static Logger logger = Logger.getLogger(DBMetaData.class);

	static final String TABLE_NAME = "TABLE_NAME";

	static final String COLUMN_NAME = "COLUMN_NAME";

	static final String DATA_TYPE = "DATA_TYPE";

	static final String TYPE_NAME = "TYPE_NAME";

	/**
	 * Find the metadata of a table.
	 * 
	 * @param conn
	 *            The connection.
	 * @param tableName
	 *            The name of a table.
	 * @return An object containing
	 *         the table metadata
	 * @throws SQLException
	 *             In case of problems.
	 */
	public static TableMetaData getTableMetaData(Connection conn, String tableName) throws SQLException {
		// Validation runs after this string is built, so a null tableName still shows up as "null"
		// in the method label.
		String thisMethod = "DBMetaData::getTableMetaData(" + tableName + ")";
		logger.trace(thisMethod);

		if (tableName == null) {
			throw new IllegalArgumentException(thisMethod + " - tableName must not be null");
		}
		if (conn == null) {
			throw new IllegalArgumentException(thisMethod + " - connection must not be null");
		}
		DatabaseMetaData dbmd = conn.getMetaData();
		TableMetaData result = new TableMetaData();
		Vector<ColumnMetaData> columns = new Vector<ColumnMetaData>();
		// Null catalog and schema match every catalog and schema. The null column pattern matches
		// every column. tableName is a JDBC name pattern, so "_" and "%" act as wildcards.
		try (ResultSet rs = dbmd.getColumns(null, null, tableName, null)) {
			while (rs.next()) {
				ColumnMetaData column = new ColumnMetaData();
				// Result columns are matched by label, not position, so any extra driver-specific
				// columns are ignored. result.name is overwritten on every row and keeps the last
				// row's TABLE_NAME.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					if (rs.getMetaData().getColumnName(i).equals(TABLE_NAME)) {
						result.name = rs.getString(i);
					} else if (rs.getMetaData().getColumnName(i).equals(COLUMN_NAME)) {
						column.columnName = rs.getString(i);
					} else if (rs.getMetaData().getColumnName(i).equals(DATA_TYPE)) {
						column.type = rs.getInt(i);
					} else if (rs.getMetaData().getColumnName(i).equals(TYPE_NAME)) {
						column.typeName = rs.getString(i);
					}
				}
				logger.debug("[ColumnName=" + column.columnName + "] [ColumnType=" + column.typeName + "]");
				columns.add(column);
			}
		}
		// An unknown table gives null rather than an empty TableMetaData, so callers must check
		// for null.
		if (columns.size() == 0) {
			result = null;
		} else {
			result.columns = columns.toArray(new ColumnMetaData[columns.size()]);
		}
		logger.debug(thisMethod + " - " + result);
		return result;
	}

	/**
	 * Search the metadata of a particular column in the table metadata.
	 * 
	 * @param tableMetaData
	 *            The input table metadata.
	 * @param columnName
	 *            The column name.
	 * @return The column metadata or null, if the column was not found.
	 */
	public static ColumnMetaData getColumnMetaData(TableMetaData tableMetaData, String columnName) {
		String thisMethod = "DBMetaData::getColumnMetaData(" + columnName + ")";
		logger.trace(thisMethod);

		ColumnMetaData result = null;
		// Null table metadata yields null instead of an exception. Names are compared with equals,
		// so the match is case-sensitive.
		if (tableMetaData != null) {
			ColumnMetaData[] columns = tableMetaData.columns;
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].columnName.equals(columnName)) {
					result = columns[i];
					break;
				}
			}
		}
		logger.debug(thisMethod + " - " + result);
		return result;
	}

	/**
	 * Provides an query-SQL expression which
	 * converts a NULL-value into the required data type.
	 * For instance, the query-SQL expression for a real type column
	 * would be something like <code>convert(real, null)</code>
	 * 
	 * @param tableMetaData
	 *            The table metadata.
	 * @param columnName
	 *            The column name.
	 * @return The query-SQL expression.
	 */
	public static String getNullValueForColumn(TableMetaData tableMetaData, String columnName) {
		String thisMethod = "DBMetaData::getNullValueForColumn(" + columnName + ")";
		logger.trace(thisMethod);

		// With no matching column the bare literal "null" is returned. A column whose typeName is
		// "real" gives "convert(real, null)".
		String result = "null";
		ColumnMetaData column = getColumnMetaData(tableMetaData, columnName);
		if (column != null) {
			String typeName = column.typeName;
			result = "convert(" + typeName + ", null)";
		}
		logger.debug(thisMethod + " - " + result);
		return result;
	}
}
