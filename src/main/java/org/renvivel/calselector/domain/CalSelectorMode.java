package org.renvivel.calselector.domain;

/**
 * How the calibrations of the input files are searched: among the processed calibrations
 * (Raw2Master) or among the raw calibrations that produce them (Raw2Raw).
 */
public enum CalSelectorMode {
	/**
	 * The names are stored in association XML and read back with valueOf, so renaming one makes
	 * stored XML unreadable.
	 */
	Raw2Master, Raw2Raw
}
