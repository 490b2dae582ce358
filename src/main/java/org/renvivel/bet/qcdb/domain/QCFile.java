package org.renvivel.bet.qcdb.domain;

/**
 * A file known to the QC database.
 */
public class QCFile {

	/**
	 * Filled by QCFilesDAOImpl.findByDpId together with the other fields.
	 */
	public String dpId;

	/** The dataset (group) of the file */
	public String groupId;

	/** The original name of the file */
	public String origfile;
}
