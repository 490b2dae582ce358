/*
 * Plain holder for the description of one instrument table: its name, instrume value and
 * MetaColumn entries, set and read through accessors.
 */
package org.renvivel.oca.dal;

/**
 * The description of an instrument table, as stored in meta_tables.
 */
public class MetaTable {

	private String name;

	private String instrume;

	private MetaColumn[] metaColumns;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInstrume() {
		return instrume;
	}

	public void setInstrume(String instrume) {
		this.instrume = instrume;
	}

	public MetaColumn[] getMetaColumns() {
		return metaColumns;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show here.
	 */
	public void setMetaColumns(MetaColumn[] metaColumns) {
		this.metaColumns = metaColumns;
	}
}
