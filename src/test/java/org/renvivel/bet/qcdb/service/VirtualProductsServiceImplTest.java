/*
 * Runs the selector's organize step on one science night to get a product map. It then checks that
 * the virtual products service writes each product as a virtual row of the instrument product
 * table with its provenance. Saving or deleting a second time must change nothing. A save that
 * includes a product whose prefix has no table must leave no rows behind.
 */
package org.renvivel.bet.qcdb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.dal.QCFilesDAOImpl;
import org.renvivel.calselector.TestDatabase;
import org.renvivel.calselector.dal.OCARulesDAOFileImpl;
import org.renvivel.calselector.service.CalSelectorServiceImpl;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.dal.DAOException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class VirtualProductsServiceImplTest {

	/**
	 * The product id organize derives for the science group; save stores it as dp_id and as the
	 * provenance key.
	 */
	private static final String PRODUCT = "XSHOO.2012-03-04T05:06:07.890_0000";

	@Test
	public void storesAndRemovesTheProductsOfTheRules() throws Exception {
		TestDatabase db = new TestDatabase();
		JdbcTemplate jdbc = db.jdbcTemplate;
		TransactionTemplate tt = new TransactionTemplate(new DataSourceTransactionManager(jdbc.getDataSource()));
		ColumnMetadataDAOImpl columns = new ColumnMetadataDAOImpl(jdbc);
		QCFilesDAOImpl qcFiles = new QCFilesDAOImpl(tt, jdbc);
		// the two science files of one template make one science product
		Map<OCAFile, Set<OCAFile>> products = new CalSelectorServiceImpl(new OCARulesDAOFileImpl(TestDatabase
				.rulesFile().getPath()), columns, qcFiles, jdbc, false, false).organize("XSHOO",
				Arrays.asList("2012-03-04T05:06:00"));
		assertEquals(1, products.size());
		VirtualProductsService service = new VirtualProductsServiceImpl(columns, qcFiles, tt, jdbc);
		String virtual = "SELECT dp_id, pro_catg, ins_mode, mjd_obs FROM xshoo_prod WHERE virtual = 1";

		// save returns how many products it wrote: 1 here, 0 on the repeat below, and the repeat
		// leaves provenance at two files.
		assertEquals(1, service.save(products));
		assertEquals(Arrays.asList(Arrays.asList(PRODUCT, "SCI_SLIT", "SLIT", 55990.21259)), jdbc.query(virtual,
				(rs, i) -> Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3), rs.getDouble(4))));
		assertEquals(new HashSet<String>(Arrays.asList("XSHOO.2012-03-04T05:06:07.890", "XSHOO.2012-03-04T05:16:07.890")),
				qcFiles.findProvenance(PRODUCT));
		assertEquals(0, service.save(products));
		assertEquals(2, qcFiles.findProvenance(PRODUCT).size());

		// delete likewise returns 1 the first time and 0 once the row and provenance are gone.
		assertEquals(1, service.delete(products));
		assertEquals(0, jdbc.queryForList(virtual).size());
		assertEquals(0, qcFiles.findProvenance(PRODUCT).size());
		assertEquals(0, service.delete(products));

		// a product of a prefix with no IST undoes the whole save
		OCAFile stray = new OCAFile();
		stray.setCard("PIPEFILE", "r.UVES.2012-03-04T05:06:07.890_0000.fits");
		// The LinkedHashMap copy keeps the XSHOO product ahead of the UVES one in iteration order.
		// The empty checks after the failure show that no XSHOO row or provenance remains.
		Map<OCAFile, Set<OCAFile>> both = new LinkedHashMap<OCAFile, Set<OCAFile>>(products);
		both.put(stray, Collections.<OCAFile> emptySet());
		try {
			service.save(both);
			fail();
		} catch (DAOException e) {
		}
		assertEquals(0, jdbc.queryForList(virtual).size());
		assertEquals(0, qcFiles.findProvenance(PRODUCT).size());
	}
}
