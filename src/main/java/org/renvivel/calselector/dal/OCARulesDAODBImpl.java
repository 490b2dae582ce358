/*
 * Stores and reads OCA rule sets in a database table keyed by dp prefix and a validity interval
 * where start is inclusive and stop exclusive. Each get, save and delete first checks the prefix
 * length, then runs SQL through the shared JdbcTemplate, maps rows with RulesMapper and wraps
 * Spring data access errors in DAOException. Saving parses the rules text and logs warnings about
 * its products; then, inside a transaction, the callback checks for overlap with the existing
 * intervals of the same prefix and inserts. Lookups by one date or by an exact interval give null
 * for no row and fail for more than one, while lookups by a set of dates run in chunks.
 */
package org.renvivel.calselector.dal;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.renvivel.calselector.config.RMConfiguration;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.oca.parser.ASTActionRule;
import org.renvivel.oca.parser.ASTProduct;
import org.renvivel.oca.parser.ASTProductKeyword;
import org.renvivel.oca.parser.ASTProductKeywordDefinition;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.Node;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.ParseException;
import org.renvivel.util.dal.DAOException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Keeps only the logger and the JdbcTemplate as state, so concurrent calls share nothing else but
 * the template and its data source.
 */
public class OCARulesDAODBImpl implements OCARulesDAO {

    private static Logger logger = Logger.getLogger(OCARulesDAODBImpl.class);

    /**
     * Used as is in every query string, including those built piece by piece in get with a set of
     * dates.
     */
    private static final String RULES_TABLE = "bookkeeping..oca_rules";

    public static final String RULES_FIELD = "rules";

    public static final String DP_PREFIX_FIELD = "dp_prefix";

    public static final String START_FIELD = "rule_start";

    public static final String STOP_FIELD = "rule_stop";

    public static final String INGESTION_TIME_FIELD = "ingestion_time";

    public static final String FILENAME_FIELD = "filename";

    public static final String DESCRIPTION_FIELD = "description";

    public static final String VERSION_FIELD = "version";

    public static final String MODE_FIELD = "mode";

    /**
     * Matches rows whose interval contains the date, start inclusive and stop exclusive; the same
     * date is bound to both placeholders.
     */
    private static final String getWithTimestampQuery = "SELECT * FROM " + RULES_TABLE + " WHERE " + DP_PREFIX_FIELD
            + " = ? AND " + START_FIELD + " <= ? AND " + STOP_FIELD + " > ? ";

    /**
     * The ingestion time is not a parameter because the database fills it with getdate() at
     * insert, so the seven placeholders are prefix, rules, start, stop, filename, description and
     * version in that order.
     */
    public static final String saveQuery = "INSERT INTO " + RULES_TABLE + " (" + DP_PREFIX_FIELD + "," + RULES_FIELD
            + "," + START_FIELD + "," + STOP_FIELD + "," + FILENAME_FIELD + "," + DESCRIPTION_FIELD + ","
            + VERSION_FIELD + "," + INGESTION_TIME_FIELD + ") VALUES (?,?,?,?,?,?,?,getdate())";

    private static final String getQuery = "SELECT * FROM " + RULES_TABLE + " WHERE " + DP_PREFIX_FIELD
            + " = ?";

    /**
     * Removes only the row whose start and stop equal the given ones exactly, not rows that merely
     * overlap them.
     */
    private static final String deleteQuery = "DELETE FROM " + RULES_TABLE + " WHERE " + DP_PREFIX_FIELD
            + " = ? AND " + START_FIELD + " = ? AND " + STOP_FIELD + " = ?";

    /**
     * Exact match on prefix, start and stop, used by the get that takes an interval.
     */
    private static final String getWithTimestampIntervalQuery = "SELECT * FROM " + RULES_TABLE + " WHERE "
            + DP_PREFIX_FIELD + " = ? AND " + START_FIELD + " = ? AND " + STOP_FIELD + " = ?";

    private JdbcTemplate jdbcTemplate;

    /**
     * Turns one result row into a RulesObject; every query here selects all columns, so each field
     * is read by column name.
     */
    private class RulesMapper implements RowMapper {

        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            RulesObject obj = new RulesObject();
            obj.setDpPrefix(rs.getString(DP_PREFIX_FIELD));
            // The rules column is read as a string and wrapped in a new StringBuffer, which save
            // reads back with toString.
            obj.setRules(new StringBuffer(rs.getString(RULES_FIELD)));
            obj.setStart(rs.getTimestamp(START_FIELD));
            obj.setStop(rs.getTimestamp(STOP_FIELD));
            try {
                obj.setIngestionTime(rs.getTimestamp(INGESTION_TIME_FIELD));
            } catch (SQLException e) {
                // This exception happens if we query for a result that doesn't
                // include the ingestion time column. It is normal, and we
                // don't do anything about it.
                System.out.println("No column named " + INGESTION_TIME_FIELD);
            }
            obj.setName(rs.getString(FILENAME_FIELD));
            obj.setDescription(rs.getString(DESCRIPTION_FIELD));
            obj.setVersion(rs.getString(VERSION_FIELD));
            return obj;
        }

    }

    /**
     * Holds the rule set to insert; TransactionTemplate calls doInTransactionWithoutResult once,
     * and any exception leaving it is a RuntimeException, so the transaction rolls back.
     */
    private class RulesTransactionCallbackWithoutResult extends TransactionCallbackWithoutResult {

        RulesObject rules;

        public RulesTransactionCallbackWithoutResult(RulesObject rules) {
            this.rules = rules;
        }

        protected void doInTransactionWithoutResult(TransactionStatus status) {
            try {
                boolean overlaps = false;
                // The new interval overlaps an existing one when its start, or its stop other
                // than at the start of that one (stops are excluded), lies inside that one, or
                // when it fully encloses that one. The check runs inside the transaction before
                // the insert.
                for (RulesObject ro : get(rules.getDpPrefix())) {
                    if (ro.contains(rules.getStart())
                            || (ro.contains(rules.getStop()) && rules.getStop().after(ro.getStart()))) {
                        overlaps = true;
                        break;
                    }
                    // Compares milliseconds, so equal bounds count: a new [5, 25) against an
                    // existing [10, 20) gives 5 <= 10 and 25 >= 20, and an interval identical to a
                    // stored one is caught here too.
                    if (rules.getStart().getTime() <= ro.getStart().getTime()
                            && rules.getStop().getTime() >= ro.getStop().getTime()) {
                        overlaps = true;
                        break;
                    }
                }
                // Throwing here stops before the insert; the exception is wrapped again below and
                // then by save into a DAOException.
                if (overlaps) {
                    throw new RuntimeException("A rule for dp prefix " + rules.getDpPrefix()
                            + " that overlaps with" + " the specified dates is present: start "
                            + rules.getStart() + ", stop = " + rules.getStop());
                }
                // The insert runs through JdbcTemplate, so it uses the connection of the transaction
                // and the statement is closed whether or not it succeeds.
                jdbcTemplate.update(saveQuery, stmt -> {
                    stmt.setString(1, rules.getDpPrefix());
                    // The rules text is passed as a character stream of its length in characters.
                    stmt.setCharacterStream(2, new StringReader(rules.getRules().toString()), rules
                            .getRules().length());
                    stmt.setTimestamp(3, rules.getStart());
                    stmt.setTimestamp(4, rules.getStop());
                    stmt.setString(5, rules.getName());
                    stmt.setString(6, rules.getDescription());
                    stmt.setString(7, rules.getVersion());
                });
            } catch (Exception e) {
                // Checked and unchecked failures alike leave as RuntimeException, which is what
                // makes TransactionTemplate roll back.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Its data source is also what save builds the transaction manager on.
     */
    public OCARulesDAODBImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public RulesObject get(String dpPrefix, Timestamp date) throws DAOException {
        checkDpPrefix(dpPrefix);
        try {
            // The date is passed twice, once for the start <= date test and once for the stop >
            // date test.
            List<?> res = jdbcTemplate.query(getWithTimestampQuery, new Object[] { dpPrefix, date, date },
                    new RulesMapper());
            // No covering interval gives null rather than an exception, while two rows covering
            // the same date are an error.
            if (res.size() == 0) {
                return null;
            } else if (res.size() > 1) {
                throw new DAOException("Found more than one matching rules set for dp prefix " + dpPrefix
                        + " and" + " date " + date);
            } else {
                return (RulesObject) res.get(0);
            }
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    @Override
    public void save(RulesObject rules) throws DAOException {
        checkDpPrefix(rules.getDpPrefix());

        // The text is parsed from its bytes in the platform default charset; a ParseException
        // stops save before anything touches the database.
        OcaParser parser = new OcaParser(new ByteArrayInputStream(rules.getRules().toString().getBytes()));

        try {
            ASTStart start = parser.Start();

            // Maps each action name to its ASTActionRule; the checks below only log warnings and
            // never block the save.
            Map<?, ?> associationRules = start.getAssociationRules();

            // Do some checks on the rules
            for (Object key : associationRules.keySet()) {
                String name = key.toString();
                ASTActionRule rule = (ASTActionRule) associationRules.get(key);
                boolean hasProduct = false;
                // Look for products (to avoid constructs like attr.target
                // === "X" which do not define products)
                for (int i = 0; i < rule.jjtGetNumChildren(); i++) {
                    Node product = rule.jjtGetChild(i);
                    // Exact class comparison, here and in the two inner loops, so only nodes of
                    // exactly that class are counted, not subclasses.
                    if (product.getClass() != ASTProduct.class) {
                        continue;
                    }
                    hasProduct = true;
                    boolean hasProCatg = false;
                    boolean hasProExt = false;
                    // Walks from the product to its keyword definitions and then to their
                    // keywords, looking for the two keyword names each product is expected to
                    // have.
                    for (int j = 0; j < product.jjtGetNumChildren(); j++) {
                        Node kwdDef = product.jjtGetChild(j);
                        if (kwdDef.getClass() != ASTProductKeywordDefinition.class) {
                            continue;
                        }
                        for (int k = 0; k < kwdDef.jjtGetNumChildren(); k++) {
                            Node kwd = kwdDef.jjtGetChild(k);
                            if (kwd.getClass() != ASTProductKeyword.class) {
                                continue;
                            }
                            String kwdName = ((ASTProductKeyword) kwd).name;
                            if ("PRO.CATG".equals(kwdName)) {
                                hasProCatg = true;
                            } else if ("PRO.EXT".equals(kwdName)) {
                                hasProExt = true;
                            }
                        }
                    }
                    // Each product is checked on its own, so an action with two products can log
                    // each of these warnings twice.
                    if (!hasProCatg) {
                        logger.warn("Action " + name + " defines a product without PRO.CATG");
                    }
                    if (!hasProExt) {
                        logger.warn("Action " + name + " defines a product without PRO.EXT");
                    }
                }
                if (!hasProduct) {
                    logger.warn("Action " + name + " does not define any product");
                }
            }
        } catch (ParseException e) {
            throw new DAOException(e);
        }

        // A new template and DataSourceTransactionManager are built on each call over the
        // template's data source, so the overlap read and the insert in the callback share one
        // transaction.
        TransactionTemplate tt = new TransactionTemplate();
        tt.setTransactionManager(new DataSourceTransactionManager(jdbcTemplate.getDataSource()));
        try {
            tt.execute(new RulesTransactionCallbackWithoutResult(rules));
        } catch (Exception e) {
            // Overlap and insert failures arrive as RuntimeException and are wrapped once more
            // here.
            throw new DAOException(e);
        }
    }

    @Override
    public List<RulesObject> get(String dpPrefix, Set<Timestamp> dates) throws DAOException {
        checkDpPrefix(dpPrefix);
        if (dates.size() == 0) {
            // Special case that would cause us to create an invalid query
            return new ArrayList<RulesObject>();
        }
        try {
            // The query is executed in chunks of at most CHUNK_SIZE dates.
            final int CHUNK_SIZE = 100;
            List<RulesObject> res = new ArrayList<RulesObject>();
            // One iterator serves all chunks, so each chunk resumes at the date after the last one
            // the previous chunk took.
            Iterator<Timestamp> it = dates.iterator();
            // The number of runs is the ceiling of size over CHUNK_SIZE: for 250 dates, (250 - 1)
            // / 100 + 1 = 3 runs of 100, 100 and 50 dates.
            for (int exec = 0; exec < (dates.size() - 1) / CHUNK_SIZE + 1; exec++) {
                String query = "SELECT * FROM " + RULES_TABLE + " WHERE " + DP_PREFIX_FIELD + "= ? AND ( ";
                List<Object> parameters = new ArrayList<Object>();
                parameters.add(dpPrefix);
                int currentChunksize = 0;
                while (it.hasNext()) {
                    Timestamp date = it.next();
                    // Each date adds one start-inclusive, stop-exclusive test and two parameters
                    // after the prefix, so a full chunk binds 201 parameters.
                    query += " ( " + START_FIELD + " <= ? AND " + STOP_FIELD + " > ?) OR ";
                    parameters.add(date);
                    parameters.add(date);
                    currentChunksize++;
                    if (currentChunksize == CHUNK_SIZE) {
                        break;
                    }
                }
                // Drops the trailing OR left by the last date, four characters with its spaces,
                // before the parenthesis is closed.
                query = query.substring(0, query.length() - 4);
                query += " )";
                List<?> objs = jdbcTemplate.query(query, parameters.toArray(new Object[0]), new RulesMapper());
                // Results of the runs are appended without merging, so a row matching dates in two
                // different chunks is returned twice.
                for (Object o : objs) {
                    res.add((RulesObject) o);
                }
            }
            return res;
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    @Override
    public List<RulesObject> get(String dpPrefix) throws DAOException {
        checkDpPrefix(dpPrefix);
        try {
            List<?> res = jdbcTemplate.query(getQuery, new Object[] { dpPrefix }, new RulesMapper());
            // Every element comes from RulesMapper as a RulesObject, which is why the unchecked
            // cast holds.
            return (List<RulesObject>) res;
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    @Override
    public void delete(String dpPrefix, Timestamp start, Timestamp stop) throws DAOException {
        checkDpPrefix(dpPrefix);
        try {
            // The update count tells whether a row matched; zero becomes a DAOException naming the
            // dates in RMConfiguration.DATE_FORMAT.
            int res = jdbcTemplate.update(deleteQuery, new Object[] { dpPrefix, start, stop });
            if (res == 0) {
                throw new DAOException("No rules found for the following parameters: dp prefix " + dpPrefix
                        + ", start " + RMConfiguration.DATE_FORMAT.format(start) + ", stop "
                        + RMConfiguration.DATE_FORMAT.format(stop));
            }
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Called first by each get, save and delete: a prefix longer than 10 characters is rejected
     * before any SQL runs, and a null prefix fails with NullPointerException on length().
     */
    private void checkDpPrefix(String dpPrefix) throws DAOException {
        final int SIZE = 10;
        if (dpPrefix.length() > SIZE) {
            throw new DAOException("dp prefix cannot be longer than " + SIZE + " characters: " + dpPrefix);

        }
    }

    /**
     * Gives the qualified table name used by every query.
     */
    public String getTable() {
        return RULES_TABLE;
    }

    @Override
    public RulesObject get(String dpPrefix, Timestamp start, Timestamp stop) throws DAOException {
        checkDpPrefix(dpPrefix);
        try {
            // Unlike the get with one date, start and stop must equal the stored bounds exactly;
            // none gives null and more than one a DAOException.
            List<?> res = jdbcTemplate.query(getWithTimestampIntervalQuery, new Object[] { dpPrefix, start,
                    stop }, new RulesMapper());
            if (res.size() == 0) {
                return null;
            } else if (res.size() > 1) {
                throw new DAOException("Found more than one matching rules set for dp prefix " + dpPrefix
                        + ", start date " + start + " and stop date " + stop);
            } else {
                return (RulesObject) res.get(0);
            }
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }
}
