package org.renvivel.oca.dal;

/**
 * This class is just a container for data returned by the JDBC call
 * DatabaseMetaData.getColumns()
 * 
 * Gets a description of table columns available in a catalog. Only column
 * description matching the catalog, schema, table and column name criteria are
 * returned. They are ordered by TABLE_CAT,TABLE_SCHEM, TABLE_NAME, and
 * ORDINAL_POSITION.
 * 
 */
public class TableMetaData {

	/**
	 * When filled by DBMetaData, holds the TABLE_NAME of the last row read.
	 */
	String name;

	ColumnMetaData columns[];

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[TableName=" + this.name + "]" + "\n");
		// toString expects columns to be set. DBMetaData only returns instances that have at least
		// one column.
		for (int i = 0; i < columns.length; i++) {
			buf.append(columns[i].toString() + "\n");
		}
		return buf.toString();
	}
}
