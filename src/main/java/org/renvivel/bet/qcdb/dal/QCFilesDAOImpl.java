/*
 * Reads and writes the qc_files and qc_provenance tables through one JdbcTemplate, wrapping each
 * Spring DataAccessException in a DAOException. Group completion expands file ids to all files
 * that share their group_id. Provenance rows link a product to its inputs, and the certified
 * update runs as one batch inside the TransactionTemplate.
 */
package org.renvivel.bet.qcdb.dal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.domain.QCFile;
import org.renvivel.util.dal.DAOException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * QCFilesDAO on the qc_files and qc_provenance tables.
 */
public class QCFilesDAOImpl implements QCFilesDAO {

	private static Logger logger = Logger.getLogger(QCFilesDAOImpl.class);

	private final TransactionTemplate transactionTemplate;

	private final JdbcTemplate jdbcTemplate;

	public QCFilesDAOImpl(TransactionTemplate transactionTemplate, JdbcTemplate jdbcTemplate) {
		this.transactionTemplate = transactionTemplate;
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public SortedSet<String> completeGroups(SortedSet<String> dpIds) throws DAOException {
		SortedSet<String> result = new TreeSet<String>();
		// An empty IN list is not valid SQL, so empty input returns an empty set without querying.
		if (dpIds.isEmpty()) {
			return result;
		}
		// Adds one placeholder per id, e.g. three ids give IN (?,?,?). Ids that are absent from
		// qc_files or have a NULL group_id match no group and drop out of the result.
		String query = "SELECT dp_id FROM qc_files WHERE group_id IN (SELECT group_id FROM qc_files WHERE dp_id IN ("
				+ StringUtils.repeat("?", ",", dpIds.size()) + "))";
		try {
			// The TreeSet keeps the result sorted and free of duplicates.
			result.addAll(jdbcTemplate.queryForList(query, String.class, dpIds.toArray()));
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
		logger.debug(dpIds.size() + " files completed to " + result.size());
		return result;
	}

	@Override
	public Set<String> findProvenance(String productDpId) throws DAOException {
		try {
			// The HashSet removes duplicate input rows, and a product without rows gives an empty
			// set.
			return new HashSet<String>(jdbcTemplate.queryForList(
					"SELECT input_dp_id FROM qc_provenance WHERE product_dp_id = ?", String.class, productDpId));
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void saveProvenance(String productDpId, Set<String> inputDpIds) throws DAOException {
		// One parameter row per input, so all inputs are inserted in a single batch call.
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String inputDpId : inputDpIds) {
			rows.add(new Object[] { productDpId, inputDpId });
		}
		try {
			jdbcTemplate.batchUpdate("INSERT INTO qc_provenance (product_dp_id, input_dp_id) VALUES (?, ?)", rows);
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void deleteProvenance(String productDpId) throws DAOException {
		try {
			jdbcTemplate.update("DELETE FROM qc_provenance WHERE product_dp_id = ?", productDpId);
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public QCFile findByDpId(String dpId) throws DAOException {
		try {
			List<QCFile> files = jdbcTemplate.query("SELECT dp_id, group_id, origfile FROM qc_files WHERE dp_id = ?",
					(rs, rowNum) -> {
						QCFile file = new QCFile();
						file.dpId = rs.getString(1);
						file.groupId = rs.getString(2);
						file.origfile = rs.getString(3);
						return file;
					}, dpId);
			// A missing file is an error, never null. If several rows share the dp_id, the first
			// one returned is used.
			if (files.isEmpty()) {
				throw new DAOException("File " + dpId + " not found in qc_files");
			}
			return files.get(0);
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public void updateCertifiedFlag(Set<String> dpIds) throws DAOException {
		final List<Object[]> rows = new ArrayList<Object[]>();
		for (String dpId : dpIds) {
			rows.add(new Object[] { dpId });
		}
		try {
			// Running the batch in a transaction makes the flag change all or nothing. Ids with no
			// row update zero rows without error.
			transactionTemplate.execute(status -> jdbcTemplate.batchUpdate(
					"UPDATE qc_files SET certified = 1 WHERE dp_id = ?", rows));
		} catch (DataAccessException e) {
			throw new DAOException(e);
		}
	}
}
