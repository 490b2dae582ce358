/*
 * Tests VirtualProductGenerator against an in-memory database. Rules sets are saved for date
 * ranges, the generator is built from VPGConfiguration the way its main method builds it, and
 * process is run for XSHOO. The tests then check the virtual rows in xshoo_prod, their
 * qc_provenance inputs, qc_files certification, and the INFO and ERROR lines captured from the
 * generator's logger. One test also builds the CalSelector service to show that a Raw2Raw
 * association reaches raw calibrations through virtual products.
 */
package org.renvivel.calselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.dal.QCFilesDAOImpl;
import org.renvivel.calselector.config.VPGConfiguration;
import org.renvivel.calselector.dal.OCARulesDAODBImpl;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.calselector.service.CalSelectorServiceImpl;

public class VirtualProductGeneratorTest {

	/**
	 * This range spans the saved rules sets, so every template in the test data can fire.
	 */
	private static final String[] RANGE = { "--start-date", "2012-01-01T00:00:00", "--stop-date", "2012-03-15T00:00:00" };

	private static final String IFU_SCIENCE = "XSHOO.2012-03-05T01:00:00.000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestDatabase db;

	private VPGConfiguration config;

	/**
	 * SimpleLayout writes lines as "LEVEL - message", and the log assertions match that form.
	 */
	private final StringWriter log = new StringWriter();

	private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

	@Before
	public void setUp() throws Exception {
		db = new TestDatabase();
		Logger logger = Logger.getLogger(VirtualProductGenerator.class);
		// INFO is set on this logger so the "Added n files" lines are captured whatever the root
		// level is.
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
	}

	@After
	public void tearDown() {
		// The logger outlives the test, so without this each test's appender would stay attached
		// and keep collecting messages.
		Logger.getLogger(VirtualProductGenerator.class).removeAppender(appender);
	}

	/** The generator as the main method builds it from the command line */
	private VirtualProductGenerator generator(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("--config-file",
				db.configFile(folder.getRoot(), "vpg").getPath(), "--dpprefixes", "XSHOO"));
		all.addAll(Arrays.asList(args));
		config = new VPGConfiguration();
		config.initConfig(all.toArray(new String[0]));
		// An OCA rules file is passed only when the option is given. Otherwise null is passed and
		// the rules come from oca_rules.
		return new VirtualProductGenerator(config.getJdbcTemplate(), config.getTransactionTemplate(),
				config.getBoolean("vpg.update.certified"), config.getStartMjdObs(), config.getStopMjdObs(),
				config.isOcaRulesFileSpecified() ? config.getOcaRulesFile() : null);
	}

	private void saveRules(String start, String stop) throws Exception {
		RulesObject rules = new RulesObject();
		rules.setDpPrefix("XSHOO");
		rules.setRules(new StringBuffer(TestDatabase.rules()));
		// Sets start and stop at midnight of the given days.
		rules.setStart(Timestamp.valueOf(start + " 00:00:00"));
		rules.setStop(Timestamp.valueOf(stop + " 00:00:00"));
		new OCARulesDAODBImpl(db.jdbcTemplate).save(rules);
	}

	private List<String> virtualProducts() {
		return db.jdbcTemplate.queryForList("SELECT dp_id FROM xshoo_prod WHERE virtual = 1 ORDER BY dp_id", String.class);
	}

	private List<String> provenance(String product) {
		return db.jdbcTemplate.queryForList("SELECT input_dp_id FROM qc_provenance WHERE product_dp_id = ? ORDER BY 1",
				String.class, product);
	}

	@Test
	public void generatesEachTemplateProductOnceWithItsProvenance() throws Exception {
		saveRules("2012-01-01", "2012-03-15");
		// process returns 0 when every template succeeds.
		assertEquals(0, generator(ArrayUtils.add(RANGE, "--update-certified")).process(config.getDpPrefixes(), false));
		// Each virtual product id is the id of its first source file with _0000 appended.
		List<String> expected = Arrays.asList("XSHOO.2012-03-01T10:00:00.000_0000", "XSHOO.2012-03-02T12:00:00.000_0000",
				"XSHOO.2012-03-04T05:06:07.890_0000", "XSHOO.2012-03-05T01:00:00.000_0000");
		assertEquals(expected, virtualProducts());
		assertEquals(Arrays.asList("XSHOO.2012-03-01T10:00:00.000", "XSHOO.2012-03-01T10:01:00.000",
				"XSHOO.2012-03-01T10:02:00.000"), provenance(expected.get(0)));
		assertEquals(Arrays.asList("XSHOO.2012-03-04T05:06:07.890", "XSHOO.2012-03-04T05:16:07.890"),
				provenance(expected.get(2)));
		assertEquals(Arrays.asList("MASTER_BIAS", "SLIT", "55987.41667", "FALSE"), Arrays.asList(db.jdbcTemplate.queryForObject(
				"SELECT pro_catg, ins_mode, mjd_obs, certified FROM xshoo_prod WHERE dp_id = ?", (rs, i) -> new String[] {
						rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) }, expected.get(0))));
		// With --update-certified, two qc_files rows of group DS1 become certified.
		assertEquals(Integer.valueOf(2), db.jdbcTemplate.queryForObject(
				"SELECT COUNT(*) FROM qc_files WHERE group_id = 'DS1' AND certified = 1", Integer.class));
		assertTrue(log.toString(), log.toString().contains("INFO - Added 4 files"));

		// A second run over the same range adds nothing: the same products, 11 provenance rows in
		// all, and "Added 0 files".
		assertEquals(0, generator(RANGE).process(config.getDpPrefixes(), false));
		assertEquals(expected, virtualProducts());
		assertEquals(Integer.valueOf(11), db.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM qc_provenance", Integer.class));
		assertTrue(log.toString(), log.toString().contains("INFO - Added 0 files"));
	}

	@Test
	public void raw2RawReachesRawCalibrationsThroughVirtualProducts() throws Exception {
		saveRules("2012-01-01", "2012-03-15");
		// Three IFU bias raw files on 2012-03-04, which the Raw2Raw association can reach only
		// through a virtual product.
		db.jdbcTemplate.update("INSERT INTO xshoo_raw VALUES (?, ?, '2012-03-04T10:00:00', 'CALIB', 'BIAS', 'IFU', 0), "
				+ "(?, ?, '2012-03-04T10:00:00', 'CALIB', 'BIAS', 'IFU', 0), (?, ?, '2012-03-04T10:00:00', 'CALIB', 'BIAS', 'IFU', 0)",
				"XSHOO.2012-03-04T10:00:00.000", 55990.41667, "XSHOO.2012-03-04T10:01:00.000", 55990.41736,
				"XSHOO.2012-03-04T10:02:00.000", 55990.41806);
		VirtualProductGenerator vpg = generator(RANGE);
		// Before generation the IFU science file's association does not include these biases.
		assertFalse(raw2Raw().containsKey("XSHOO.2012-03-04T10:01:00.000"));

		assertEquals(0, vpg.process(config.getDpPrefixes(), false));
		SortedMap<String, String> files = raw2Raw();
		for (String bias : new String[] { "XSHOO.2012-03-04T10:00:00.000", "XSHOO.2012-03-04T10:01:00.000",
				"XSHOO.2012-03-04T10:02:00.000" }) {
			assertEquals(files.toString(), "BIAS", files.get(bias));
		}
		// The raw biases appear, but the virtual product id itself does not, so Raw2Raw goes
		// through it to its inputs.
		assertFalse(files.toString(), files.containsKey("XSHOO.2012-03-04T10:00:00.000_0000"));
	}

	/** All the files of the Raw2Raw association of the IFU science file, as CalSelector builds the service */
	private SortedMap<String, String> raw2Raw() throws Exception {
		CalSelectorServiceImpl service = new CalSelectorServiceImpl(new OCARulesDAODBImpl(config.getJdbcTemplate()),
				new ColumnMetadataDAOImpl(config.getJdbcTemplate()), new QCFilesDAOImpl(config.getTransactionTemplate(),
						config.getJdbcTemplate()), config.getJdbcTemplate(), false, false);
		return service.associate(new TreeSet<String>(Arrays.asList(IFU_SCIENCE)), CalSelectorMode.Raw2Raw)
				.get(IFU_SCIENCE).getAllFiles();
	}

	@Test
	public void failingTemplateIsLoggedAndTheOthersGoOn() throws Exception {
		// The valid set ends on 2012-03-03 and a set that cannot be parsed covers the rest of the
		// range.
		saveRules("2012-01-01", "2012-03-03");
		db.jdbcTemplate.update("INSERT INTO oca_rules (dp_prefix, rules, rule_start, rule_stop) VALUES (?, ?, ?, ?)", "XSHOO",
				"if DPR.CATG == then { DO.CATG = \"X\"; }", Timestamp.valueOf("2012-03-03 00:00:00"),
				Timestamp.valueOf("2012-03-15 00:00:00"));
		// process returns 1 because one template failed, yet the products before 2012-03-03 are
		// still stored.
		assertEquals(1, generator(RANGE).process(config.getDpPrefixes(), false));
		assertEquals(Arrays.asList("XSHOO.2012-03-01T10:00:00.000_0000", "XSHOO.2012-03-02T12:00:00.000_0000"), virtualProducts());
		assertTrue(log.toString(), log.toString().contains("ERROR - org.renvivel.oca.parser.ParseException"));
		assertTrue(log.toString(), log.toString().contains("INFO - Added 2 files"));
	}

	@Test
	public void defaultDatesTakeTheLastDayWithTheRulesFile() throws Exception {
		long now = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The raw file is dated 12 hours before now in UTC, so it falls within the last day.
		String recent = "XSHOO." + format.format(new Date(now - 43200000L));
		db.jdbcTemplate.update("INSERT INTO xshoo_raw VALUES (?, ?, 'RECENT', 'CALIB', 'FLAT', 'SLIT', 5)", recent,
				40587 + (now - 43200000L) / 86400000.0);
		// With no dates given, the generator uses the last day and takes its rules from the file
		// rather than from oca_rules.
		assertEquals(0, generator("--oca-rules-file", TestDatabase.rulesFile().getPath()).process(config.getDpPrefixes(), false));
		assertEquals(Arrays.asList(recent + "_0000"), virtualProducts());
		assertEquals(Arrays.asList(recent), provenance(recent + "_0000"));
	}
}
