package org.renvivel.util.dal;

/**
 * Access to the files of the archive.
 */
public interface NgasFileDAO {

	/**
	 * @param fileId the file id (DP.ID) of the file
	 * @return the most recent version of the file
	 * @throws DAOException if the file is not found
	 */
	public NgasFile findMostRecentByFileId(String fileId) throws DAOException;
}
