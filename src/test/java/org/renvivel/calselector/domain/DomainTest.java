/*
 * Tests the association data types: the XML round trip of a nested AssociationInformation tree,
 * the window and equality of RulesObject, and how AssociationResult merges results and takes out
 * incomplete ones.
 */
package org.renvivel.calselector.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

import org.junit.Test;
import org.renvivel.calselector.util.Util;
import org.renvivel.oca.backend.SelectionBlock.MatchType;

public class DomainTest {

	/**
	 * Files are given as name, category pairs; the TreeMap keeps them sorted by name.
	 */
	static AssociationInformation info(String category, boolean complete, String... files) {
		AssociationInformation info = new AssociationInformation();
		info.setCategory(category);
		info.setComplete(complete);
		info.setInputFiles(new TreeMap<String, String>());
		for (int i = 0; i < files.length; i += 2) {
			info.getInputFiles().put(files[i], files[i + 1]);
		}
		return info;
	}

	@Test
	public void xmlKeepsEveryFieldOfTheNestedAssociations() throws Exception {
		AssociationInformation top = info("SCIENCE", true, "XSHOO.2012-03-04T05:06:07.890", "SCIENCE");
		top.setMode(CalSelectorMode.Raw2Raw);
		top.setCertified(true);
		// XML special characters, quotes and a newline check that escaping survives the round
		// trip.
		top.addMessage("a < b & \"c\"\nsecond line");
		AssociationInformation flat = info("FLAT", false, "XSHOO.2012-03-03T10:00:00.000", "FLAT");
		flat.setAuxiliary(true);
		// Certified is true on top, false here and unset on bias, which covers all three states of
		// the Boolean.
		flat.setCertified(false);
		flat.setMatchType(MatchType.EXTENDED);
		AssociationInformation bias = info("BIAS", true, "XSHOO.2012-03-02T10:00:00.000", "BIAS");
		bias.setMatchType(MatchType.CALIB_PLAN);
		bias.addMessage("nested");
		flat.getAssociations().add(bias);
		top.getAssociations().add(flat);

		AssociationInformation read = AssociationInformation.fromXML(top.toXML());
		// Equal re-serialised text checks every field at once; the asserts below name single
		// fields, so a failure points at one of them.
		assertEquals(top.toXML(), read.toXML());
		assertEquals(CalSelectorMode.Raw2Raw, read.getMode());
		// Messages are collected from every level, the top one first.
		assertEquals(Arrays.asList("a < b & \"c\"\nsecond line", "nested"), read.getAllMessages());
		// Files of all levels are merged, and the expected text lists them in key order.
		assertEquals("{XSHOO.2012-03-02T10:00:00.000=BIAS, XSHOO.2012-03-03T10:00:00.000=FLAT, "
				+ "XSHOO.2012-03-04T05:06:07.890=SCIENCE}", read.getAllFiles().toString());
		AssociationInformation readFlat = read.getAssociations().get(0);
		assertTrue(readFlat.isAuxiliary());
		assertFalse(readFlat.isComplete());
		assertEquals(Boolean.FALSE, readFlat.getCertified());
		assertEquals(MatchType.EXTENDED, readFlat.getMatchType());
		AssociationInformation readBias = readFlat.getAssociations().get(0);
		assertEquals(MatchType.CALIB_PLAN, readBias.getMatchType());
		// Fields never set on bias read back as null.
		assertNull(readBias.getMode());
		assertNull(readBias.getCertified());

		AssociationInformation empty = AssociationInformation.fromXML(
				Util.createEmptyInfo("XSHOO.2012-03-04T05:06:07.890", "UNKNOWN_CATEGORY", "none").toXML());
		assertFalse(empty.isComplete());
		assertEquals(MatchType.NONE, empty.getMatchType());
		assertEquals("UNKNOWN_CATEGORY", empty.getInputFiles().get("XSHOO.2012-03-04T05:06:07.890"));
	}

	@Test
	public void rulesAreValidFromStartIncludedToStopExcluded() {
		RulesObject ro = new RulesObject();
		ro.setDpPrefix("XSHOO");
		ro.setStart(Timestamp.valueOf("2012-01-01 12:00:00"));
		ro.setStop(Timestamp.valueOf("2012-02-01 12:00:00"));
		assertTrue(ro.contains(ro.getStart()));
		assertFalse(ro.contains(ro.getStop()));
		// One millisecond before start already lies outside the window.
		assertFalse(ro.contains(new Timestamp(ro.getStart().getTime() - 1)));
		// The MJD form of contains keeps the same bounds.
		assertTrue(ro.contains(Util.toMjd(ro.getStart())));
		assertFalse(ro.contains(Util.toMjd(ro.getStop())));

		RulesObject same = new RulesObject();
		same.setDpPrefix("XSHOO");
		same.setStart(ro.getStart());
		same.setStop(ro.getStop());
		// Objects with the same prefix, start and stop count once in a HashSet, so equals and
		// hashCode agree for them.
		assertEquals(1, new HashSet<RulesObject>(Arrays.asList(ro, same)).size());
	}

	@Test
	public void incompleteAssociationsAreTakenOutWithAllTheirInputFiles() {
		AssociationResult result = new AssociationResult();
		AssociationResult other = new AssociationResult();
		result.getInfos().put("A", info("SCIENCE", true, "A", "SCIENCE"));
		other.getInfos().put("B", info("SCIENCE", false, "B", "SCIENCE", "C", "SCIENCE"));
		other.getFilesWithTechError().put("D", "BIAS");
		result.add(other);

		// B is incomplete, so both its files, B and C, come back and its info is removed; A and
		// the tech-error file D stay.
		assertEquals("[B, C]", result.removeFilesWithIncompleteInfo().toString());
		assertEquals("[A]", result.getInfos().keySet().toString());
		assertEquals("{D=BIAS}", result.getFilesWithTechError().toString());
	}
}
