package org.renvivel.util.dal;

/**
 * A file of the archive, as stored in the NGAS files table.
 */
public class NgasFile {

	private final String fileName;

	/**
	 * A Long, so it may be null; NgasFileDAOSyb always gives a value.
	 */
	private final Long fileSize;

	public NgasFile(String fileName, Long fileSize) {
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}
}
