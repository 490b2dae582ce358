package org.renvivel.bet.qcdb.dal;

import java.util.List;

import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.util.dal.DAOException;

/**
 * Access to the description of the instrument tables (IST) of a dp prefix.
 */
public interface ColumnMetadataDAO {

	/**
	 * Fails with DAOException, rather than returning null, when the prefix has no table of that
	 * category.
	 */
	public String getISTRawNameByDpPrefix(String dpPrefix) throws DAOException;

	public String getISTProductNameByDpPrefix(String dpPrefix) throws DAOException;

	public List<ColumnMetadata> getISTRawColumnMetadataByDpPrefix(String dpPrefix) throws DAOException;

	public List<ColumnMetadata> getISTProductColumnMetadataByDpPrefix(String dpPrefix) throws DAOException;
}
