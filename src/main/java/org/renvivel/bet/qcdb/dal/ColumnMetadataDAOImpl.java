/*
 * Resolves the instrument tables of a dp prefix in two steps. First, meta_tables gives the table
 * name for a prefix and a category, RAW or PRODUCT. Then meta_columns gives the column-to-keyword
 * pairs of that table. The public methods only pick the category and chain the two lookups, and
 * each Spring DataAccessException is rethrown as a DAOException.
 */
package org.renvivel.bet.qcdb.dal;

import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.util.dal.DAOException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the description of the instrument tables from meta_tables and meta_columns.
 */
public class ColumnMetadataDAOImpl implements ColumnMetadataDAO {

	private static Logger logger = Logger.getLogger(ColumnMetadataDAOImpl.class);

	private static final String RAW = "RAW";

	private static final String PRODUCT = "PRODUCT";

	private final JdbcTemplate jdbcTemplate;

	public ColumnMetadataDAOImpl(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Fails rather than returning null when no table matches. When several rows match, the first
	 * one wins, and without ORDER BY that choice is up to the database.
	 */
	private String getISTName(String dpPrefix, String category) throws DAOException {
		try {
			List<String> names = jdbcTemplate.queryForList(
					"SELECT name FROM meta_tables WHERE instrume = ? AND category = ?", String.class, dpPrefix,
					category);
			if (names.isEmpty()) {
				throw new DAOException("No " + category + " IST found for dp prefix " + dpPrefix);
			}
			return names.get(0);
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	/**
	 * An unknown table name yields an empty list, not an error.
	 */
	private List<ColumnMetadata> getColumnMetadata(String table) throws DAOException {
		try {
			List<ColumnMetadata> columns = jdbcTemplate.query("SELECT name, keyword FROM meta_columns WHERE tname = ?",
					(rs, rowNum) -> new ColumnMetadata(rs.getString(1), rs.getString(2)), table);
			logger.debug(columns.size() + " columns described for " + table);
			return columns;
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public String getISTRawNameByDpPrefix(String dpPrefix) throws DAOException {
		return getISTName(dpPrefix, RAW);
	}

	@Override
	public String getISTProductNameByDpPrefix(String dpPrefix) throws DAOException {
		return getISTName(dpPrefix, PRODUCT);
	}

	@Override
	public List<ColumnMetadata> getISTRawColumnMetadataByDpPrefix(String dpPrefix) throws DAOException {
		// The name lookup runs first and throws if the prefix has no RAW table, so the column
		// query never runs without a name.
		return getColumnMetadata(getISTRawNameByDpPrefix(dpPrefix));
	}

	@Override
	public List<ColumnMetadata> getISTProductColumnMetadataByDpPrefix(String dpPrefix) throws DAOException {
		return getColumnMetadata(getISTProductNameByDpPrefix(dpPrefix));
	}
}
