/*
 * Reads the table descriptions of the shared test database in two ways. MetaTableDAO loads the
 * described tables with their keyword columns, and DBMetaData reads column types and builds typed
 * null expressions. Each test closes its connection with try-with-resources.
 */
package org.renvivel.oca.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.renvivel.calselector.TestDatabase;

public class MetaDataTest {

	@Test
	public void loadsTheDescribedTables() throws Exception {
		TestDatabase db = new TestDatabase();
		try (Connection conn = db.jdbcTemplate.getDataSource().getConnection()) {
			// This extra row describes obs_id, which the JDBC metadata of xshoo_raw below does not
			// list, hence 8 meta columns against 7 table columns.
			db.jdbcTemplate.update("INSERT INTO meta_columns VALUES ('xshoo_raw', 'obs_id', 'int', 4, 'OBS.ID')");
			Map<String, MetaTable> tables = new HashMap<String, MetaTable>();
			for (MetaTable table : new MetaTableDAO().loadAll(conn)) {
				assertEquals("XSHOO", table.getInstrume());
				tables.put(table.getName(), table);
			}
			assertEquals(2, tables.size());
			assertEquals(8, tables.get("xshoo_raw").getMetaColumns().length);
			assertEquals(6, tables.get("xshoo_prod").getMetaColumns().length);
			assertTrue(Arrays.stream(tables.get("xshoo_prod").getMetaColumns()).anyMatch(
					c -> c.getName().equals("certified") && c.getKeyword().equals("_CERTIFIED")));
		}
	}

	@Test
	public void describesTheColumnsOfATable() throws Exception {
		TestDatabase db = new TestDatabase();
		try (Connection conn = db.jdbcTemplate.getDataSource().getConnection()) {
			TableMetaData raw = DBMetaData.getTableMetaData(conn, "xshoo_raw");
			assertEquals("xshoo_raw", raw.name);
			assertEquals(7, raw.columns.length);
			assertEquals("mjd_obs", DBMetaData.getColumnMetaData(raw, "mjd_obs").columnName);
			assertEquals(java.sql.Types.DOUBLE, DBMetaData.getColumnMetaData(raw, "mjd_obs").type);
			// Table lookup is case-sensitive, and an unknown table gives null rather than an
			// exception.
			assertNull(DBMetaData.getTableMetaData(conn, "XSHOO_RAW"));
			assertNull(DBMetaData.getTableMetaData(conn, "uves_raw"));

			// the null value of a column is an SQL expression of its type
			for (String column : new String[] { "mjd_obs", "dpr_catg" }) {
				String value = DBMetaData.getNullValueForColumn(raw, column);
				assertTrue(value, value.startsWith("convert(" + DBMetaData.getColumnMetaData(raw, column).typeName));
				// Run in the database, the expression must yield SQL NULL.
				assertNull(db.jdbcTemplate.queryForObject("SELECT " + value, Object.class));
			}
			// An unknown column, or no table metadata at all, falls back to the literal null.
			assertEquals("null", DBMetaData.getNullValueForColumn(raw, "nosuch"));
			assertEquals("null", DBMetaData.getNullValueForColumn(null, "mjd_obs"));
		}
	}
}
