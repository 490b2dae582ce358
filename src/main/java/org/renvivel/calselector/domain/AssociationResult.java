package org.renvivel.calselector.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The outcome of associating a set of files: the associations by DP.ID, and the files (DP.ID to
 * category) for which no association was found or which failed for technical reasons.
 */
public class AssociationResult {

	private Map<String, AssociationInformation> infos = new HashMap<String, AssociationInformation>();

	private SortedMap<String, String> filesWithAssocNotFound = new TreeMap<String, String>();

	private SortedMap<String, String> filesWithTechError = new TreeMap<String, String>();

	/**
	 * Adds the associations and the failed files of another result to this one.
	 */
	public void add(AssociationResult result) {
		// Entries of the other result replace those with the same DP.ID. The
		// AssociationInformation objects become shared between both results.
		infos.putAll(result.getInfos());
		filesWithAssocNotFound.putAll(result.getFilesWithAssocNotFound());
		filesWithTechError.putAll(result.getFilesWithTechError());
	}

	/**
	 * Removes the incomplete associations.
	 * 
	 * @return the DP.IDs of their input files, to be associated again
	 */
	public SortedSet<String> removeFilesWithIncompleteInfo() {
		SortedSet<String> files = new TreeSet<String>();
		// Removing through the iterator allows deletion while looping without a
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<String, AssociationInformation>> it = infos.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, AssociationInformation> entry = it.next();
			if (!entry.getValue().isComplete()) {
				files.add(entry.getKey());
				// Only the direct input files are returned, not those of nested associations. The
				// two failed-file maps are left untouched.
				files.addAll(entry.getValue().getInputFiles().keySet());
				it.remove();
			}
		}
		return files;
	}

	public Map<String, AssociationInformation> getInfos() {
		return infos;
	}

	public void setInfos(Map<String, AssociationInformation> infos) {
		this.infos = infos;
	}

	public SortedMap<String, String> getFilesWithAssocNotFound() {
		return filesWithAssocNotFound;
	}

	public void setFilesWithAssocNotFound(SortedMap<String, String> filesWithAssocNotFound) {
		this.filesWithAssocNotFound = filesWithAssocNotFound;
	}

	public SortedMap<String, String> getFilesWithTechError() {
		return filesWithTechError;
	}

	public void setFilesWithTechError(SortedMap<String, String> filesWithTechError) {
		this.filesWithTechError = filesWithTechError;
	}
}
