/*
 * Reads and checks the harvester's configuration on top of DBConfiguration, starting from a
 * bundled meta-configuration resource. initConfig must run first: it parses the arguments, exits
 * on help or version, loads the required configuration file, checks it, then fills the science
 * directories, calib directory, output mode, output directory and gen-calibs list and configures
 * the database. The getters for those values return fields set there, while the remaining getters
 * read properties directly. Science directory entries are wildcard patterns that expand only to
 * directories.
 */
package org.renvivel.calselector.config;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.AHOutputMode;
import org.renvivel.util.configuration.DBConfiguration;
import org.renvivel.util.configuration.MetaConfigurationError;

public class AHConfiguration extends DBConfiguration {

	/**
	 * Accepts a file only if it is a directory and its name matches the wildcard, so matching
	 * plain files are left out of the science directories.
	 */
	private class WildcardDirFilter extends WildcardFileFilter {
		private static final long serialVersionUID = -5365962942174865870L;

		public WildcardDirFilter(String wildcard) {
			super(wildcard);
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory() && super.accept(file))
				return true;
			else
				return false;
		}
	}
	
	static final Logger logger = Logger.getLogger(AHConfiguration.class);
	private static final String classLogName = "AHConfiguration";
	private static final String META_CONFIGURATION_PATH = "AHMetaConfiguration.properties";
	private static final String FS = System.getProperty("file.separator");
	private Collection<File> scienceDirectories;
	private File calibDirectory;
	private String outputDir;
	private AHOutputMode mode;
	private List<String> gencalibs;


	public AHConfiguration() throws NullPointerException, MetaConfigurationError {
		super(META_CONFIGURATION_PATH);
	}

	/**
	 * Returns 0 or throws. Help and version end the JVM with status 0, and a failed database setup
	 * ends it with -1 instead of throwing.
	 */
	public int initConfig(String []arguments) throws Exception {
		
		String methodLogName = classLogName+"::initConfig()";		
		
		if(!parseCommandLine(arguments)) {
			String message = methodLogName+"- command line parsing failed.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		logger.info(methodLogName+" - command line parsing complete.");
		
		if (getBoolean("associationsharvester.help")) {
			printCommandLineHelpMessage();
			System.exit(0);
		}
		
		if (getBoolean("associationsharvester.version")) {
			printVersionMessage();
			System.exit(0);
		}
		
		// A configuration file path is mandatory. Without one, the help text is printed and
		// initConfig throws before any check runs.
		if(valueAvailable("associationsharvester.configuration.file.path")) {
			
			File configurationFile = new File(getString("associationsharvester.configuration.file.path"));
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
		
		if(!checkConfiguration()){
			String message = methodLogName+" - configuration check failed.";
			printCommandLineHelpMessage();
			throw new Exception(message);
		}
		logger.info(methodLogName+" - configuration check passed.");

		
		//loading values (simple) itself
		
		String scienceDirectoriesNames[] = getString("associationsharvester.science.directories").split(":");
		// The option holds colon-separated patterns. Each pattern is expanded against the file
		// system, and an empty result, such as a pattern that matches no directory, is an error.
		scienceDirectories = expandWildcards(scienceDirectoriesNames);
		if (scienceDirectories.size() == 0)
			throw new Exception("No science directories provided");
		calibDirectory = new File(getString("associationsharvester.calib.directory"));
		
		// Only "DB", "FILE" and "DB+FILE" are accepted. Both file modes need an output directory,
		// and a value equal to the option's default counts as not set. outputDir stays null in DB
		// mode.
		String m = getString("associationsharvester.output.mode");
		if (m.equals("DB"))
			mode = AHOutputMode.DB;
		else if (m.equals("FILE")) {
			mode = AHOutputMode.FILE;
			outputDir = getString("associationsharvester.output.directory");
			if (outputDir.equals(getDefaultString("associationsharvester.output.directory"))) 
				throw new Exception("Output directory is mandatory if output-mode is FILE or DB+FILE");
		} else if (m.equals("DB+FILE")) {
			mode = AHOutputMode.DB_FILE;
			outputDir = getString("associationsharvester.output.directory");
			if (outputDir.equals(getDefaultString("associationsharvester.output.directory"))) 
				throw new Exception("Output directory is mandatory if output-mode is FILE or DB+FILE");
		} else
			throw new Exception("Unrecognized output mode: " + m);
		
		// Entries are split on commas and kept as they are, without trimming. An empty option
		// gives a list with one empty string, because splitting "" returns one element.
		gencalibs = new ArrayList<String>();
		String raw_value = getString("associationsharvester.gen.calibs");
		for (String val : raw_value.split(",")) {
			gencalibs.add(val);
		}
		if (!configureDB()) {
			System.exit(-1);
		}
		logConfiguration(Level.INFO);
		logger.info(methodLogName+" - configuration complete.");
		return 0;
		
	}			

	/**
	 * Splits each entry into a parent directory and a last-component pattern, then lists the
	 * parent's subdirectories that match it. For example, "/data/run*" lists /data for "run*";
	 * "/data/raw/" drops the trailing separator and lists /data for "raw"; "/raw" lists the root
	 * for "raw"; and "raw*" lists the current directory. Matches are appended in listing order,
	 * and duplicates across entries are kept.
	 */
	private Collection<File> expandWildcards(String[] dirNames) throws Exception {
		List <File> res = new ArrayList<File>();
		for(String dirName : dirNames) {
			// The root separator alone is added as it is, without listing or an existence check.
			if (dirName.equals(FS))
				res.add(new File(dirName));
			else {
				String parentDirname;
				String filename;
				if (dirName.contains(FS)) {
					int lastSlash = dirName.lastIndexOf(FS);
					if (lastSlash == (dirName.length() - 1)) {
						dirName = dirName.substring(0, dirName.length() - 1);
						lastSlash = dirName.lastIndexOf(FS);
					}
					// Reached when the only separator was a trailing one: "raw/" becomes parent
					// "raw" with pattern "*", which takes every subdirectory of raw.
					if (lastSlash == -1) {
						parentDirname = dirName;
						filename = "*";
					} else if (lastSlash == 0) {
						parentDirname = FS;
						filename = dirName.substring(1, dirName.length());
					} else {
						parentDirname = dirName.substring(0, lastSlash);
						filename = dirName.substring(lastSlash + 1, dirName.length());
					}
				} else {
					parentDirname = ".";
					filename = dirName;
				}
				File parentDir = new File(parentDirname);
				// A missing parent fails the whole expansion instead of being skipped.
				if (!parentDir.exists()) {
					throw new Exception(parentDirname + " does not exist");
				}
				File[] coll = parentDir.listFiles((FileFilter) new WildcardDirFilter(filename));
				// listFiles returns null if the parent is not a readable directory.
				if (coll == null) {
					throw new Exception(parentDirname + " is not a readable directory");
				}
				res.addAll(Arrays.asList(coll));
			}
		}
		return res;
	}
	
	//put here accessor methods (getters only)	
	
	public Boolean isDebug() {
		return getBoolean("associationsharvester.debug");
	}

	/**
	 * Null until initConfig has run, as are the calib directory, mode, output directory and
	 * gen-calibs list.
	 */
	public Collection<File> getScienceDirectories() {
		return scienceDirectories;
	}

	public File getCalibDirectory() {
		return calibDirectory;
	}

	public AHOutputMode getOutputMode() {
		return mode;
	}
	
	public String getOutputDir() {
		return outputDir;
	}
	
	public Boolean isOverwrite() {
		return getBoolean("associationsharvester.overwrite");
	}
	
	public List<String> getGenCalibs() {
		return gencalibs;
	}
	
	public int getTimeout() {
		return getInteger("associationsharvester.timeout");
	}


}
