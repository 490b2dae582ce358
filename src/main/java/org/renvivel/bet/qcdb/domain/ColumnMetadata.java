package org.renvivel.bet.qcdb.domain;

import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * The description of one column of an instrument table: the column name and the keyword it
 * holds, in its short dotted form (as OCA names it, e.g. DPR.CATG) and in its long spaced form
 * (e.g. HIERARCH ESO DPR CATG).
 */
public class ColumnMetadata {

	private String column;

	private String keyword;

	private String shortKeyword;

	/**
	 * @param column the column name
	 * @param keyword the keyword of the column, in any of the forms of TypedHeaderCard.formatKey
	 */
	public ColumnMetadata(String column, String keyword) {
		this.column = column;
		// Both forms are computed once here, so they agree whichever form meta_columns stores.
		this.keyword = TypedHeaderCard.formatKey(keyword, TypedHeaderCard.LONG_SPACED);
		this.shortKeyword = TypedHeaderCard.formatKey(keyword, TypedHeaderCard.SHORT_DOTTED);
	}

	public String getColumn() {
		return column;
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * The card key used for lookups in OCAFile.getCards().
	 */
	public String getShortKeyword() {
		return shortKeyword;
	}
}
