package org.renvivel.calselector;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.renvivel.calselector.domain.AssociationInformation;

/**
 * Tool that searches the current directory for association information
 * files. It parses the files and prints those whose associated files
 * contain more than five biases.
 *
 */
public class SearchBiases {
	public static void main(String[] args) {
		// Only .xml files in the current directory are scanned; subdirectories are not searched.
		Collection<File> files = FileUtils.listFiles(new File("."),
				new String[]{"xml"}, false);

		for (File f : files) {
			try {
				AssociationInformation info = AssociationInformation.fromXML(FileUtils.readFileToString(f));
				SortedMap<String, String> assocFiles = info.getAllFiles();
				SortedSet<String> biases = new TreeSet<String>();
				for (Map.Entry<String, String> e : assocFiles.entrySet()) {
					// Any associated file whose category contains BIAS counts, and the set removes
					// duplicate names.
					if (e.getValue().matches(".*BIAS.*"))
						biases.add(e.getKey());
				}

				// More than five distinct bias files are needed; exactly five is not reported.
				if (biases.size() > 5)
					System.out.println(info.getInputFiles().values().iterator().next() +
							" " + f.getName());
			} catch (Exception e) {
				// A file that fails to parse is reported and skipped, so the scan continues.
				e.printStackTrace();
			}
		}
	}
}
