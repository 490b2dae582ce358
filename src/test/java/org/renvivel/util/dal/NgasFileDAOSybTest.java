/*
 * Checks that NgasFileDAOSyb, reading ngas..ngas_files in the test database, returns the expected
 * file path and size for one file id and throws DAOException for an id it cannot resolve.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.renvivel.calselector.TestDatabase;

public class NgasFileDAOSybTest {

	@Test
	public void findsTheMostRecentVersionOfAFile() throws Exception {
		NgasFileDAO dao = new NgasFileDAOSyb(new TestDatabase().url, "sa", "", "ngas..ngas_files");
		NgasFile file = dao.findMostRecentByFileId("XSHOO.2012-03-01T12:00:00.000");
		assertEquals("/ngas/2012-03-05/2/XSHOO.2012-03-01T12:00:00.000.fits", file.getFileName());
		assertEquals(Long.valueOf(1200), file.getFileSize());
		try {
			dao.findMostRecentByFileId("XSHOO.2012-03-04T05:06:07.890");
			fail();
		} catch (DAOException e) {
		}
	}
}
