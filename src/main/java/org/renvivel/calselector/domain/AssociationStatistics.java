package org.renvivel.calselector.domain;

/**
 * Counters of the work of one association run, and of the part of it taken from the caches.
 */
public class AssociationStatistics {

	/**
	 * All counters start at zero and are incremented by callers through the public fields.
	 */
	public int totalAssociations;

	public int cachedAssociations;

	public int totalClassifiedFiles;

	public int cachedClassifiedFiles;

	public int totalOrganizedFiles;

	public int cachedOrganizedFiles;

	@Override
	public String toString() {
		// The leading space lets this text follow a label directly.
		return " associations " + totalAssociations + " (" + cachedAssociations + " cached)"
				+ ", classified files " + totalClassifiedFiles + " (" + cachedClassifiedFiles + " cached)"
				+ ", organized files " + totalOrganizedFiles + " (" + cachedOrganizedFiles + " cached)";
	}
}
