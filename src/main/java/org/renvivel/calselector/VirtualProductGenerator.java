/*
 * Groups observation files into virtual products over an MJD observation range and either saves or
 * deletes those groups, optionally flagging the grouped files as certified. The constructor builds
 * every collaborator from the shared JdbcTemplate and TransactionTemplate. One QC files DAO is
 * shared by both services and by the certified-flag update. process walks each prefix through
 * 30-day windows, asks the selector service for the templates in each window, organizes them one
 * at a time and passes the resulting groups to the virtual products service. main loads logging
 * and command-line configuration, runs process in save mode and exits with its result.
 */
package org.renvivel.calselector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.NullEnumeration;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAO;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.dal.QCFilesDAO;
import org.renvivel.bet.qcdb.dal.QCFilesDAOImpl;
import org.renvivel.bet.qcdb.service.VirtualProductsService;
import org.renvivel.bet.qcdb.service.VirtualProductsServiceImpl;
import org.renvivel.calselector.config.VPGConfiguration;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.dal.OCARulesDAODBImpl;
import org.renvivel.calselector.dal.OCARulesDAOFileImpl;
import org.renvivel.calselector.service.CalSelectorService;
import org.renvivel.calselector.service.CalSelectorServiceImpl;
import org.renvivel.calselector.service.ServiceException;
import org.renvivel.calselector.util.Util;
import org.renvivel.oca.fits.OCAFile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class VirtualProductGenerator {
	private static Logger logger = Logger.getLogger(VirtualProductGenerator.class);
	private double startMjdObs;
	private double stopMjdObs;
	private CalSelectorService calSelectorService;
	private VirtualProductsService vpService;
	private QCFilesDAO qcFilesDAO;
	private boolean updateCertifiedFlag;

	/**
	 * Rules come from the database when ocaRulesFile is null and from that file otherwise. An
	 * IOException while reading the file, or a ServiceException while building either service, is
	 * rethrown wrapped in an ApplicationException.
	 */
	public VirtualProductGenerator(JdbcTemplate jdbcTemplate, TransactionTemplate tTemplate,
			boolean updateCertifiedFlag, double startMjdObs, double stopMjdObs, String ocaRulesFile) throws ApplicationException {
		this.updateCertifiedFlag = updateCertifiedFlag;
		this.startMjdObs = startMjdObs;
		this.stopMjdObs = stopMjdObs;
		ColumnMetadataDAO columnMetadataService = new ColumnMetadataDAOImpl(jdbcTemplate);
		OCARulesDAO rulesService;
		if (ocaRulesFile == null) {
			rulesService = new OCARulesDAODBImpl(jdbcTemplate);			
		} else {
			logger.info("Using OCA rules file " + ocaRulesFile);
			try {
				rulesService = new OCARulesDAOFileImpl(ocaRulesFile);
			} catch (IOException e) {
				throw new ApplicationException(e);
			}
		}
		qcFilesDAO = new QCFilesDAOImpl(tTemplate, jdbcTemplate);
		try {
			calSelectorService = new CalSelectorServiceImpl(rulesService, columnMetadataService, qcFilesDAO,
					jdbcTemplate, false, false);
			vpService = new VirtualProductsServiceImpl(columnMetadataService, qcFilesDAO, tTemplate, jdbcTemplate);
		} catch (ServiceException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns 0 when every template succeeded and 1 when any failed. A failing template is logged
	 * and skipped, and the remaining templates and windows still run. The total logged at the end
	 * is the sum of the counts returned by save or delete.
	 */
	public int process(List<String> dpPrefixes, boolean delete) throws Exception {
		int exitCode = 0;
		int tot = 0;
		for (String dpPrefix : dpPrefixes) {
			long mark = System.currentTimeMillis();
			// Holds the last template of the previous window, so a template that appears again in
			// the next window is not processed twice. It is not reset when a window returns no
			// templates. On the first window it is null, and remove(null) only drops a null entry
			// if the list has one. The returned list must support remove.
			String lastTemplate = null;
			double startInterval = startMjdObs;
			while (startInterval < stopMjdObs) {
				// Windows are 30 wide and the last one is clipped to stopMjdObs. For example,
				// start 55000 and stop 55075 give [55000,55030], [55030,55060] and [55060,55075].
				// If start is not below stop, no window runs.
				double stopInterval = Math.min(startInterval + 30, stopMjdObs);
				List<String> templates = calSelectorService.getTemplates(dpPrefix, startInterval, stopInterval);
				templates.remove(lastTemplate);
				if (templates.size() > 0) {
					lastTemplate = templates.get(templates.size() - 1);
				}
				for (String template : templates) {
					try {

						// Each template is organized on its own, so an exception affects only that
						// template's groups.
						Map<OCAFile, Set<OCAFile>> groups = calSelectorService
								.organize(dpPrefix, Arrays.asList(new String[] { template }));
						int newFiles;
						if (delete) {
							newFiles = vpService.delete(groups);
						} else {
							newFiles = vpService.save(groups);
						}
						long now = System.currentTimeMillis();
						// Prints a progress dot at most once a minute. mark is reset for each
						// prefix.
						if (now - mark > 60000) {
							System.out.print(".");
							mark = now;
						}
						tot += newFiles;
						// Collects the dpId of every file in the map's value sets; the set drops
						// duplicates. This also runs when delete is true.
						if (updateCertifiedFlag) {
							Set<String> rawFiles = new HashSet<String>();
							for (Set<OCAFile> reducedFiles : groups.values()) {
								for (OCAFile reducedFile : reducedFiles) {
									rawFiles.add(reducedFile.getDpId());
								}
							}
							qcFilesDAO.updateCertifiedFlag(rawFiles);
						}
					} catch (Exception e) {
						logger.error(e.getMessage());
						exitCode = 1;
					}
				}
				startInterval += 30;
			}
		}
		if (tot > 999) {
			System.out.println("");
		}
		if (delete) {
			logger.info("Deleted " + tot + " files");
		} else {
			logger.info("Added " + tot + " files");
		}
		return exitCode;
	}

	/**
	 * The default logging file is loaded only when the root logger has no appenders. The debug
	 * file is applied after the arguments are parsed. Any exception or throwable gives exit code
	 * -1, and System.exit in finally always ends the JVM.
	 */
	public static void main(String[] args) {
		int exitCode = 0;
		try {
			Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
			if (appenders instanceof NullEnumeration) {
				Util.configureFromResource("/vpglog4j.properties");
			}

			VPGConfiguration config = new VPGConfiguration();
			config.initConfig(args);
			if (config.isDebug()) {
				Util.configureFromResource("/vpglog4j-debug.properties");
			}
			// A rules file path is passed only when the configuration reports one, so null selects
			// database rules. main always calls process with delete false.
			VirtualProductGenerator vpg = new VirtualProductGenerator(config.getJdbcTemplate(),
					config.getTransactionTemplate(), config.getBoolean("vpg.update.certified"), config.getStartMjdObs(),
					config.getStopMjdObs(), config.isOcaRulesFileSpecified() ? config.getOcaRulesFile() : null);
			exitCode = vpg.process(config.getDpPrefixes(), false);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			exitCode = -1;
		} catch (Throwable e) {
			e.printStackTrace();
			exitCode = -1;
		} finally {
			System.exit(exitCode);
		}
	}
}
