package org.renvivel.oca.dal;

/**
 * The description of a column of an instrument table, as stored in meta_columns.
 */
public class MetaColumn {

	/**
	 * type and length have setters only; of the four fields, only name and keyword can be read
	 * back.
	 */
	private String name;

	private String type;

	private int length;

	private String keyword;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
