/*
 * Drives the rules-manager command line end to end against a fresh in-memory database, one per
 * test. Each test builds an argument list, and run feeds a canned answer on standard input,
 * captures standard output, then passes the arguments through RMConfiguration into
 * RulesManager.process. The write and remove helpers add the mode, prefix and date options, and
 * sets counts the oca_rules rows so a test can tell whether a save or delete took place. The tests
 * cover the WRITE, LIST, READ, CHECK and REMOVE modes, refusal of overlapping sets, virtual
 * product updates and configuration errors.
 */
package org.renvivel.calselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.calselector.config.RMConfiguration;
import org.renvivel.oca.parser.ParseException;
import org.renvivel.util.dal.DAOException;

public class RulesManagerTest {

	/**
	 * This is the whole of what write returns. It has no trailing newline because the answer is
	 * only read from the input stream and never reaches the captured output.
	 */
	private static final String SAVE_PROMPT = "Do you really want to save the OCA rules set for dp prefix XSHOO, "
			+ "start date 2012-01-01, stop date 2012-03-15? (y/N) ";

	/**
	 * Holds the generated properties file and any extra rule files of one test; JUnit deletes it
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TestDatabase db;

	/**
	 * JUnit 4 creates a new instance of the class for each test method, so every test starts from
	 * its own freshly loaded database.
	 */
	public RulesManagerTest() throws Exception {
		db = new TestDatabase();
	}

	/** Runs the RulesManager with the given answer on standard input; returns what it printed */
	private String run(String answer, String... args) throws Exception {
		// The config file sets rulesmanager.db.url to this test's database, and the caller's
		// options follow it.
		List<String> all = new ArrayList<String>(Arrays.asList("--config-file",
				db.configFile(folder.getRoot(), "rulesmanager").getPath()));
		all.addAll(Arrays.asList(args));
		// The real streams are kept so that the finally block can restore them; otherwise later
		// tests and JUnit's own output would end up in the byte buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(answer.getBytes()));
		// Autoflush makes sure that everything printed has reached bytes before toString reads it.
		System.setOut(new PrintStream(bytes, true));
		try {
			RMConfiguration config = new RMConfiguration();
			config.initConfig(all.toArray(new String[0]));
			// Exceptions from initConfig or process reach the caller after the streams are
			// restored; the tests catch ParseException, DAOException and configuration errors this
			// way.
			new RulesManager(config).process();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * The extra arguments in more are appended after the fixed options, for example --description
	 * or --update-virtual-products.
	 */
	private String write(String answer, String file, String prefix, String start, String stop, String... more)
			throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("--mode", "WRITE", "--dpprefix", prefix,
				"--oca-rules-file", file, "--start", start, "--stop", stop));
		args.addAll(Arrays.asList(more));
		return run(answer, args.toArray(new String[0]));
	}

	/**
	 * The prefix is always XSHOO, and no rules file is passed because removal matches only prefix
	 * and dates.
	 */
	private String remove(String answer, String start, String stop, String... more) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("--mode", "REMOVE", "--dpprefix", "XSHOO",
				"--start", start, "--stop", stop));
		args.addAll(Arrays.asList(more));
		return run(answer, args.toArray(new String[0]));
	}

	/**
	 * Counts the rows of every prefix, not just XSHOO.
	 */
	private int sets() {
		return db.jdbcTemplate.queryForObject("SELECT count(*) FROM oca_rules", Integer.class);
	}

	@Test
	public void writeParsesAsksAndSavesTheSetWithItsDatesNameDescriptionAndVersion() throws Exception {
		String rules = TestDatabase.rulesFile().getPath();
		// Answering n still prints the prompt but stores nothing.
		assertEquals(SAVE_PROMPT, write("n\n", rules, "XSHOO", "2012-01-01", "2012-03-15"));
		assertEquals(0, sets());

		File bad = folder.newFile("bad.oca");
		// The comparison has no right operand, so parsing fails and the exception leaves the table
		// empty.
		FileUtils.writeStringToFile(bad, "if DPR.CATG == then { DO.CATG = \"X\"; }\n", "UTF-8");
		try {
			write("y\n", bad.getPath(), "XSHOO", "2012-01-01", "2012-03-15");
			fail();
		} catch (ParseException e) {
			assertEquals(0, sets());
		}

		assertEquals(SAVE_PROMPT, write("y\n", rules, "XSHOO", "2012-01-01", "2012-03-15", "--description",
				"first set", "--rules-version", "1.0"));
		Map<String, Object> row = db.jdbcTemplate.queryForMap("SELECT dp_prefix, rule_start, rule_stop, filename, "
				+ "description, version, ingestion_time FROM oca_rules");
		assertEquals("XSHOO", row.get("dp_prefix"));
		// Dates given as plain days are stored at 12:00:00 of that day.
		assertEquals(Timestamp.valueOf("2012-01-01 12:00:00"), row.get("rule_start"));
		assertEquals(Timestamp.valueOf("2012-03-15 12:00:00"), row.get("rule_stop"));
		// Only the base name of the rules file is stored, not its path.
		assertEquals("xshoo.oca", row.get("filename"));
		assertEquals("first set", row.get("description"));
		assertEquals("1.0", row.get("version"));
		assertNotNull(row.get("ingestion_time"));
	}

	@Test
	public void writeRefusesASetOverlappingAStoredOneOfTheSamePrefix() throws Exception {
		String rules = TestDatabase.rulesFile().getPath();
		write("y\n", rules, "XSHOO", "2012-01-01", "2012-03-15");
		// Each range overlaps 2012-01-01 to 2012-03-15: the first runs past the stop, the second
		// starts before the start and ends one day in, and the third encloses the whole set.
		for (String[] dates : new String[][] { { "2012-03-01", "2012-04-01" }, { "2011-12-01", "2012-01-02" },
				{ "2011-12-01", "2012-04-01" } }) {
			try {
				write("y\n", rules, "XSHOO", dates[0], dates[1]);
				fail(Arrays.toString(dates));
			} catch (DAOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("overlaps"));
			}
		}
		// Ranges that only touch the stored set at a shared end date are accepted, as is the same
		// range under another prefix, so the total reaches 4.
		write("y\n", rules, "XSHOO", "2011-12-01", "2012-01-01");
		write("y\n", rules, "XSHOO", "2012-03-15", "2012-04-01");
		write("y\n", rules, "UVES", "2012-01-01", "2012-03-15");
		assertEquals(4, sets());
	}

	@Test
	public void listPrintsTheStoredSetsOfThePrefix() throws Exception {
		String rules = TestDatabase.rulesFile().getPath();
		write("y\n", rules, "XSHOO", "2012-01-01", "2012-03-15", "--description", "first", "--rules-version", "1.0");
		write("y\n", rules, "UVES", "2012-01-01", "2012-03-15");
		// This row is inserted directly with no version, description or ingestion time, to show
		// how LIST prints missing values.
		db.jdbcTemplate.update("INSERT INTO oca_rules (dp_prefix, rules, rule_start, rule_stop, filename) "
				+ "VALUES (?, ?, ?, ?, ?)", "XSHOO", TestDatabase.rules(), Timestamp.valueOf("2011-01-01 12:00:00"),
				Timestamp.valueOf("2012-01-01 12:00:00"), "old.oca");

		String today = RMConfiguration.DATE_FORMAT.format(new Date());
		// The UVES set is not listed. The XSHOO rows come with the later start first, missing text
		// prints as null, a missing ingestion time prints as UNDEFINED, and each row ends with a
		// tab.
		assertEquals("Installed rules for XSHOO\nstart-date\tstop-date\tfilename\tversion\tdescription\tingestion-time\n"
				+ "2012-01-01\t2012-03-15\txshoo.oca\t1.0\tfirst\t" + today + "\t\n"
				+ "2011-01-01\t2012-01-01\told.oca\tnull\tnull\tUNDEFINED\t\n", run("", "--mode", "LIST", "--dpprefix",
				"XSHOO"));
	}

	@Test
	public void readWritesTheSetValidOnTheDateUnderItsStoredName() throws Exception {
		// READ writes into the JVM's current directory, so a random name keeps the file from
		// clashing with anything already there.
		String name = "rm-" + UUID.randomUUID() + ".oca";
		File rules = new File(folder.getRoot(), name);
		FileUtils.copyFile(TestDatabase.rulesFile(), rules);
		write("y\n", rules.getPath(), "XSHOO", "2012-01-01", "2012-03-15");

		// The relative path points at that current directory, where READ puts the file under its
		// stored name.
		File read = new File(name);
		try {
			assertEquals("Rules written to " + name + "\n", run("", "--mode", "READ", "--dpprefix", "XSHOO", "--date",
					"2012-03-14"));
			assertEquals(TestDatabase.rules(), FileUtils.readFileToString(read, "UTF-8"));
		} finally {
			// Deleting in finally keeps the current directory clear even when an assertion fails.
			read.delete();
		}
		// 2012-03-14 falls inside the set but its stop date 2012-03-15 does not, so the stop is
		// excluded.
		assertEquals("No rules found for the given instrument and date\n", run("", "--mode", "READ", "--dpprefix",
				"XSHOO", "--date", "2012-03-15"));
	}

	@Test
	public void checkPrintsTheRuleKeywordsThatTheRawOrTheProductTableLacks() throws Exception {
		String[] check = { "--mode", "CHECK", "--dpprefix", "XSHOO", "--date", "2012-03-01" };
		try {
			// With no stored set, CHECK ends with an exception rather than printing.
			run("", check);
			fail();
		} catch (Exception e) {
			assertEquals("No rules found for the given instrument and date", e.getMessage());
		}
		write("y\n", TestDatabase.rulesFile().getPath(), "XSHOO", "2012-01-01", "2012-03-15");
		// Each rule keyword absent from the instrument's raw or product table is reported once per
		// table.
		assertEquals("Missing keyword from database table xshoo_raw: PRO.CATG\n"
				+ "Missing keyword from database table xshoo_prod: DPR.CATG\n"
				+ "Missing keyword from database table xshoo_prod: DPR.TYPE\n", run("", check));
	}

	@Test
	public void removeAsksThenDeletesTheSetWithExactlyThoseDates() throws Exception {
		write("y\n", TestDatabase.rulesFile().getPath(), "XSHOO", "2012-01-01", "2012-03-15");
		try {
			// REMOVE needs the exact stored dates. A stop one day short matches no set and throws.
			remove("y\n", "2012-01-01", "2012-03-14");
			fail();
		} catch (DAOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No rules found"));
		}
		remove("n\n", "2012-01-01", "2012-03-15");
		assertEquals(1, sets());
		assertEquals("Do you really want to remove the OCA rules set for dp prefix XSHOO, start date 2012-01-01, "
				+ "stop date 2012-03-15? (y/N) ", remove("y\n", "2012-01-01", "2012-03-15"));
		assertEquals(0, sets());
	}

	@Test
	public void updateVirtualProductsStoresThemOnWriteAndDeletesThemOnRemove() throws Exception {
		// Pairs each virtual product's category with its provenance inputs, sorted so the list can
		// be compared.
		String virtual = "SELECT x.pro_catg, p.input_dp_id FROM xshoo_prod x JOIN qc_provenance p "
				+ "ON p.product_dp_id = x.dp_id WHERE x.virtual = 1 ORDER BY 1, 2";
		write("y\n", TestDatabase.rulesFile().getPath(), "XSHOO", "2012-02-15", "2012-03-15",
				"--update-virtual-products");
		List<String> rows = new ArrayList<String>();
		for (Map<String, Object> row : db.jdbcTemplate.queryForList(virtual)) {
			rows.add(row.get("pro_catg") + " " + row.get("input_dp_id"));
		}
		assertEquals(Arrays.asList("MASTER_BIAS XSHOO.2012-03-01T10:00:00.000", "MASTER_BIAS XSHOO.2012-03-01T10:01:00.000",
				"MASTER_BIAS XSHOO.2012-03-01T10:02:00.000", "MASTER_FLAT XSHOO.2012-03-02T12:00:00.000",
				"SCI_SLIT XSHOO.2012-03-04T05:06:07.890", "SCI_SLIT XSHOO.2012-03-04T05:16:07.890",
				"SCI_SLIT XSHOO.2012-03-05T01:00:00.000"), rows);

		// Removing with the flag deletes the virtual products and their provenance rows, leaving
		// only 4 provenance rows.
		remove("y\n", "2012-02-15", "2012-03-15", "--update-virtual-products");
		assertEquals(0, sets());
		assertEquals(0, (int) db.jdbcTemplate.queryForObject("SELECT count(*) FROM xshoo_prod WHERE virtual = 1",
				Integer.class));
		assertEquals(4, (int) db.jdbcTemplate.queryForObject("SELECT count(*) FROM qc_provenance", Integer.class));
	}

	@Test
	public void aTemplateWhoseVirtualProductsFailEndsWriteAndRemoveWithAnErrorAndKeepsTheSet() throws Exception {
		// An extra raw bias, with its second column NULL, makes storing virtual products fail.
		db.jdbcTemplate.update("INSERT INTO xshoo_raw VALUES ('XSHOO.2012-03-01T10:03:00.000', NULL, "
				+ "'2012-03-01T10:00:00', 'CALIB', 'BIAS', 'SLIT', 0)");
		try {
			write("y\n", TestDatabase.rulesFile().getPath(), "XSHOO", "2012-02-15", "2012-03-15",
					"--update-virtual-products");
			fail();
		} catch (Exception e) {
			// The write throws after the set row is stored, since one set remains at the end.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Some virtual products could not be stored"));
		}
		try {
			remove("y\n", "2012-02-15", "2012-03-15", "--update-virtual-products");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Some virtual products could not be deleted"));
		}
		assertEquals(1, sets());
	}

	@Test
	public void missingDatesAStartAfterTheStopOrNoPrefixEndWithAnError() throws Exception {
		String rules = TestDatabase.rulesFile().getPath();
		// The cases are: a missing stop, a start after the stop, a missing start or reversed dates
		// on REMOVE, READ and CHECK with no --date, LIST with no prefix, and WRITE with no prefix.
		String[][] cases = { { "--mode", "WRITE", "--dpprefix", "XSHOO", "--oca-rules-file", rules, "--start", "2012-01-01" },
				{ "--mode", "WRITE", "--dpprefix", "XSHOO", "--oca-rules-file", rules, "--start", "2012-03-15", "--stop",
						"2012-01-01" },
				{ "--mode", "REMOVE", "--dpprefix", "XSHOO", "--stop", "2012-03-15" },
				{ "--mode", "REMOVE", "--dpprefix", "XSHOO", "--start", "2012-03-15", "--stop", "2012-01-01" },
				{ "--mode", "READ", "--dpprefix", "XSHOO" }, { "--mode", "CHECK", "--dpprefix", "XSHOO" },
				{ "--mode", "LIST" }, { "--mode", "WRITE", "--oca-rules-file", rules, "--start", "2012-01-01", "--stop",
						"2012-03-15" } };
		for (String[] args : cases) {
			try {
				run("y\n", args);
				fail(Arrays.toString(args));
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("unable to perform internal configuration"));
			}
		}
		// Configuration fails before any mode runs, so no case stores a set.
		assertEquals(0, sets());
	}
}
