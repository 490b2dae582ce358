/*
 * Tests the association of XSHOO files through CalSelectorServiceImpl, built the way CalSelector
 * builds it from a configuration file. Rules come from the database or from a file, in Raw2Master
 * and in Raw2Raw mode. The last test runs the whole program once in its own JVM on a list file.
 * The checks look at which files each association holds, its match type, completeness,
 * certification and messages.
 */
package org.renvivel.calselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.dal.QCFilesDAOImpl;
import org.renvivel.calselector.config.CSConfiguration;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.dal.OCARulesDAODBImpl;
import org.renvivel.calselector.dal.OCARulesDAOFileImpl;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.calselector.service.CalSelectorServiceImpl;
import org.renvivel.calselector.util.Constants;
import org.renvivel.oca.backend.SelectionBlock.MatchType;

/**
 * Associations of the test instrument, through the service as CalSelector builds it, and one run of
 * the program.
 */
public class CalSelectorTest {

	/**
	 * Fixture ids: SCIENCE brings SCIENCE2 in with it, while IFU, LATE, UNKNOWN and NO_IST each
	 * fail to associate; the rest are masters and raw calibrations the science files should reach.
	 */
	static final String SCIENCE = "XSHOO.2012-03-04T05:06:07.890", SCIENCE2 = "XSHOO.2012-03-04T05:16:07.890",
			IFU = "XSHOO.2012-03-05T01:00:00.000", LATE = "XSHOO.2012-06-20T01:00:00.000",
			UNKNOWN = "XSHOO.2099-01-01T00:00:00.000", NO_IST = "FOO.2012-03-04T05:06:07.890",
			MASTER_BIAS = "XSHOO.2012-03-01T12:00:00.000", MASTER_FLAT = "XSHOO.2012-03-02T13:00:00.000",
			FLAT = "XSHOO.2012-03-02T12:00:00.000";

	/**
	 * The raw biases recorded as provenance of MASTER_BIAS, which Raw2Raw must return in its
	 * place.
	 */
	static final String[] BIASES = { "XSHOO.2012-03-01T10:00:00.000", "XSHOO.2012-03-01T10:01:00.000",
			"XSHOO.2012-03-01T10:02:00.000" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TestDatabase db;

	/**
	 * JUnit makes one instance per test method, so each test gets its own database and sees no
	 * rows another test wrote.
	 */
	public CalSelectorTest() throws Exception {
		db = new TestDatabase();
	}

	/** The service as CalSelector builds it from its configuration */
	private Map<String, AssociationInformation> associate(OCARulesDAO rules, CalSelectorMode mode, String... dpIds)
			throws Exception {
		// The configuration supplies the templates and the parallelize and ignore-certification
		// flags, so the service runs with the same settings as the program; the ids go into a
		// TreeSet, collapsing duplicates.
		CSConfiguration config = new CSConfiguration();
		config.initConfig(new String[] { "--config-file", db.configFile(folder.getRoot(), "calselector").getPath() });
		CalSelectorServiceImpl service = new CalSelectorServiceImpl(rules,
				new ColumnMetadataDAOImpl(config.getJdbcTemplate()),
				new QCFilesDAOImpl(config.getTransactionTemplate(), config.getJdbcTemplate()), config.getJdbcTemplate(),
				config.getParallelize(), config.getIgnoreCertification());
		return service.associate(new TreeSet<String>(Arrays.asList(dpIds)), mode);
	}

	/**
	 * Stores the test rules in the database for XSHOO under a validity window that ends before
	 * LATE was taken, which leaves LATE without rules.
	 */
	static void storeRules(TestDatabase db) throws Exception {
		RulesObject rules = new RulesObject();
		rules.setDpPrefix("XSHOO");
		rules.setRules(new StringBuffer(TestDatabase.rules()));
		rules.setStart(Timestamp.valueOf("2012-01-01 12:00:00"));
		rules.setStop(Timestamp.valueOf("2012-03-15 12:00:00"));
		rules.setName("xshoo.oca");
		new OCARulesDAODBImpl(db.jdbcTemplate).save(rules);
	}

	/**
	 * Returns the first nested association of the category, or fails the test and lists the files
	 * that were found.
	 */
	private static AssociationInformation byCategory(AssociationInformation info, String category) {
		for (AssociationInformation a : info.getAssociations()) {
			if (category.equals(a.getCategory())) {
				return a;
			}
		}
		throw new AssertionError("no " + category + " association in " + info.getAllFiles());
	}

	@Test
	public void raw2MasterTakesTheNearestCertifiedMasters() throws Exception {
		storeRules(db);
		Map<String, AssociationInformation> infos = associate(new OCARulesDAODBImpl(db.jdbcTemplate),
				CalSelectorMode.Raw2Master, SCIENCE, IFU, LATE, UNKNOWN, NO_IST);
		// Every requested id gets an entry, including those that cannot be associated.
		assertEquals(new TreeSet<String>(Arrays.asList(SCIENCE, IFU, LATE, UNKNOWN, NO_IST)), infos.keySet());

		AssociationInformation science = infos.get(SCIENCE);
		assertTrue(science.isComplete());
		assertEquals(CalSelectorMode.Raw2Master, science.getMode());
		assertEquals(new TreeSet<String>(Arrays.asList(SCIENCE, SCIENCE2)), science.getInputFiles().keySet());
		assertEquals(Arrays.asList(MASTER_BIAS), Arrays.asList(
				byCategory(science, "MASTER_BIAS").getInputFiles().keySet().toArray()));
		AssociationInformation flat = byCategory(science, "MASTER_FLAT");
		assertEquals(MASTER_FLAT, flat.getInputFiles().firstKey());
		assertEquals(MatchType.EXTENDED, flat.getMatchType());
		assertTrue(science.getCertified());

		AssociationInformation ifu = infos.get(IFU);
		assertFalse(ifu.isComplete());
		// IFU fails for lack of a master bias, and the message gives the requested and found
		// counts.
		assertTrue(ifu.getAllMessages().toString(),
				ifu.getAllMessages().contains("Could not find enough products of type MASTER_BIAS. Requested 1. Found 0."));

		// LATE, UNKNOWN and NO_IST each end with the same single not-found message and their own
		// id marked as unknown category.
		for (String dpId : new String[] { LATE, UNKNOWN, NO_IST }) {
			assertFalse(infos.get(dpId).isComplete());
			assertEquals(Arrays.asList(Constants.ASSOC_NOT_FOUND_MSG), infos.get(dpId).getMessages());
			assertEquals(Constants.UNKNOWN_CATEGORY, infos.get(dpId).getInputFiles().get(dpId));
		}
	}

	@Test
	public void raw2MasterKeepsTheGroupingOfANotAndOfAnOr() throws Exception {
		File rules = folder.newFile("grouping.oca");
		// Adds a selection with a negated or-group and one with an or of two categories after the
		// recipe line. The expected bias holds only if not applies to the whole parenthesized or.
		FileUtils.writeStringToFile(rules, TestDatabase.rules().replace("recipe xsh_scired;", "recipe xsh_scired;\n"
				+ "select frame as OLD_BIAS from calibFiles where PRO.CATG == \"MASTER_BIAS\"\n"
				+ "    and not (INS.MODE == \"IFU\" or TPL.START == \"2012-03-01T10:00:00\");\n"
				+ "select frame as ANY_BIAS from calibFiles where PRO.CATG == \"MASTER_BIAS\" or PRO.CATG == \"PHOT_TABLE\";"),
				"UTF-8");
		AssociationInformation science = associate(new OCARulesDAOFileImpl(rules.getPath()), CalSelectorMode.Raw2Master,
				SCIENCE).get(SCIENCE);
		// the older certified master bias, and not the nearer one that is not certified
		assertTrue(science.getAllFiles().toString(), science.getAllFiles().containsKey("XSHOO.2012-02-01T12:00:00.000"));
		assertFalse(science.getAllFiles().toString(), science.getAllFiles().containsKey("XSHOO.2012-03-03T12:00:00.000"));
	}

	@Test
	public void aFileThatOnlyGroupCompletionAddedGetsNoAssociationOfItsOwn() throws Exception {
		// Putting IFU into group DS1 lets group completion pull it in, yet only SCIENCE may appear
		// as a result key.
		db.jdbcTemplate.update("INSERT INTO qc_files (dp_id, group_id) VALUES (?, 'DS1')", IFU);
		assertEquals(new TreeSet<String>(Arrays.asList(SCIENCE)), associate(
				new OCARulesDAOFileImpl(TestDatabase.rulesFile().getPath()), CalSelectorMode.Raw2Master, SCIENCE).keySet());
	}

	@Test
	public void raw2RawTracesTheMastersBackToRawFiles() throws Exception {
		Map<String, AssociationInformation> infos = associate(
				new OCARulesDAOFileImpl(TestDatabase.rulesFile().getPath()), CalSelectorMode.Raw2Raw, SCIENCE);

		AssociationInformation science = infos.get(SCIENCE);
		assertTrue(science.isComplete());
		assertEquals(CalSelectorMode.Raw2Raw, science.getMode());
		AssociationInformation biases = byCategory(science, "BIAS");
		assertEquals(new TreeSet<String>(Arrays.asList(BIASES)), biases.getInputFiles().keySet());
		// The raw biases come with match type NONE, while the flat keeps EXTENDED.
		assertEquals(MatchType.NONE, biases.getMatchType());
		AssociationInformation flat = byCategory(science, "FLAT");
		assertEquals(FLAT, flat.getInputFiles().firstKey());
		assertEquals(MatchType.EXTENDED, flat.getMatchType());
		// the master bias of the flat, traced back too
		assertEquals(new TreeSet<String>(Arrays.asList(BIASES)), byCategory(flat, "BIAS").getInputFiles().keySet());
		// In Raw2Raw the master bias itself must not appear among the files.
		assertFalse(science.getAllFiles().containsKey(MASTER_BIAS));
	}

	@Test
	public void programAssociatesAListFileNightByNight() throws Exception {
		TestDatabase fileDb = new TestDatabase(folder.getRoot());
		File list = folder.newFile("files.txt");
		FileUtils.writeStringToFile(list, SCIENCE + "\n" + IFU + "\n", "UTF-8");
		File config = fileDb.configFile(folder.getRoot(), "calselector");

		// Runs CalSelector's main in a child JVM with the test class path and the temporary folder
		// as working directory, reading ids from the list file with at most one file per batch.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dlog4j.configuration=cslog4j.properties", CalSelector.class.getName(), "--config-file",
				config.getPath(), "--input-files", "FILE", "--input-file", list.getPath(), "--max-files", "1",
				"--oca-rules-file", TestDatabase.rulesFile().getPath()).directory(folder.getRoot())
				.redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		// The program's output serves as the failure message, so a nonzero exit shows what it
		// printed.
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("organizing them by night"));

		AssociationInformation science = AssociationInformation.fromXML(
				FileUtils.readFileToString(new File(folder.getRoot(), SCIENCE + ".xml"), "UTF-8"));
		assertTrue(science.isComplete());
		assertTrue(science.getAllFiles().containsKey(MASTER_BIAS));
		assertFalse(AssociationInformation.fromXML(
				FileUtils.readFileToString(new File(folder.getRoot(), IFU + ".xml"), "UTF-8")).isComplete());
		// The lock file in the working folder must be gone once the program has exited.
		assertFalse(new File(folder.getRoot(), ".calselector.lock").exists());
	}
}
