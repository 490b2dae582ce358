package org.renvivel.calselector;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.NullEnumeration;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAO;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.config.RMConfiguration;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.dal.OCARulesDAODBImpl;
import org.renvivel.calselector.domain.RulesManagerMode;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.calselector.util.Util;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.util.dal.DAOException;

/**
 * Tool for loading or getting from the database the set of OCA rules.
 *
 *
 */
public class RulesManager {
	private static Logger logger = Logger.getLogger(RulesManager.class);

    // the instrument prefix for the dp Id (es.: INS.MODE.PRODCAT.SEQ)
	private String dpPrefix;

	// The data access object for the oca rules
	private OCARulesDAO dao;

	// The configuration of the rules manager
	private RMConfiguration config;

	public RulesManager(RMConfiguration config) {

		dao = new OCARulesDAODBImpl(config.getJdbcTemplate());
		// Every operation in this class is scoped to this one prefix.
		dpPrefix = config.getString("rulesmanager.dpprefix");

		this.config = config;
	}

    /**
     * Simple way to display a confirmation message
     */
    private static boolean askForConfirmation(String message) {
    	System.out.print(message);

    	// A new Scanner wraps System.in on each call; nextLine throws if the input stream is
    	// already closed.
    	String choice = new Scanner(System.in).nextLine();
    	// Only "y" or "Y" confirms; any other answer, including an empty line, declines.
    	return choice.toLowerCase().equals("y");
    }

	public void process() throws Exception {
		RulesManagerMode mode = config.getMode();

		// A mode not listed here does nothing and exits normally.
		if (mode.equals(RulesManagerMode.WRITE)) {
			write();
		} else if (mode.equals(RulesManagerMode.READ)) {
			read();
		} else if (mode.equals(RulesManagerMode.REMOVE)) {
			remove();
		} else if (mode.equals(RulesManagerMode.LIST)) {
			list();
		} else if (mode.equals(RulesManagerMode.CHECK)) {
			check();
		}
	}

	/**
	 * List all the installed rules for the instrument
	 * @throws Exception
	 */
	public void list() throws Exception {
		List<RulesObject> rules = dao.get(dpPrefix);
		System.out.println("Installed rules for " + dpPrefix);
		System.out.println("start-date\tstop-date\tfilename\tversion\tdescription\tingestion-time");
		for (RulesObject rule : rules) {
			String ingestionTime = "UNDEFINED";
			if (rule.getIngestionTime() != null) {
				// Rules without an ingestion time are listed as UNDEFINED instead of failing the
				// formatter.
				ingestionTime = RMConfiguration.DATE_FORMAT.format(rule.getIngestionTime());
			}
			System.out.println(RMConfiguration.DATE_FORMAT.format(rule.getStart()) + "\t" +
					RMConfiguration.DATE_FORMAT.format(rule.getStop()) + "\t" +
					rule.getName() + "\t" + rule.getVersion() + "\t" +
					rule.getDescription() + "\t" + ingestionTime + "\t");
		}
	}

	/**
	 * Parse the text file and, after confirmation, upload it. If requested,
	 * then update the virtual products in the database
	 */
	public void write() throws Exception {
		File rulesFile = new File(config.getString("rulesmanager.file"));

		String rulesString = FileUtils.readFileToString(rulesFile);
		// Parsing happens before the confirmation prompt and upload, so a syntax error throws and
		// nothing is saved.
		new OcaParser(new StringReader(rulesString)).Start();

		RulesObject rules = new RulesObject();
		rules.setDpPrefix(dpPrefix);
		rules.setRules(new StringBuffer(rulesString));
		rules.setStart(config.getStartDate());
		rules.setStop(config.getStopDate());
		rules.setName(rulesFile.getName());
		rules.setDescription(config.getDescription());
		rules.setVersion(config.getVersion());

		String commonMsg = " for dp prefix " + dpPrefix +
				", start date " +
				RMConfiguration.DATE_FORMAT.format(config.getStartDate()) +
				", stop date " +
				RMConfiguration.DATE_FORMAT.format(config.getStopDate());
		String msg = "Do you really want to save the OCA rules set" + commonMsg + "? (y/N) ";
		if (askForConfirmation(msg)) {
			dao.save(rules);
			logger.info("Rules set" + commonMsg + " successfully saved");

			// Virtual products are regenerated only after a successful save, from the same file,
			// over the rule set's MJD range.
			if (config.isUpdateVirtualProducts()) {
				VirtualProductGenerator vpg =
						new VirtualProductGenerator(config.getJdbcTemplate(),
								config.getTransactionTemplate(), true,
								Util.toMjd(config.getStartDate()),
								Util.toMjd(config.getStopDate()),
								config.getString("rulesmanager.file"));
				if (vpg.process(Arrays.asList(dpPrefix), false) != 0) {
					throw new Exception("Some virtual products could not be stored, see the log");
				}
			}

		}
	}

	public void read() throws Exception {
		RulesObject obj = dao.get(dpPrefix, config.getDate());
		if (obj != null) {
			// The file takes the stored rule name and is written relative to the working
			// directory, overwriting any file of that name.
			FileUtils.writeStringToFile(new File(obj.getName()), obj.getRules().toString());
			System.out.println("Rules written to " + obj.getName());
		} else {
			System.out.println("No rules found for the given instrument and date");
		}
	}

	public void remove() throws Exception {
		String commonMsg = " for dp prefix " + dpPrefix +
				", start date " +
				RMConfiguration.DATE_FORMAT.format(config.getStartDate()) +
				", stop date " +
				RMConfiguration.DATE_FORMAT.format(config.getStopDate());
		String msg = "Do you really want to remove the OCA rules set" + commonMsg + "? (y/N) ";
		if (askForConfirmation(msg)) {
			// Check that this object exists and get it
			RulesObject rulesObj = dao
					.get(dpPrefix, config.getStartDate(), config.getStopDate());
			if (rulesObj == null) {
				throw new DAOException("No rules found for the following parameters: dp prefix " +
						dpPrefix + ", start " +
						RMConfiguration.DATE_FORMAT.format(config.getStartDate()) +
						", stop " +
						RMConfiguration.DATE_FORMAT.format(config.getStopDate()));
			}

			// If we have to update the virtual products we write the retrieved
			// rules to a temporary file and then update the products
			if (config.isUpdateVirtualProducts()) {
				// The stored rules replace any file given on the command line, so products are
				// deleted using the rules that created them.
				String rulesFile = config.getString("rulesmanager.file");
				if (!rulesFile.equals(config.getDefaultString("rulesmanager.file"))) {
					logger.warn("The command line option --oca-rules-file will be ignored");
				}

				File tmpRulesFile = File.createTempFile("rules", ".tmp");
				tmpRulesFile.deleteOnExit();

				FileUtils.writeStringToFile(tmpRulesFile, rulesObj.getRules().toString());
				logger.info("Rules written to temporary file " + tmpRulesFile.getAbsolutePath());

				logger.info("Deleting virtual products, this might take a while");
				VirtualProductGenerator vpg =
						new VirtualProductGenerator(config.getJdbcTemplate(),
								config.getTransactionTemplate(), true,
								Util.toMjd(config.getStartDate()),
								Util.toMjd(config.getStopDate()),
								tmpRulesFile.getAbsolutePath());
				// true puts the generator in delete mode, the opposite of the false used in write.
				// The rules stay when some virtual products could not be deleted.
				if (vpg.process(Arrays.asList(dpPrefix), true) != 0) {
					throw new Exception("Some virtual products could not be deleted, the rules set is kept");
				}
			}

			// Everything is OK and we can now remove the rules from the
			// database
			dao.delete(dpPrefix, config.getStartDate(), config.getStopDate());
			logger.info("Rules set" + commonMsg + " successfully removed");
		}
	}

	public void check() throws Exception {
		RulesObject rules = dao.get(dpPrefix, config.getDate());
		if (rules == null) {
			throw new Exception("No rules found for the given instrument and date");
		}

		// Parse the rules
		OcaParser parser = new OcaParser(new StringReader(rules.getRules().toString()));
		ASTStart ocaStart = parser.Start();
		// Each rule keyword is checked against both the raw and the product table and reported for
		// each table where it is missing.
		Collection<?> corpus = ocaStart.getKeywordCorpus();

		// Get the metadata for both the raw and product tables
		ColumnMetadataDAO columnsDao = new ColumnMetadataDAOImpl(config.getJdbcTemplate());

		Set<String> storedKeywords = new HashSet<String>();
		String table = columnsDao.getISTRawNameByDpPrefix(dpPrefix);
		List<ColumnMetadata> metadata = columnsDao.getISTRawColumnMetadataByDpPrefix(dpPrefix);
		for (ColumnMetadata md : metadata) {
			storedKeywords.add(md.getShortKeyword());
		}

		// Compare both keyword lists and look for keywords that are in the rules
		// but not in the database table
		for (Object kw : corpus) {
			// Keywords are compared by their toString form against the short keyword names in the
			// column metadata.
			if (!storedKeywords.contains(kw.toString())) {
				System.out.println("Missing keyword from database table " + table + ": " + kw);
			}
		}

		table = columnsDao.getISTProductNameByDpPrefix(dpPrefix);
		metadata = columnsDao.getISTProductColumnMetadataByDpPrefix(dpPrefix);
		storedKeywords.clear();
		for (ColumnMetadata md : metadata) {
			storedKeywords.add(md.getShortKeyword());
		}

		for (Object kw : corpus) {
			if (!storedKeywords.contains(kw.toString())) {
				System.out.println("Missing keyword from database table " + table + ": " + kw);
			}
		}
	}

	/**
	 * The starting point of the program
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Keep track if the user used the log4j property in the VM, in
			// that case we must not reset the configuration
			Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
			if (appenders instanceof NullEnumeration) {
				Util.configureFromResource("/rmlog4j.properties");
			}

			RMConfiguration config = new RMConfiguration();
			config.initConfig(args);

			if (config.isDebug()) {
				// Debug mode uses the same debug properties resource as the CalSelector tool.
				Util.configureFromResource("/cslog4j-debug.properties");
			}

			RulesManager it = new RulesManager(config);
			it.process();

			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			System.exit(-1);
		}
	}

}
