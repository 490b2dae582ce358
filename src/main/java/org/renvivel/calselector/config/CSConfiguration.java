/*
 * Reads and checks the selector's configuration on top of DBConfiguration. initConfig parses the
 * arguments, exits on help or version, and loads the required configuration file. It then derives
 * the mode, the database connection and the input-file source before running the configuration
 * check and logging the result. The input files come from a request handler with an NGAS file DAO,
 * from a newline-separated file, or from a semicolon list in the option itself. The mode, input
 * and request-handler getters return fields set only during initConfig, while the other getters
 * read properties on each call.
 */
package org.renvivel.calselector.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.util.configuration.DBConfiguration;
import org.renvivel.util.configuration.MetaConfigurationError;
import org.renvivel.util.dal.NgasFileDAO;
import org.renvivel.util.dal.NgasFileDAOSyb;


public class CSConfiguration extends DBConfiguration {

	
	static final Logger logger = Logger.getLogger(CSConfiguration.class);
	private static final String classLogName = "CSConfiguration";
	private static final String META_CONFIGURATION_PATH = "CSMetaConfiguration.properties";
	
	private CalSelectorMode mode;
	
	private List <String> inputFiles;
	
	private Boolean useRequestHandler;
	private String rhUrl;
	private String rhCredentials;
	private String rhstagingDir;
	
	private NgasFileDAO ngasFileDAO;
		
	public CSConfiguration() throws NullPointerException, MetaConfigurationError {
		super(META_CONFIGURATION_PATH);
	}

	/**
	 * Internal configuration runs before checkConfiguration, so an unknown mode, a failed database
	 * setup or an unreadable input file fails first. The method returns 0 or throws.
	 */
	public int initConfig(String []arguments) throws Exception {
		
		int retStatus = 0;
		String methodLogName = classLogName+"::initConfig()";		
		
		if(!parseCommandLine(arguments)) {
			String message = methodLogName+"- command line parsing failed.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		logger.info(methodLogName+" - command line parsing complete.");
		
		if (getBoolean("calselector.help")) {
			printCommandLineHelpMessage();
			System.exit(0);
		}
		
		if (getBoolean("calselector.version")) {
			printVersionMessage();
			System.exit(0);
		}
		
		if(valueAvailable("calselector.configuration.file.path")) {
			
			File configurationFile = new File(getString("calselector.configuration.file.path"));
			if(!loadApplicationProperties(configurationFile)){
				String message = methodLogName+" - unable to configure from file ["+configurationFile+"].";
				throw new Exception(message);
			}
			logger.info(methodLogName+" - configuration file ["+configurationFile+"] loaded.");
		}
		else {
			String message = methodLogName+" - no configuration file was specified.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		
		if(!performInternalConfiguration()){
			String message = methodLogName+" - unable to perform internal configuration.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		
		if(!checkConfiguration()){
			String message = methodLogName+" - configuration check failed.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		logger.info(methodLogName+" - configuration check passed.");

		logConfiguration(Level.INFO);
		logger.info(methodLogName+" - configuration complete.");
		
		return retStatus;
		
	}			

	/**
	 * Returns false on an unknown mode, a failed database setup or an unreadable input file.
	 * Fields assigned before the failure stay set. valueOf needs the exact, case-sensitive name of
	 * a CalSelectorMode constant.
	 */
	private boolean performInternalConfiguration() {
		boolean retStatus = true;
		
		String modeString = getString("calselector.mode");
		try {
			mode = CalSelectorMode.valueOf(modeString);
		} catch (IllegalArgumentException e) {
			logger.error("Invalid mode " + modeString + ": check the documentation");
			return false;
		}
		
		if (!configureDB()) {
			return false;
		}

		// Stays false unless the input option is "NGRH".
		useRequestHandler = false;
		
		String iFiles = getString("calselector.input.files");
		// In request-handler mode inputFiles stays null. The NGAS DAO reuses the configured
		// database URL and credentials.
		if (iFiles.equals("NGRH")) {
			useRequestHandler = true;
			rhUrl = getString("calselector.rh.url");
			rhCredentials = getString("calselector.rh.credentials");
			rhstagingDir = getString("calselector.rh.staging.dir");
			ngasFileDAO = new NgasFileDAOSyb(getDbUrl(), getDbUsername(), getDbPassword(), "ngas..ngas_files");
		} else if (iFiles.equals("FILE")) {
			try {
				String iFile = getString("calselector.input.file");
				String content = FileUtils.readFileToString(new File(iFile));
				// Splits on "\n" only, so "\r" from Windows line endings stays in each name. A
				// trailing newline adds no entry, but a blank line inside the file adds an empty
				// one. The list is fixed-size.
				inputFiles = Arrays.asList(content.split("\n"));
			} catch (IOException e) {
				logger.error(e);
				return false;
			}
		} else if (iFiles.equals(getDefaultString("calselector.input.files"))) {
			// An option left at its default value means no input files, giving an empty,
			// modifiable list.
			inputFiles = new ArrayList<String>();
		} else {
			// Any other value is a semicolon-separated list; for example "a.fits;b.fits" gives two
			// entries.
			inputFiles = new ArrayList<String>();
			for (String f : iFiles.split(";"))
				inputFiles.add(f);
		}
		
		return retStatus;
	}

	
	/**
	 * Null in request-handler mode and fixed-size when read from a file.
	 */
	public List<String> getInputFiles() {
		return inputFiles;
	}

	public String getRhUrl() {
		return rhUrl;
	}

	public String getRhCredentials() {
		return rhCredentials;
	}

	public String getRhStagingDir() {
		return rhstagingDir;
	}

	/**
	 * Null until initConfig has passed the mode and database steps.
	 */
	public Boolean getUseRequestHandler() {
		return useRequestHandler;
	}

	public NgasFileDAO getNgasFileDAO() {
		return ngasFileDAO;
	}

	//put here accessor methods (getters only)	
	
	public CalSelectorMode getMode() {
		return mode;
	}

	
	public Boolean isDebug() {
		return getBoolean("calselector.debug");
	}
	
	public int getMaxFiles() {
		return getInteger("calselector.max.files");
	}
	
	public boolean getParallelize() {
		return getBoolean("calselector.parallelize.queries");
	}
	
	private static String OCA_RULES_FILE_OPTION_NAME = "calselector.oca.rules.file";  
	
	public boolean isOcaRulesFileSpecified() {
		// The rules file counts as specified only when it was given on the command line. A
		// value from any other source leaves the rules to be read from the database.
		if (getActualValueSource(OCA_RULES_FILE_OPTION_NAME) == COMMAND_LINE_SOURCE) {
			return true;
		}
		return false;
	}
	
	public String getOcaRulesFile() {
		return getString(OCA_RULES_FILE_OPTION_NAME);
	}
	
	public boolean isGNLTEnabled() {
		return getBoolean("calselector.gnlt.enabled");
	}

	public String getGNLTHost() {
		return getString("calselector.gnlt.host");
	}

	public int getGNLTPort() {
		return getInteger("calselector.gnlt.port");
	}

	public String getGNLTUsername() {
		return getString("calselector.gnlt.username");
	}

	public String getGNLTPassword() {
		return getString("calselector.gnlt.password");
	}
	
	public boolean getIgnoreCertification() {
		return getBoolean("calselector.ignore.certification");
	}
}
