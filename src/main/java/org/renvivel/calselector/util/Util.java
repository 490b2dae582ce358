package org.renvivel.calselector.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.backend.SelectionBlock.MatchType;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypeDeterminationException;
import org.renvivel.oca.fits.UndefinedFITSValue;
import org.renvivel.util.misc.Conversions;

/**
 * Helpers of the CalSelector: DP.ID and date handling, conversion of IST rows to OCA files.
 */
public class Util {

	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * 43,200,000 ms, because nights change at noon UTC.
	 */
	private static final long MILLISECONDS_PER_HALF_DAY = MILLISECONDS_PER_DAY / 2;

	/** Format of the timestamp of a DP.ID; the fraction of seconds is not read */
	private static final String DP_ID_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/** Format of timestamp columns in the cards, as in a FITS header */
	private static final DateTimeFormatter CARD_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/** Prefix of the columns that flag whether a file matched strictly (1) or by an extended search (0) */
	private static final String MATCH_FLAG_PREFIX = "_match_flag_";

	/** Prefix of the aliases of auxiliary calibrations */
	private static final String AUXILIARY_PREFIX = "AUX";

	/**
	 * @return the dp prefix of a DP.ID, the text before its first dot
	 */
	public static String extractDpPrefix(String dpId) {
		// Without a dot the whole DP.ID is returned, and null gives null. For example,
		// XSHOO.<timestamp> gives XSHOO.
		return StringUtils.substringBefore(dpId, ".");
	}

	/**
	 * A night runs from noon to noon UTC.
	 * 
	 * @return the start (noon UTC) of the night in which the file of the DP.ID was taken
	 * @throws ParseException if the DP.ID holds no timestamp
	 */
	public static Date extractNight(String dpId) throws ParseException {
		// A new format is made per call because SimpleDateFormat is not thread-safe, unlike the
		// static DateTimeFormatter.
		SimpleDateFormat format = new SimpleDateFormat(DP_ID_DATE_FORMAT);
		// Parsed in UTC so the night does not depend on the JVM's default zone. Being non-lenient,
		// an out-of-range field such as hour 25 fails instead of rolling over.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		// parse(String) stops after the seconds, so the fraction is ignored. Shifting back half a
		// day makes nights start at midnight. floorMod floors to the day, also before 1970, and
		// adding half a day returns to noon. So 05:06 UTC gives noon of the previous day, and
		// 13:00 UTC gives noon of the same day.
		long millis = format.parse(StringUtils.substringAfter(dpId, ".")).getTime() - MILLISECONDS_PER_HALF_DAY;
		return new Date(millis - Math.floorMod(millis, MILLISECONDS_PER_DAY) + MILLISECONDS_PER_HALF_DAY);
	}

	public static double toMjd(Date date) {
		// Floating-point division keeps the fraction of the day: 12 hours after the epoch adds
		// 0.5.
		return Conversions.MJD_OF_EPOCH + date.getTime() / (double) MILLISECONDS_PER_DAY;
	}

	public static Timestamp fromMjd(double mjd) {
		return new Timestamp(Conversions.convertMjdObsToJavaDate(mjd).getTime());
	}

	/**
	 * @return an incomplete association of the given file alone, with the given message
	 */
	public static AssociationInformation createEmptyInfo(String dpId, String category, String message) {
		AssociationInformation info = new AssociationInformation();
		SortedMap<String, String> inputFiles = new TreeMap<String, String>();
		inputFiles.put(dpId, category);
		info.setInputFiles(inputFiles);
		info.setCategory(category);
		info.setComplete(false);
		info.addMessage(message);
		return info;
	}

	/**
	 * Makes one OCA file per IST row (column name to value, as JdbcTemplate.queryForList returns
	 * them). Each described column of the row becomes a card keyed by its short keyword, typed as
	 * TypedHeaderCard types values; SQL NULL becomes an undefined value and the certified column
	 * a Boolean. The dp_id column gives the DP.ID of the file and its DP.ID card.
	 */
	public static Set<OCAFile> convertToOCAFiles(List<?> rows, List<ColumnMetadata> metadata)
			throws TypeDeterminationException {
		Set<OCAFile> files = new HashSet<OCAFile>();
		for (Object o : rows) {
			Map<?, ?> row = (Map<?, ?>) o;
			OCAFile file = new OCAFile();
			for (ColumnMetadata md : metadata) {
				// A described column missing from the row gets no card. One present with NULL gets
				// an undefined value.
				if (!row.containsKey(md.getColumn())) {
					continue;
				}
				Object value = toCardValue(row.get(md.getColumn()));
				// Only integer values become a Boolean, with non-zero meaning true.
				if (md.getShortKeyword().equals(Constants.CERTIFIED_KW) && value instanceof BigInteger) {
					value = ((BigInteger) value).signum() != 0;
				}
				file.setCard(md.getShortKeyword(), value);
			}
			// dp_id is read directly, whether or not it is described, so every row must contain
			// it.
			String dpId = ((String) row.get(Constants.DP_ID)).trim();
			file.setDpId(dpId);
			file.setCard(OCAFile.DP_ID, dpId);
			// A copy of an OCAFile takes its dp id from the base name of FILENAME
			if (!file.getCards().containsKey(OCAFile.FILENAME)) {
				file.setCard(OCAFile.FILENAME, dpId + ".fits");
			}
			files.add(file);
		}
		return files;
	}

	private static Object toCardValue(Object value) throws TypeDeterminationException {
		if (value == null) {
			return new UndefinedFITSValue();
		} else if (value instanceof String) {
			return ((String) value).trim();
		} else if (value instanceof Boolean || value instanceof BigInteger || value instanceof BigDecimal) {
			return value;
		} else if (value instanceof Double || value instanceof Float) {
			// Going through the text form keeps 0.1 as 0.1, instead of the exact binary value that
			// new BigDecimal(double) would give.
			return new BigDecimal(value.toString());
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Every integer width becomes BigInteger, which is why the certified check only tests
			// for BigInteger.
			return BigInteger.valueOf(((Number) value).longValue());
		} else if (value instanceof Timestamp) {
			// The pattern drops digits below the millisecond.
			return ((Timestamp) value).toLocalDateTime().format(CARD_DATE_FORMAT);
		}
		// Any other column type, such as binary data, ends up here.
		throw new TypeDeterminationException("No value type could be deduced for a column value of type "
				+ value.getClass().getName());
	}

	/**
	 * An alias is auxiliary when it starts with AUX, in any case: a missing auxiliary calibration
	 * does not make an association incomplete.
	 */
	public static boolean isAuxiliary(String alias) {
		// Null gives false, and "aux..." counts like "AUX...".
		return StringUtils.startsWithIgnoreCase(alias, AUXILIARY_PREFIX);
	}

	/**
	 * The messages of an association block, followed by one for each selection that found fewer
	 * files than it requested.
	 */
	public static List<String> extractMessages(AssociationBlock ab) {
		List<String> messages = new ArrayList<String>(ab.getMessages());
		for (SelectionBlock sb : ab.getSelectionBlocks()) {
			if (sb.getSelectedFiles().length < sb.getMinRet()) {
				messages.add("Could not find enough products of type " + sb.getAlias() + ". Requested "
						+ sb.getMinRet() + ". Found " + sb.getSelectedFiles().length + ".");
			}
		}
		return messages;
	}

	/**
	 * Combines the match flags of the rows with MatchType.tryType: NONE when there is no flag,
	 * CALIB_PLAN when every flag is 1, EXTENDED when any flag is 0.
	 */
	public static MatchType getMatchType(List<?> rows) {
		MatchType matchType = MatchType.NONE;
		for (Object row : rows) {
			for (Map.Entry<?, ?> column : ((Map<?, ?>) row).entrySet()) {
				// The column name is lowercased, so the prefix matches in any case. The value must
				// be a Number.
				if (column.getKey().toString().toLowerCase().startsWith(MATCH_FLAG_PREFIX)) {
					matchType = matchType.tryType(MatchType.fromDBValue(((Number) column.getValue()).intValue()));
				}
			}
		}
		return matchType;
	}

	/**
	 * Configures log4j from a properties file in the class path.
	 */
	public static void configureFromResource(String resource) {
		// Without a leading slash, the resource is looked up relative to this class's package.
		PropertyConfigurator.configure(Util.class.getResource(resource));
	}
}
