/*
 * Saves and deletes virtual products. For each product, its dp id is derived from the PIPEFILE,
 * and its dp prefix selects the product IST through ColumnMetadataDAO. The row and its
 * qc_provenance links are then written or removed. Both operations go through process, which runs
 * the products in one transaction, so a failure on any product rolls back the work done on all of
 * them.
 */
package org.renvivel.bet.qcdb.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAO;
import org.renvivel.bet.qcdb.dal.QCFilesDAO;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.util.Constants;
import org.renvivel.calselector.util.Util;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.oca.fits.UntypedFITSValue;
import org.renvivel.util.dal.DAOException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores virtual products as rows of the product IST of their dp prefix, with virtual = 1.
 */
public class VirtualProductsServiceImpl implements VirtualProductsService {

	private static Logger logger = Logger.getLogger(VirtualProductsServiceImpl.class);

	private final ColumnMetadataDAO columnMetadataDAO;

	private final QCFilesDAO qcFilesDAO;

	private final TransactionTemplate transactionTemplate;

	private final JdbcTemplate jdbcTemplate;

	/**
	 * Declares Exception so that actions can call the DAO methods and productDpId directly. True
	 * means the product was actually added or removed.
	 */
	private interface ProductAction {
		boolean apply(String dpId, OCAFile product, Set<OCAFile> inputFiles) throws Exception;
	}

	public VirtualProductsServiceImpl(ColumnMetadataDAO columnMetadataDAO, QCFilesDAO qcFilesDAO,
			TransactionTemplate transactionTemplate, JdbcTemplate jdbcTemplate) {
		this.columnMetadataDAO = columnMetadataDAO;
		this.qcFilesDAO = qcFilesDAO;
		this.transactionTemplate = transactionTemplate;
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * The dp id of a product is its PIPEFILE without the "r." prefix and the extension, e.g.
	 * r.XSHOO.2012-03-04T05:06:07.890_0000.fits gives XSHOO.2012-03-04T05:06:07.890_0000.
	 */
	static String productDpId(OCAFile product) throws Exception {
		String dpId = StringUtils.removeStart(product.getPipefile(), "r.");
		// Only the last extension is cut, so the dots inside the timestamp stay. A PIPEFILE with
		// no dot makes substring throw, and process turns that into a DAOException.
		return dpId.substring(0, dpId.lastIndexOf('.'));
	}

	/**
	 * Runs the action on every product in one transaction and counts the products for which it
	 * returned true.
	 */
	private int process(final Map<OCAFile, Set<OCAFile>> products, final ProductAction action) throws DAOException {
		try {
			// The callback cannot throw checked exceptions, so they are wrapped in
			// IllegalStateException. A runtime exception leaving execute rolls the transaction
			// back and is then rethrown as a DAOException.
			return transactionTemplate.execute(status -> {
				int count = 0;
				try {
					for (Map.Entry<OCAFile, Set<OCAFile>> entry : products.entrySet()) {
						if (action.apply(productDpId(entry.getKey()), entry.getKey(), entry.getValue())) {
							count++;
						}
					}
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				return count;
			});
		} catch (RuntimeException e) {
			throw new DAOException(e);
		}
	}

	@Override
	public int save(Map<OCAFile, Set<OCAFile>> products) throws DAOException {
		return process(products, (dpId, product, inputFiles) -> {
			String dpPrefix = Util.extractDpPrefix(dpId);
			String table = columnMetadataDAO.getISTProductNameByDpPrefix(dpPrefix);
			// Any row with this dp_id, virtual or not, blocks the insert, so saving the same
			// product twice adds it once.
			if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE dp_id = ?", Integer.class,
					dpId) > 0) {
				logger.debug("Virtual product " + dpId + " already stored");
				return false;
			}
			// Insertion order keeps keySet and values aligned for the INSERT. Putting DP_ID or
			// VIRTUAL over a described column replaces its value but keeps its position.
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (ColumnMetadata md : columnMetadataDAO.getISTProductColumnMetadataByDpPrefix(dpPrefix)) {
				Object value = product.getCards().get(md.getShortKeyword());
				// An undefined or untyped card inserts an explicit NULL. A missing card leaves the
				// column out, so the table default applies.
				if (value instanceof UndefinedFITSValue || value instanceof UntypedFITSValue) {
					row.put(md.getColumn(), null);
				} else if (value != null) {
					row.put(md.getColumn(), value);
				}
			}
			row.put(Constants.DP_ID, dpId);
			row.put(Constants.VIRTUAL, 1);
			// For example, three entries give INSERT INTO t (a,b,c) VALUES (?,?,?), with the
			// values in the same order.
			jdbcTemplate.update("INSERT INTO " + table + " (" + StringUtils.join(row.keySet(), ",") + ") VALUES ("
					+ StringUtils.repeat("?", ",", row.size()) + ")", row.values().toArray());
			Set<String> inputDpIds = new HashSet<String>();
			for (OCAFile inputFile : inputFiles) {
				inputDpIds.add(inputFile.getDpId());
			}
			qcFilesDAO.saveProvenance(dpId, inputDpIds);
			logger.debug("Virtual product " + dpId + " stored in " + table);
			return true;
		});
	}

	@Override
	public int delete(Map<OCAFile, Set<OCAFile>> products) throws DAOException {
		return process(products, (dpId, product, inputFiles) -> {
			String table = columnMetadataDAO.getISTProductNameByDpPrefix(Util.extractDpPrefix(dpId));
			// The virtual = 1 condition leaves a real product with the same dp_id untouched. In
			// that case nothing is deleted, the provenance is kept and the product is not counted.
			if (jdbcTemplate.update("DELETE FROM " + table + " WHERE dp_id = ? AND virtual = 1", dpId) == 0) {
				return false;
			}
			qcFilesDAO.deleteProvenance(dpId);
			logger.debug("Virtual product " + dpId + " removed from " + table);
			return true;
		});
	}
}
