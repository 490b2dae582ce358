/*
 * Checks the Util helpers that turn query rows into OCAFile objects, read the match type from a
 * flag column, take the night and the prefix from a DP.ID, and convert dates to and from MJD.
 */
package org.renvivel.calselector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.oca.backend.SelectionBlock.MatchType;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class UtilTest {

	@Test
	public void istRowsBecomeTypedOCAFiles() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
		// opened for each call.
		JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(
				"jdbc:h2:mem:util;MODE=MSSQLServer;IGNORE_CATALOGS=TRUE;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1"));
		jdbc.execute("CREATE TABLE ist (dp_id VARCHAR(40), mjd_obs DOUBLE, dpr_catg CHAR(10), exptime DECIMAL(10,3), "
				+ "tpl_expno INT, tpl_start TIMESTAMP, det_binx SMALLINT, certified TINYINT, lamp BOOLEAN, ins_mode VARCHAR(10))");
		jdbc.update("INSERT INTO ist VALUES (?, 55990.2, 'BIAS', 1.5, 3, '2012-03-04 05:00:00.123', NULL, 1, TRUE, 'X')",
				"XSHOO.2012-03-04T05:06:07.890");
		jdbc.update("INSERT INTO ist VALUES ('XSHOO.2012-03-09T05:06:07.890', 55995.2, 'BIAS', 1, 1, NULL, 1, 0, FALSE, 'X')");
		// Header-style names come out dotted: HIERARCH ESO DPR CATG becomes DPR.CATG, and TPL
		// EXPNO becomes TPL.EXPNO.
		List<ColumnMetadata> metadata = Arrays.asList(new ColumnMetadata("dp_id", "DP.ID"),
				new ColumnMetadata("mjd_obs", "MJD-OBS"), new ColumnMetadata("dpr_catg", "HIERARCH ESO DPR CATG"),
				new ColumnMetadata("exptime", "EXPTIME"), new ColumnMetadata("tpl_expno", "TPL EXPNO"),
				new ColumnMetadata("tpl_start", "TPL.START"), new ColumnMetadata("det_binx", "DET.BINX"),
				new ColumnMetadata("certified", "_CERTIFIED"), new ColumnMetadata("lamp", "LAMP.STATE"),
				new ColumnMetadata("ins_mode", "INS.MODE"));
		String columns = "SELECT dp_id, mjd_obs, dpr_catg, exptime, tpl_expno, tpl_start, det_binx, certified, lamp";
		// The flag is 1 only for mjd_obs from 55990 to 55991, which holds for the first row and
		// not for the second.
		String flag = ", CASE WHEN mjd_obs BETWEEN 55990 AND 55991 THEN 1 ELSE 0 END AS _match_flag_1 FROM ist";

		// The WHERE clause leaves just the first row.
		List<?> rows = jdbc.queryForList(columns + flag + " WHERE mjd_obs < 55991");
		Set<OCAFile> files = Util.convertToOCAFiles(rows, metadata);
		assertEquals(1, files.size());
		OCAFile f = files.iterator().next();
		assertEquals("XSHOO.2012-03-04T05:06:07.890", f.getDpId());
		Hashtable<?, ?> cards = f.getCards();
		assertEquals("XSHOO.2012-03-04T05:06:07.890", cards.get("DP.ID"));
		// DOUBLE and DECIMAL both give BigDecimal, and the decimal keeps its three-digit scale;
		// INT gives BigInteger.
		assertEquals(new BigDecimal("55990.2"), cards.get("MJD-OBS"));
		assertEquals("BIAS", cards.get("DPR.CATG"));
		assertEquals(new BigDecimal("1.500"), cards.get("EXPTIME"));
		assertEquals(BigInteger.valueOf(3), cards.get("TPL.EXPNO"));
		// A TIMESTAMP becomes ISO text with a T separator and milliseconds.
		assertEquals("2012-03-04T05:00:00.123", cards.get("TPL.START"));
		// SQL NULL gives an UndefinedFITSValue card, while ins_mode, left out of the select, gives
		// no card at all.
		assertTrue(cards.get("DET.BINX") instanceof UndefinedFITSValue);
		// TINYINT 1 reads as TRUE, like the BOOLEAN column.
		assertEquals(Boolean.TRUE, cards.get("_CERTIFIED"));
		assertEquals(Boolean.TRUE, cards.get("LAMP.STATE"));
		assertFalse(cards.containsKey("INS.MODE"));
		// The single row here has flag 1, giving CALIB_PLAN. The whole table also has a row with
		// flag 0, giving EXTENDED, and a query without the flag column gives NONE.
		assertEquals(MatchType.CALIB_PLAN, Util.getMatchType(rows));

		assertEquals(MatchType.EXTENDED, Util.getMatchType(jdbc.queryForList(columns + flag)));
		assertEquals(MatchType.NONE, Util.getMatchType(jdbc.queryForList(columns + " FROM ist")));
	}

	@Test
	public void nightsRunFromNoonToNoonUTC() throws Exception {
		Date night = Date.from(Instant.parse("2012-03-03T12:00:00Z"));
		// 11:59:59.999 on the 4th still belongs to the night that starts at noon on the 3rd.
		assertEquals(night, Util.extractNight("XSHOO.2012-03-03T12:00:00.000"));
		assertEquals(night, Util.extractNight("XSHOO.2012-03-04T11:59:59.999"));
		assertEquals(Date.from(Instant.parse("2012-03-04T12:00:00Z")), Util.extractNight("XSHOO.2012-03-04T12:00:00.000"));
		// A bare prefix, a date without a time, and month 13 all throw ParseException.
		for (String dpId : new String[] { "XSHOO", "XSHOO.2012-03-04", "XSHOO.2012-13-04T12:00:00" }) {
			try {
				Util.extractNight(dpId);
				fail(dpId);
			} catch (ParseException e) {
			}
		}
		assertEquals("XSHOO", Util.extractDpPrefix("XSHOO.2012-03-04T12:00:00.000"));

		// 40587 is the MJD of the Unix epoch.
		assertEquals(40587.0, Util.toMjd(new Date(0)), 0);
		Timestamp t = Timestamp.from(Instant.parse("2012-03-04T05:06:07.890Z"));
		// The round trip must keep the millisecond.
		assertEquals(t, Util.fromMjd(Util.toMjd(t)));
	}
}
