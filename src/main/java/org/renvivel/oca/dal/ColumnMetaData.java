package org.renvivel.oca.dal;

/**
 * This class is just a container for the description of one column, as returned by the JDBC
 * call DatabaseMetaData.getColumns()
 */
public class ColumnMetaData {

	/**
	 * The fields are package-private and have no getters, so only classes of the dal package read
	 * or fill them.
	 */
	String columnName;

	/** The SQL type from java.sql.Types */
	int type;

	/** The data source dependent type name */
	String typeName;

	@Override
	public String toString() {
		return "[ColumnName=" + columnName + "] [Type=" + type + "] [TypeName=" + typeName + "]";
	}
}
