package org.renvivel.oca.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DAO to access MetaTable objects stored in the DB.
 * 
 */
public class MetaTableDAO {

	static Logger logger = Logger.getLogger(MetaTableDAO.class);

	/**
	 * The six fields are read by position (1 to 6) in loadAll. Reordering them here means changing
	 * the getString/getInt indexes too.
	 */
	private static final String ALL_FIELDS = "meta_tables.instrume,"

	+ "meta_tables.name,meta_columns.name,"

	+ "meta_columns.type,meta_columns.length,"

	+ "meta_columns.keyword";

	/**
	 * Retrieve all the MetaTable instances from the database and return a list of
	 * MetaTable objects.
	 * 
	 * @param conn
	 *            A valid DB connection.
	 * @return All the meta tables in the database.
	 * @throws SQLException
	 *             In case of any data access error.
	 */
	public MetaTable[] loadAll(Connection conn) throws SQLException {
		final String thisMethod = "MetaTableDAO::loadAll()";
		logger.trace(thisMethod);

		if (conn == null) {
			throw new IllegalArgumentException(thisMethod + " - connection must not be null");
		}
		logger.debug(thisMethod + " - loading meta-data from database " + conn.getCatalog());

		StringBuffer query = new StringBuffer();
		query.append(" select " + ALL_FIELDS);
		query.append(" from meta_tables, meta_columns");
		query.append(" where meta_tables.name = meta_columns.tname");
		query.append(" order by meta_tables.instrume, meta_tables.name");
		logger.debug(query);

		Vector<MetaTable> metaTables = new Vector<MetaTable>();
		Vector<MetaColumn> metaColumns = new Vector<MetaColumn>();
		MetaTable metaTable = new MetaTable();
		MetaColumn metaColumn = new MetaColumn();
		String sInstrume = null, sTname = null, sCname = null, sType = null, sKeyword = null;
		String oldUniqueKey = null, uniqueKey = null;
		int len = 0;
		try (PreparedStatement stmt = conn.prepareStatement(query.toString());
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				// get data from the resultset
				sInstrume = rs.getString(1);
				sTname = rs.getString(2);
				sCname = rs.getString(3);
				sType = rs.getString(4);
				// getInt returns 0 when the length is SQL NULL.
				len = rs.getInt(5);
				sKeyword = rs.getString(6);

				uniqueKey = sInstrume + sTname;

				// The first row seeds the key, so it never triggers a flush of the still-empty table.
				if (oldUniqueKey == null) {
					oldUniqueKey = uniqueKey;
				}

				if (!uniqueKey.equals(oldUniqueKey)) {

					metaTable.setMetaColumns(metaColumns.toArray(new MetaColumn[metaColumns.size()]));
					metaTables.add(metaTable);
					metaTable = new MetaTable();
					metaColumns = new Vector<MetaColumn>();

					oldUniqueKey = uniqueKey;

				}

				// Name and instrume are rewritten on every row of a group. They stay the same because
				// they make up the group key.
				metaTable.setName(sTname);
				metaTable.setInstrume(sInstrume);

				metaColumn = new MetaColumn();
				metaColumn.setName(sCname);
				metaColumn.setType(sType);
				metaColumn.setLength(len);
				metaColumn.setKeyword(sKeyword);

				metaColumns.add(metaColumn);

			}
		}

		// add the last table read, if any
		if (oldUniqueKey != null) {
			metaTable.setMetaColumns(metaColumns.toArray(new MetaColumn[metaColumns.size()]));
			metaTables.add(metaTable);
		}

		return metaTables.toArray(new MetaTable[metaTables.size()]);

	}
}
