/*
 * Checks whether two association XML files describe the same association and prints the verdict.
 * main parses both files into AssociationInformation trees and hands them to compare. compare
 * first matches the top-level input file maps, then pairs each association of the first tree with
 * one in the second and recurses into each pair. Each difference found is printed as it is met,
 * and the final message says whether any were found.
 */
package org.renvivel.calselector;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.AssociationInformation;

/**
 * Tool for comparing two files containing two different associations
 *
 *
 */
public class AssociationsComparator {
	private static Logger logger = Logger
			.getLogger(AssociationsComparator.class);


	/**
	 * The main entry to the AssociationsComparator
	 */
	public static void main(String[] args) {
		// Exit status is 0 whether or not the associations match, 1 on a wrong argument count, and
		// -1 when reading, parsing or comparing throws.
		int exitCode = 0;
		try {
			if (args.length != 2) {
				System.err.println("Usage: AssociationsComparator <filename1> <filename2>");
				System.exit(1);
			}

			AssociationInformation info1 = AssociationInformation.fromXML(FileUtils.readFileToString(new File(args[0])));
			AssociationInformation info2 = AssociationInformation.fromXML(FileUtils.readFileToString(new File(args[1])));

			if (compare(info1, info2)) {
				System.out.println("The two associations are the same");
			} else {
				System.out.println("The two associations are different");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			exitCode = -1;
		} catch (Throwable e) {
			e.printStackTrace();
			exitCode = -1;
		} finally {
			System.exit(exitCode);
		}
	}

	private static boolean compare(AssociationInformation info1,
			AssociationInformation info2) {

		// The input file maps are checked first, and status stays false after any mismatch, but
		// checking goes on so that every difference is printed.
		boolean status = compareFileMap(info1.getInputFiles(), info2.getInputFiles());

		if (info1.getAssociations().size() != info2.getAssociations().size()) {
			System.out.println("The number of associations is different");
			status = false;
		}
		List<AssociationInformation> assoc1 = info1.getAssociations();
		List<AssociationInformation> assoc2 = info2.getAssociations();
		for (int i = 0;  i < assoc1.size() && assoc2.size() >= i; i++) {
			String category = assoc1.get(i).getCategory();
			// Pairs are found by category and by the first key of the input file map, not by list
			// position, so the two lists may be ordered differently; an empty input map makes
			// next() throw, and main reports that as an error.
			AssociationInformation info = findInfoByCategory(
					assoc2, category, assoc1.get(i).getInputFiles().keySet().iterator().next());
			if (info == null) {
				System.out.println("Comparing associations for file: " + info1.getInputFiles().firstKey() +
						": no Association found for type " + category);
				status = false;
			} else {
				// Recursing compares the nested association's own input files and sub-associations
				// in the same way.
				status &= compare(assoc1.get(i), info);
			}
		}

		return status;
	}

	private static AssociationInformation findInfoByCategory(
			List<AssociationInformation> associations, String category,
			String exemplar) {
		for (Iterator<AssociationInformation> iterator = associations.iterator(); iterator.hasNext();) {
			AssociationInformation info = iterator.next();
			if (info.getCategory().equals(category) && info.getInputFiles().keySet().iterator().next().equals(exemplar))
				return info;
		}
		return null;
	}

	private static boolean compareFileMap(SortedMap<String, String> m1,
			SortedMap<String, String> m2) {

		// Both sorted maps are walked in step, key by key; for example {a:x, b:y} against {a:x,
		// c:y} fails at the second key, b against c, and both maps are printed.
		if (m1.size() != m2.size()) {
			printMapError(m1, m2);
			return false;
		}

		Iterator<String> it1 = m1.keySet().iterator();
		Iterator<String> it2 = m2.keySet().iterator();
		while (it1.hasNext()) {
			String k1 = it1.next();
			String k2 = it2.next();
			if (!k1.equals(k2)) {
				printMapError(m1, m2);
				return false;
			}
			if (!m1.get(k1).equals(m2.get(k2))) {
				printMapError(m1, m2);
				return false;
			}
		}
		return true;
	}

	private static void printMapError(SortedMap<String, String> m1,
			SortedMap<String, String> m2) {
		System.out.println("The following maps are different:");

		System.out.println("Map1:");
		for (String s : m1.keySet()) {
			System.out.println(s + " : " + m1.get(s));
		}

		System.out.println("Map2:");
		for (String s : m2.keySet()) {
			System.out.println(s + " : " + m2.get(s));
		}

	}
}
