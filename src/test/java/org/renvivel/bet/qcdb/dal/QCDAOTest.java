/*
 * Checks the two QC data access objects against the TestDatabase fixture: column metadata looked
 * up by data product prefix, and group completion, provenance, file lookup and certification. It
 * also checks the DAOException each raises for a prefix or file the fixture does not hold.
 */
package org.renvivel.bet.qcdb.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.TestDatabase;
import org.renvivel.util.dal.DAOException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class QCDAOTest {

	@Test
	public void describesTheInstrumentTables() throws Exception {
		ColumnMetadataDAO dao = new ColumnMetadataDAOImpl(new TestDatabase().jdbcTemplate);
		assertEquals("xshoo_raw", dao.getISTRawNameByDpPrefix("XSHOO"));
		assertEquals("xshoo_prod", dao.getISTProductNameByDpPrefix("XSHOO"));
		Map<String, ColumnMetadata> raw = new HashMap<String, ColumnMetadata>();
		for (ColumnMetadata md : dao.getISTRawColumnMetadataByDpPrefix("XSHOO")) {
			raw.put(md.getColumn(), md);
		}
		// The fixture describes the XSHOO raw table with seven columns, keyed here by column name,
		// each mapped to a short and a full header keyword.
		assertEquals(7, raw.size());
		assertEquals("DPR.CATG", raw.get("dpr_catg").getShortKeyword());
		assertEquals("HIERARCH ESO DPR CATG", raw.get("dpr_catg").getKeyword());
		assertEquals("MJD-OBS", raw.get("mjd_obs").getKeyword());
		List<ColumnMetadata> products = dao.getISTProductColumnMetadataByDpPrefix("XSHOO");
		assertEquals(6, products.size());
		assertTrue(products.stream().anyMatch(md -> md.getColumn().equals("certified")
				&& md.getShortKeyword().equals("_CERTIFIED")));
		// UVES has no instrument table in the fixture, so both the name lookup and the column
		// lookup must throw rather than return an empty answer.
		try {
			dao.getISTRawNameByDpPrefix("UVES");
			fail();
		} catch (DAOException e) {
		}
		try {
			dao.getISTProductColumnMetadataByDpPrefix("UVES");
			fail();
		} catch (DAOException e) {
		}
	}

	@Test
	public void groupsProvenanceAndCertification() throws Exception {
		TestDatabase db = new TestDatabase();
		QCFilesDAO dao = new QCFilesDAOImpl(new TransactionTemplate(new DataSourceTransactionManager(
				db.jdbcTemplate.getDataSource())), db.jdbcTemplate);
		String sci1 = "XSHOO.2012-03-04T05:06:07.890", sci2 = "XSHOO.2012-03-04T05:16:07.890";
		String other = "XSHOO.2012-03-05T01:00:00.000";
		// Asking for sci2 and other returns sci1 and sci2. Completion adds the other member of
		// sci2's group, and other, which has no qc_files row since findByDpId throws for it, is
		// not returned.
		assertEquals(new TreeSet<String>(Arrays.asList(sci1, sci2)), dao.completeGroups(new TreeSet<String>(Arrays
				.asList(sci2, other))));
		assertTrue(dao.completeGroups(new TreeSet<String>()).isEmpty());

		assertEquals(new HashSet<String>(Arrays.asList("XSHOO.2012-03-01T10:00:00.000",
				"XSHOO.2012-03-01T10:01:00.000", "XSHOO.2012-03-01T10:02:00.000")),
				dao.findProvenance("XSHOO.2012-03-01T12:00:00.000"));
		assertTrue(dao.findProvenance(sci1).isEmpty());
		// Provenance written for a new product id reads back with both inputs, and
		// deleteProvenance removes it again.
		dao.saveProvenance("XSHOO.P", new HashSet<String>(Arrays.asList(sci1, sci2)));
		assertEquals(2, dao.findProvenance("XSHOO.P").size());
		dao.deleteProvenance("XSHOO.P");
		assertTrue(dao.findProvenance("XSHOO.P").isEmpty());

		assertEquals("XSHOO_SCI_0002.fits", dao.findByDpId(sci2).origfile);
		assertEquals("DS1", dao.findByDpId(sci2).groupId);
		try {
			dao.findByDpId(other);
			fail();
		} catch (DAOException e) {
		}

		// Only sci1 ends up certified: other is in the set but has no qc_files row, and no
		// exception is expected for it.
		dao.updateCertifiedFlag(new HashSet<String>(Arrays.asList(sci1, other)));
		assertEquals(Arrays.asList(sci1), db.jdbcTemplate.queryForList(
				"SELECT dp_id FROM qc_files WHERE certified = 1", String.class));
	}
}
