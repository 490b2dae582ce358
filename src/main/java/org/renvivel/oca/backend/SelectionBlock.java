/*
 * Holds one association type: its alias, the min and max retrieval counts, the files selected for
 * it, a match type and a flag for adding those files to the inputs. AssociationBlock finds these
 * blocks by comparing aliases.
 */
package org.renvivel.oca.backend;

import org.renvivel.oca.fits.OCAFile;

public class SelectionBlock {

	public enum MatchType {
		NONE("N/A"),CALIB_PLAN("calib_plan"),EXTENDED("extended");

		private final String type;

		private MatchType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}

		/**
		 * Combines two match types: a null argument gives NONE, NONE takes the argument, and
		 * EXTENDED always stays EXTENDED. CALIB_PLAN becomes EXTENDED only when given EXTENDED;
		 * otherwise it stays CALIB_PLAN.
		 */
		public MatchType tryType(MatchType match) {
			if (match == null) {
				return NONE;
			}
			if (this == NONE)
				return match;
			if (this == EXTENDED)
				return EXTENDED;
			if (this == CALIB_PLAN) {
				if (match == EXTENDED)
					return EXTENDED;
				return CALIB_PLAN;
			}
			return NONE;
		}

		/**
		 * 0 maps to EXTENDED, 1 to CALIB_PLAN and every other value to NONE; val must not be null,
		 * since it is unboxed.
		 */
		public static MatchType fromDBValue(Integer val) {
			if (val.intValue() == 0) {
				return EXTENDED;
			} else if (val.intValue() == 1) {
				return CALIB_PLAN;
			} else {
				return NONE;
			}
		}

		/**
		 * Matches the label, not the constant name, ignoring case, so "Calib_Plan" gives
		 * CALIB_PLAN and "n/a" gives NONE. Unknown or null input throws IllegalArgumentException.
		 */
		public static MatchType getEnum(String value) {
			for (final MatchType v : values())
				if (v.getType().equalsIgnoreCase(value))
					return v;
			throw new IllegalArgumentException();
		}

		public String getType() {
			return type;
		}

	}

	final OCAFile[] selectedFiles;
	final int minRet, maxRet;
	final String alias;

	/**
	 * Not set by the constructor, so it is null until a caller assigns it.
	 */
	public MatchType matchType;
	private boolean addToInput;


	public SelectionBlock(String alias, int minRet, int maxRet,
            OCAFile[] selectedFiles) {
		this.alias = alias;
		this.minRet = minRet;
		this.maxRet = maxRet;
		this.selectedFiles = selectedFiles;
	}

	public String getAlias() {
		return alias;
	}

	public int getMaxRet() {
		return maxRet;
	}

	public int getMinRet() {
		return minRet;
	}

	public OCAFile[] getSelectedFiles() {
        return selectedFiles;
    }
	
	public boolean isAddToInput() {
		return addToInput;
	}

	public void setAddToInput(boolean addToInput) {
		this.addToInput = addToInput;
	}
}
