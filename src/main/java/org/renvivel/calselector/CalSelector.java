/*
 * Runs the association of input files and writes each resulting association as XML. main
 * configures logging, parses the arguments, takes a lock file and builds a CalSelector, whose
 * constructor wires the data access objects into the association service. process takes the input
 * file list either from the request handler service or from the configuration. If the list is
 * longer than the maximum, process splits it into nightly groups and sends each group to
 * processChunk. processChunk calls the service, writes one XML file per returned data product id,
 * and either logs whether each association is complete or passes the files to the request handler.
 */
package org.renvivel.calselector;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.NullEnumeration;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAO;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAOImpl;
import org.renvivel.bet.qcdb.dal.QCFilesDAO;
import org.renvivel.bet.qcdb.dal.QCFilesDAOImpl;
import org.renvivel.calselector.config.CSConfiguration;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.dal.OCARulesDAODBImpl;
import org.renvivel.calselector.dal.OCARulesDAOFileImpl;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.service.CalSelectorService;
import org.renvivel.calselector.service.CalSelectorServiceImpl;
import org.renvivel.calselector.service.RequestHandlerResourceService;
import org.renvivel.calselector.service.RequestHandlerResourceServiceImpl;
import org.renvivel.calselector.service.ServiceException;
import org.renvivel.calselector.util.Constants;
import org.renvivel.calselector.util.Util;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The main entry point of the CalSelector application
 *
 *
 */
public class CalSelector {
	private static Logger logger = Logger.getLogger(CalSelector.class);

	private CSConfiguration config;

	private CalSelectorService calSelectorService;

	private RequestHandlerResourceService rhResourceService;

	/**
	 * An IOException or ServiceException from building the services is wrapped in an
	 * ApplicationException. In that case no instance is created and main exits with -1.
	 */
	public CalSelector(CSConfiguration config) throws ApplicationException {
		this.config = config;
		try {
			JdbcTemplate jdbcTemplate = config.getJdbcTemplate();
			ColumnMetadataDAO columnMetadataService = new ColumnMetadataDAOImpl(
					jdbcTemplate);
			// read the rules from file or from database
			OCARulesDAO rulesService;
			if (!config.isOcaRulesFileSpecified()) {
				rulesService = new OCARulesDAODBImpl(jdbcTemplate);
			} else {
				logger.info("Using OCA rules file " + config.getOcaRulesFile());
				try {
					rulesService = new
							OCARulesDAOFileImpl(config.getOcaRulesFile());
				} catch (IOException e) {
					throw new ApplicationException(e);
				}
			}
			QCFilesDAO qcFilesDAO = new QCFilesDAOImpl(config
				.getTransactionTemplate(), jdbcTemplate);
			this.calSelectorService = new
					CalSelectorServiceImpl(rulesService,
					columnMetadataService, qcFilesDAO, jdbcTemplate,
					config.getParallelize(), config.getIgnoreCertification());
		} catch (ServiceException e) {
			throw new ApplicationException(e);
		}

		// rhResourceService is created only when the request handler is in use, and process and
		// processChunk use it only behind the same flag.
		if (config.getUseRequestHandler()) {
			try {
				rhResourceService = new RequestHandlerResourceServiceImpl(
						config.getRhCredentials(), config.getRhUrl(),
						config.getNgasFileDAO());
			} catch (ServiceException e) {
				throw new ApplicationException(e);
			}
		}
	}


	/**
	 * Associates the input files, splitting them by night when they are
	 * more than the maximum allowed number
	 *
	 * @return true if no file failed for technical reasons
	 * @throws Exception
	 */
	private boolean process() throws Exception {
		boolean success = true;
		List<String> inputFiles;
		if (config.getUseRequestHandler()) {
			// Old calibration and association files are removed before the input list is fetched,
			// so that each run starts from an empty set of results.
			rhResourceService.removeAllCalibrationAndAssociationFiles();
			inputFiles = rhResourceService.listOfFiles();
		} else {
			inputFiles = config.getInputFiles();
		}

		if (inputFiles.size() == 0) {
			throw new Exception("No input files specified");
		}


		// Only lists above the maximum are split. For example, with a maximum of 500, a list of
		// 800 files from three nights runs three chunks instead of one. The nights are taken in
		// date order.
		if (inputFiles.size() > config.getMaxFiles()) {
			logger.info("The input files are more than the maximum allowed number (" +
					config.getMaxFiles() + "): organizing them by night");
			// Organize by night
			Map<Date, SortedSet<String>> filesByNight = organizeByNight(inputFiles);
			for (Date night : new TreeSet<Date>(filesByNight.keySet())) {
				Calendar cal = Calendar.getInstance();
				// Calendar.MONTH counts from zero, hence the +1 in the logged date.
				cal.setTime(night);
				logger.info("Processing files acquired on " + cal.get(Calendar.YEAR) +
						"/" + (cal.get(Calendar.MONTH) + 1) +
						"/" + cal.get(Calendar.DAY_OF_MONTH));
				SortedSet<String> iFiles = filesByNight.get(night);
				success &= processChunk(iFiles);
			}
		} else {
			SortedSet<String> iFiles = new TreeSet<String>(inputFiles);
			success &= processChunk(iFiles);
		}
		return success;
	}


	/**
	 * Groups file names by the night that Util.extractNight returns. Names that the method cannot
	 * parse are collected separately.
	 */
	private static Map<Date, SortedSet<String>> organizeByNight(List<String> inputFiles) {
		Map<Date, SortedSet<String>> retVal = new HashMap<Date, SortedSet<String>>();
		List<String> unsortedFiles = new ArrayList<String>();
		for (String file : inputFiles) {
			try {
				Date date = Util.extractNight(file);
				SortedSet<String> files = retVal.get(date);
				if (files == null) {
					files = new TreeSet<String>();
					retVal.put(date, files);
				}
				files.add(file);
			} catch (ParseException e) {
				unsortedFiles.add(file);
			}
		}
		// Group the undated files in groups of 1000. The date is arbitrarily
		// set with increasing numbers starting from 0, since they are not going to be used
		// at all
		int i = 0;
		// For example, 2500 undated files become groups of 1000, 1000 and 500, keyed by Date(0),
		// Date(1) and Date(2). These keys are milliseconds from the epoch, so they sort before any
		// later real night.
		for (List<String> batch : ListUtils.partition(unsortedFiles, 1000)) {
			retVal.put(new Date(i++), new TreeSet<String>(batch));
		}
		return retVal;
	}


	/**
	 * Returns false if any association in this chunk carries the technical error message.
	 * Associations that are only incomplete still count as success.
	 */
	private boolean processChunk(SortedSet<String> inputFiles) throws Exception {
		boolean success = true;
		Map<String, AssociationInformation> infos;
		infos = calSelectorService.associate(inputFiles, config.getMode());

		SortedSet<String> extendedInputFiles = new TreeSet<String>();
		for (AssociationInformation info : infos.values()) {
			extendedInputFiles.addAll(info.getInputFiles().keySet());
		}

		Map<String, File> infoFiles = new HashMap<String, File>();
		Map<String, File> pipelineScripts = new HashMap<String, File>();
		for (String dpId : infos.keySet()) {
			AssociationInformation info = infos.get(dpId);

			// The result must be cleared while processing continues, so that the remaining
			// associations are still written. main then turns a false result into exit code 1.
			success &= !info.getAllMessages().contains(Constants.TECH_ERROR_MSG);

			String text = info.toXML();
			String filename = dpId + ".xml";
			// In request handler mode the XML goes to the staging directory; otherwise it goes to
			// the working directory, named after the data product id.
			if (config.getUseRequestHandler()) {
				filename = config.getRhStagingDir() + System.getProperty("file.separator") + filename;
			}
			File infoFile = new File(filename);
			FileUtils.writeStringToFile(infoFile, text);
			infoFiles.put(dpId,  infoFile);
		}

		if (!config.getUseRequestHandler()) {
			for (String dpId : infos.keySet()) {
				AssociationInformation info = infos.get(dpId);
				if (info == null) {
					logger.info("Association for file " + dpId + " was not generated");
					continue;
				}

				logger.info("Association for file " + dpId + " is " +
						(infos.get(dpId).isComplete() ? "complete" : "incomplete"));
			}
		} else {
			// The pipeline scripts map is passed empty because, at the
			// moment, the script is not generated
			rhResourceService.addAssociationFilesAndInfo(infos, infoFiles,
					pipelineScripts);
		}

		return success;
	}


	/**
	 * The main entry to the CalSelector
	 */
	public static void main(String[] args) {
		int exitCode = 0;
		File lockFile = null;
		try {
			// Keep track if the user used the log4j property in the VM, in
			// that case we must not reset the configuration
			Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
			// A NullEnumeration means the root logger has no appenders, so the bundled settings
			// are loaded only when none were supplied at JVM start.
			if (appenders instanceof NullEnumeration) {
				Util.configureFromResource("/cslog4j.properties");
			}

			CSConfiguration config = new CSConfiguration();
			config.initConfig(args);

			if (config.isDebug()) {
				Util.configureFromResource("/cslog4j-debug.properties");
			}

			// Manage multiple run of the class put a lock file
			lockFile = new File(".calselector.lock");
			// createNewFile fails when the file already exists. System.exit does not return, so
			// the finally block never runs and another instance's lock is left in place.
			if (!lockFile.createNewFile()) {
				logger.fatal("Lock file [" + lockFile.getAbsolutePath() + "] already exists: " +
						"please check that no other instances of the CalSelector are running " +
						"in the same directory. If this is the case you can manually delete the " +
						"file and start the tool again");
				System.exit(-1);
			}

			CalSelector it = new CalSelector(config);

			if (!it.process()) {
				exitCode = 1;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			exitCode = -1;
		} catch (Throwable e) {
			e.printStackTrace();
			exitCode = -1;
		} finally {
			// The lock is released on every path that reaches this block, including failures.
			if (lockFile != null && !lockFile.delete()) {
				logger.error("Unable to delete lock file [" + lockFile.getAbsolutePath() + "], please delete it manually");
			}
			System.exit(exitCode);
		}
	}

}
