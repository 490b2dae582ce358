/*
 * Exercises the rule-set stores. The database store keys rule sets by prefix and by a window valid
 * from start, included, to stop, excluded. It refuses windows that overlap one of the same prefix,
 * rule text that does not parse, and values too long for their columns. The file store hands out
 * one rule set for any prefix.
 */
package org.renvivel.calselector.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.renvivel.calselector.TestDatabase;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.util.dal.DAOException;

public class OCARulesDAOTest {

	private static Timestamp t(String date) {
		return Timestamp.valueOf(date + " 12:00:00");
	}

	private static RulesObject rules(String dpPrefix, String text, String start, String stop) {
		RulesObject rules = new RulesObject();
		rules.setDpPrefix(dpPrefix);
		rules.setRules(new StringBuffer(text));
		rules.setStart(t(start));
		rules.setStop(t(stop));
		rules.setName("xshoo.oca");
		return rules;
	}

	/**
	 * Only DAOException counts as refused; fail's AssertionError and any other exception still end
	 * the test.
	 */
	private static void refused(OCARulesDAO dao, RulesObject rules) {
		try {
			dao.save(rules);
			fail(rules.getStart() + " - " + rules.getStop());
		} catch (DAOException e) {
		}
	}

	@Test
	public void storesFindsAndDeletesRuleSets() throws Exception {
		TestDatabase db = new TestDatabase();
		OCARulesDAO dao = new OCARulesDAODBImpl(db.jdbcTemplate);
		String text = TestDatabase.rules();
		dao.save(rules("XSHOO", text, "2012-01-01", "2012-03-15"));

		RulesObject found = dao.get("XSHOO", t("2012-03-04"));
		assertEquals(text, found.getRules().toString());
		assertEquals(t("2012-01-01"), found.getStart());
		assertEquals("xshoo.oca", found.getName());
		assertNotNull(found.getIngestionTime());
		assertNotNull(dao.get("XSHOO", t("2012-01-01")));
		// Null at the stop date shows that stop is excluded, and the UVES lookup shows that
		// prefixes do not share sets.
		assertNull(dao.get("XSHOO", t("2012-03-15")));
		assertNull(dao.get("UVES", t("2012-03-04")));
		assertEquals(1, dao.get("XSHOO").size());
		// A set of times yields each rule set that contains any of them: 02-01 lies in the window
		// and 06-01 in none, so the result holds one.
		assertEquals(1, dao.get("XSHOO", new HashSet<Timestamp>(Arrays.asList(t("2012-02-01"), t("2012-06-01")))).size());
		assertTrue(dao.get("XSHOO", new HashSet<Timestamp>(Arrays.asList(t("2012-06-01")))).isEmpty());
		assertTrue(dao.get("XSHOO", Collections.<Timestamp> emptySet()).isEmpty());
		assertNotNull(dao.get("XSHOO", t("2012-01-01"), t("2012-03-15")));
		// This form needs the exact window, so a stop one day early finds nothing.
		assertNull(dao.get("XSHOO", t("2012-01-01"), t("2012-03-14")));

		// overlapping sets of the same prefix are refused, next to it or for another prefix they are not
		refused(dao, rules("XSHOO", text, "2012-03-01", "2012-06-01"));
		refused(dao, rules("XSHOO", text, "2011-12-01", "2012-01-02"));
		refused(dao, rules("XSHOO", text, "2011-12-01", "2012-06-01"));
		// Accepted because it starts on the stored stop, which the first set does not contain.
		dao.save(rules("XSHOO", text, "2012-03-15", "2012-06-01"));
		dao.save(rules("UVES", text, "2012-01-01", "2012-03-15"));
		assertEquals(t("2012-03-15"), dao.get("XSHOO", t("2012-03-15")).getStart());
		// 02-01 now falls in the first set and 04-01 in the second, so two are returned.
		assertEquals(2, dao.get("XSHOO", new HashSet<Timestamp>(Arrays.asList(t("2012-02-01"), t("2012-04-01")))).size());

		// rules that do not parse, and a prefix longer than the column, are refused
		refused(dao, rules("XSHOO", "if DPR.CATG == then {", "2013-01-01", "2013-02-01"));
		refused(dao, rules("XSHOOXSHOOX", text, "2013-01-01", "2013-02-01"));
		// Still two, so neither refused save stored a row.
		assertEquals(2, dao.get("XSHOO").size());

		dao.delete("XSHOO", t("2012-01-01"), t("2012-03-15"));
		assertNull(dao.get("XSHOO", t("2012-03-04")));
		assertEquals(1, dao.get("XSHOO").size());
		try {
			// A second delete of the same window throws.
			dao.delete("XSHOO", t("2012-01-01"), t("2012-03-15"));
			fail();
		} catch (DAOException e) {
		}
	}

	@Test
	public void aFailedSaveLeavesNoConnectionOpen() throws Exception {
		TestDatabase db = new TestDatabase();
		// Counts H2 sessions before and after the save to show that the failed save gave back its
		// connection.
		String sessions = "SELECT count(*) FROM information_schema.sessions";
		int before = db.jdbcTemplate.queryForObject(sessions, Integer.class);
		RulesObject rules = rules("XSHOO", TestDatabase.rules(), "2012-01-01", "2012-03-15");
		// The 300-character description is the only change from a save that the first test
		// accepts.
		rules.setDescription(StringUtils.repeat("x", 300));
		refused(new OCARulesDAODBImpl(db.jdbcTemplate), rules);
		assertEquals(before, (int) db.jdbcTemplate.queryForObject(sessions, Integer.class));
	}

	@Test
	public void aRulesFileServesAnyPrefix() throws Exception {
		// Whatever prefix is asked for, the file store returns its rules with that prefix set.
		OCARulesDAO dao = new OCARulesDAOFileImpl(TestDatabase.rulesFile().getPath());
		RulesObject rules = dao.get("UVES", t("2012-03-04"));
		assertEquals("UVES", rules.getDpPrefix());
		assertEquals(TestDatabase.rules(), rules.getRules().toString());
		RulesObject listed = dao.get("XSHOO", new HashSet<Timestamp>(Arrays.asList(t("2012-03-04")))).get(0);
		assertEquals("XSHOO", listed.getDpPrefix());
		assertTrue(listed.contains(t("2012-03-04")));
	}
}
