package org.renvivel.calselector.domain;

/**
 * Where the associations harvester writes its output: the database, files, or both.
 */
public enum AHOutputMode {
	/**
	 * DB_FILE writes both to the database and to files.
	 */
	DB, FILE, DB_FILE
}
