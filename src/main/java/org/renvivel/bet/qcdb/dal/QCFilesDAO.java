package org.renvivel.bet.qcdb.dal;

import java.util.Set;
import java.util.SortedSet;

import org.renvivel.bet.qcdb.domain.QCFile;
import org.renvivel.util.dal.DAOException;

/**
 * Access to the QC files: their datasets (groups), their certification and the provenance of
 * products.
 */
public interface QCFilesDAO {

	/**
	 * @return the files of the datasets to which the given files belong
	 */
	public SortedSet<String> completeGroups(SortedSet<String> dpIds) throws DAOException;

	/**
	 * @return the input files of a product, empty if its provenance is unknown
	 */
	public Set<String> findProvenance(String productDpId) throws DAOException;

	/**
	 * Only adds rows and keeps any earlier provenance of the product, so replacing it means
	 * calling deleteProvenance first.
	 */
	public void saveProvenance(String productDpId, Set<String> inputDpIds) throws DAOException;

	public void deleteProvenance(String productDpId) throws DAOException;

	/**
	 * Fails with DAOException when the file is not in qc_files.
	 */
	public QCFile findByDpId(String dpId) throws DAOException;

	/**
	 * Marks the given files as certified.
	 */
	public void updateCertifiedFlag(Set<String> dpIds) throws DAOException;
}
