/*
 * Runs XMLFormatter, AssociationsComparator and SearchBiases as child java processes that use this
 * JVM's java binary and class path, with the temporary folder as the working directory. run
 * returns their combined standard output and error and stores the exit code in a field for the
 * test to check. write builds the association XML inputs: a certified science association whose
 * calibration is a chain of nested bias associations. Each test then checks the printed rows, the
 * comparison verdicts, or which files the bias search selects.
 */
package org.renvivel.calselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.oca.backend.SelectionBlock.MatchType;

/**
 * Runs the tools in their own JVM, since they end with System.exit and read the current folder.
 */
public class ToolsTest {

	/**
	 * Input file id of the science association in every generated XML file.
	 */
	private static final String SCIENCE = "XSHOO.2012-03-04T05:06:07.890";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by each call to run; it is read only after that call.
	 */
	private int exitCode;

	private String run(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Merging standard error into standard output makes exception traces visible in output.
		// The working directory is the temporary folder, so SearchBiases scans the files the test
		// wrote.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// The output is read completely before waitFor, so the child never blocks on a full pipe
		// while the parent waits.
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		exitCode = process.waitFor();
		return output;
	}

	/** A science file whose calibration has nBiases bias files, the last of them one level deeper */
	private File write(String name, int nBiases, String firstBiasCategory) throws Exception {
		AssociationInformation science = new AssociationInformation();
		science.setCategory("SCIENCE");
		science.setComplete(true);
		science.setCertified(true);
		science.getInputFiles().put(SCIENCE, "SCIENCE");
		AssociationInformation parent = science;
		// Each bias association holds up to three files, and each later one is nested inside the
		// previous one. For nBiases 4 that gives files 0 to 2, then file 3 one level deeper; for 7
		// it gives three levels.
		for (int i = 0; i < nBiases; i += 3) {
			AssociationInformation bias = new AssociationInformation();
			bias.setCategory("BIAS");
			bias.setComplete(true);
			// Only the outermost bias association is certified.
			bias.setCertified(i == 0);
			bias.setMatchType(MatchType.CALIB_PLAN);
			for (int j = i; j < Math.min(i + 3, nBiases); j++) {
				// File j is named with second j, and only file 0 takes firstBiasCategory.
				bias.getInputFiles().put("XSHOO.2012-03-03T10:00:0" + j + ".000", j == 0 ? firstBiasCategory : "BIAS");
			}
			parent.getAssociations().add(bias);
			parent = bias;
		}
		File file = new File(folder.getRoot(), name);
		FileUtils.writeStringToFile(file, science.toXML(), "UTF-8");
		return file;
	}

	@Test
	public void xmlFormatterPrintsScienceAndCalibrationRows() throws Exception {
		String output = run(XMLFormatter.class.getName(), write("a.xml", 4, "BIAS").getPath());
		assertEquals(0, exitCode);
		assertTrue(output, output.contains("\nSCIENCE\t" + SCIENCE + "\tSCIENCE\t\ttrue\tSCIENCE\tmain\ttrue\tN/A\n"
				+ "CALIB\tXSHOO.2012-03-03T10:00:00.000\tBIAS\t" + SCIENCE + "\ttrue\tBIAS\tmain\ttrue\tcalib_plan\n"));
		// The nested association's file names the outer bias file 00.000 as its parent and shows
		// certified false.
		assertTrue(output, output.contains("\nCALIB\tXSHOO.2012-03-03T10:00:03.000\tBIAS\tXSHOO.2012-03-03T10:00:00.000"
				+ "\ttrue\tBIAS\tmain\tfalse\tcalib_plan\n"));

		output = run(XMLFormatter.class.getName());
		// With no file argument the tool exits with 1 and prints its usage.
		assertEquals(1, exitCode);
		assertTrue(output, output.contains("Usage: XMLFormatter <filename>"));
	}

	@Test
	public void associationsComparatorTellsSameFromDifferent() throws Exception {
		String a = write("a.xml", 4, "BIAS").getPath();
		String output = run(AssociationsComparator.class.getName(), a, write("b.xml", 4, "BIAS").getPath());
		assertEquals(0, exitCode);
		assertTrue(output, output.contains("The two associations are the same"));

		// c.xml differs only in the category of the first bias file, so the comparator prints both
		// input maps.
		output = run(AssociationsComparator.class.getName(), a, write("c.xml", 4, "MASTER_BIAS").getPath());
		assertEquals(0, exitCode);
		assertTrue(output, output.contains("The following maps are different:\nMap1:\n"
				+ "XSHOO.2012-03-03T10:00:00.000 : BIAS\n"));
		assertTrue(output, output.contains("XSHOO.2012-03-03T10:00:00.000 : MASTER_BIAS\n"));
		assertTrue(output, output.contains("The two associations are different"));

		File d = write("d.xml", 4, "BIAS");
		// Changes the first category="BIAS" attribute in the XML, so the second file has no
		// association of type BIAS to pair with.
		FileUtils.writeStringToFile(d, FileUtils.readFileToString(d, "UTF-8").replaceFirst("category=\"BIAS\"",
				"category=\"MASTER_BIAS\""), "UTF-8");
		output = run(AssociationsComparator.class.getName(), a, d.getPath());
		assertTrue(output, output.contains("no Association found for type BIAS"));
		assertTrue(output, output.contains("The two associations are different"));
	}

	@Test
	public void searchBiasesListsFilesWithMoreThanFiveBiases() throws Exception {
		// six.xml and seven.xml have more than five biases. five.xml has too few, and flat.xml has
		// six files but its first is FLAT, so neither is listed.
		write("six.xml", 6, "BIAS");
		write("five.xml", 5, "BIAS");
		write("flat.xml", 6, "FLAT");
		// A malformed file is reported as a SAXParseException, but the search goes on and still
		// exits with 0.
		Files.write(new File(folder.getRoot(), "broken.xml").toPath(), "<association".getBytes());
		write("seven.xml", 7, "BIAS");

		String output = run(SearchBiases.class.getName());
		assertEquals(0, exitCode);
		assertTrue(output, output.contains("SAXParseException"));
		assertTrue(output, output.contains("SCIENCE six.xml\n"));
		assertTrue(output, output.contains("SCIENCE seven.xml\n"));
		assertFalse(output, output.contains("five.xml"));
		assertFalse(output, output.contains("flat.xml"));
	}
}
