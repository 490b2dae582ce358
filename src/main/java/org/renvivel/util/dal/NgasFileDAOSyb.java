/*
 * Finds the newest stored copy of an archive file by its id over plain JDBC. Each call opens its
 * own connection with the URL, user, password and table given at construction. Both a missing row
 * and any SQLException come back as DAOException.
 */
package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * NgasFileDAO over JDBC.
 */
public class NgasFileDAOSyb implements NgasFileDAO {

	private static Logger logger = Logger.getLogger(NgasFileDAOSyb.class);

	private final String url;

	private final String user;

	private final String password;

	private final String table;

	public NgasFileDAOSyb(String url, String user, String password, String table) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.table = table;
	}

	@Override
	public NgasFile findMostRecentByFileId(String fileId) throws DAOException {
		// The highest file_version wins, and among equal versions the latest ingestion_date; TOP 1
		// keeps just that row.
		String query = "SELECT TOP 1 file_name, file_size FROM " + table
				+ " WHERE file_id = ? ORDER BY file_version DESC, ingestion_date DESC";
		logger.debug(query + " [" + fileId + "]");
		try (Connection conn = DriverManager.getConnection(url, user, password);
				PreparedStatement stmt = conn.prepareStatement(query)) {
			stmt.setString(1, fileId);
			try (ResultSet rs = stmt.executeQuery()) {
				// An empty result is turned into a DAOException naming the id and table, so
				// callers never receive null.
				if (!rs.next()) {
					throw new DAOException("File " + fileId + " not found in " + table);
				}
				return new NgasFile(rs.getString(1), rs.getLong(2));
			}
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}
}
