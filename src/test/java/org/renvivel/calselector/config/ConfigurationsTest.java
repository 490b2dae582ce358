/*
 * Checks that the two command-line configurations accept good arguments and refuse bad ones. Each
 * test first asserts the getters after a full parse, then passes broken lists to fresh instances
 * through assertRefused.
 */
package org.renvivel.calselector.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.calselector.TestDatabase;
import org.renvivel.calselector.domain.AHOutputMode;
import org.renvivel.calselector.domain.CalSelectorMode;

public class ConfigurationsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only Exception is caught, so the AssertionError thrown by fail still ends the test when the
	 * arguments are accepted.
	 */
	private static void assertRefused(Program program, String... args) {
		try {
			program.initConfig(args);
			fail("accepted " + Arrays.toString(args));
		} catch (Exception e) {
			// expected
		}
	}

	/**
	 * Lets one refusal helper call initConfig on either configuration class through a lambda.
	 */
	private interface Program {
		void initConfig(String[] args) throws Exception;
	}

	@Test
	public void calSelectorTakesModeAndInputFilesFromTheCommandLine() throws Exception {
		String config = new TestDatabase().configFile(folder.getRoot(), "calselector", "calselector.mode=Raw2Master")
				.getPath();
		CSConfiguration cs = new CSConfiguration();
		// The file says Raw2Master but Raw2Raw is asserted, so the command line wins over the
		// file; the semicolon splits the input files.
		cs.initConfig(new String[] { "--config-file", config, "--mode", "Raw2Raw", "--input-files", "A.1;B.2" });
		assertEquals(CalSelectorMode.Raw2Raw, cs.getMode());
		assertEquals(Arrays.asList("A.1", "B.2"), cs.getInputFiles());
		assertTrue(cs.getJdbcTemplate().getQueryTimeout() > 0);
		assertTrue(!cs.isOcaRulesFileSpecified());

		// Refused without --config-file, and also with RAW2RAW, since the mode must be spelled
		// exactly as in the enum.
		assertRefused(args -> new CSConfiguration().initConfig(args), "--mode", "Raw2Raw");
		assertRefused(args -> new CSConfiguration().initConfig(args), "--config-file", config, "--mode", "RAW2RAW");
	}

	@Test
	public void harvesterExpandsWildcardsAndNeedsAnOutputDirectoryForFiles() throws Exception {
		for (String name : new String[] { "sci_a1", "sci_a2", "sci_b1", "calib" }) {
			folder.newFolder(name);
		}
		String root = folder.getRoot().getPath() + File.separator;
		File config = folder.newFile("ah.properties");
		FileUtils.writeStringToFile(config, "associationsharvester.db.url=" + new TestDatabase().url + "\n"
				+ "associationsharvester.calib.directory=" + root + "calib\n", "UTF-8");
		// The colon separates two patterns; sci_a* must match sci_a1 and sci_a2 but not calib.
		String[] args = { "--config-file", config.getPath(), "--science-directories",
				root + "sci_a*:" + root + "sci_b1", "--output-mode", "DB+FILE", "--output-directory", root };

		AHConfiguration ah = new AHConfiguration();
		ah.initConfig(args);
		List<String> names = new ArrayList<String>();
		for (File dir : ah.getScienceDirectories()) {
			names.add(dir.getName());
		}
		// Sorting removes any dependence on the order in which the directories are listed.
		names.sort(null);
		assertEquals(Arrays.asList("sci_a1", "sci_a2", "sci_b1"), names);
		assertEquals(AHOutputMode.DB_FILE, ah.getOutputMode());

		// The first six elements keep DB+FILE but drop --output-directory, and that is refused;
		// index 5 then becomes FILE, which is refused the same way.
		assertRefused(a -> new AHConfiguration().initConfig(a), Arrays.copyOf(args, 6));
		args[5] = "FILE";
		assertRefused(a -> new AHConfiguration().initConfig(a), Arrays.copyOf(args, 6));
	}
}
