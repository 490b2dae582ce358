/*
 * Builds the configuration for the rulesmanager.* options on top of DBConfiguration. The
 * constructor names the meta-configuration resource, and initConfig must then be called once with
 * the program arguments before any getter is used. initConfig parses the arguments, loads the
 * mandatory properties file and then calls performInternalConfiguration. That step configures the
 * database, picks a RulesManagerMode and parses the dates the chosen mode needs into the
 * startDate, stopDate and date fields. Getters either return those parsed fields or read options
 * from the superclass store, and some of them turn values still equal to their defaults into null.
 */
package org.renvivel.calselector.config;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.RulesManagerMode;
import org.renvivel.util.configuration.DBConfiguration;
import org.renvivel.util.configuration.MetaConfigurationError;

public class RMConfiguration extends DBConfiguration {
    
    final static Logger logger = Logger.getLogger(RMConfiguration.class);
    
    /**
     * Prefix for the log and exception messages that initConfig builds, so each message names this
     * class and method.
     */
    private final static String classLogName = "RMConfiguration";
    
    /**
     * Passed to the superclass constructor, so it is resolved once when the object is built.
     */
    private static final String META_CONFIGURATION_PATH = "RMMetaConfiguration.properties";
    
    /**
     * Set by performInternalConfiguration from the rulesmanager.mode option, and null until
     * initConfig has run that step.
     */
    private RulesManagerMode mode;
    
    /**
     * Set only in WRITE and REMOVE modes, together with stopDate; start must be strictly earlier
     * than stop, or configuration fails.
     */
    private Timestamp startDate;
    
    private Timestamp stopDate;
    
    /**
     * Set only in CHECK and READ modes; it stays null otherwise.
     */
    private Timestamp date;
    
    /**
     * checkDate uses this for both parsing and its length limit: the pattern is 10 characters
     * long, so any longer option value is rejected before parsing.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    static {
        // Non-lenient parsing makes out-of-range fields, such as month 13 or day 32, throw
        // ParseException instead of rolling over into a later month or year.
        DATE_FORMAT.setLenient(false);
    }



    /**
     * Main constructor
     */
    public RMConfiguration() throws NullPointerException, MetaConfigurationError{
        
        super(META_CONFIGURATION_PATH);
        
    }
    
    
    
    /**
     * Runs setup in a fixed order: command line, help and version shortcuts, properties file,
     * internal configuration, superclass check, and finally logging every value. Each failure
     * throws a plain Exception, so the returned status is always 0. The file must be loaded before
     * performInternalConfiguration, because that step reads mode, dates and prefix through
     * getString.
     */
    public  int initConfig(String[] arguments) throws Exception{
        
        int retStatus = 0;
        

        // process command line parameters
        if (!(parseCommandLine(arguments))){
            String message = classLogName + "::initConfig()"
                    +"- command line parsing failed.";
            printCommandLineHelpMessage();
            throw new Exception(message);
        } else {
            logger.info(classLogName + "::initConfig() - command line parsing complete.");
        }

        // Help and version end the JVM at once with status 0, so the later steps, including the
        // required configuration file, are skipped.
        if (getBoolean("rulesmanager.help")){
            printCommandLineHelpMessage();
            System.exit(0);
        }

        // print version message
        if (getBoolean("rulesmanager.version")){
            printVersionMessage();
            System.exit(0);
        }

        // load application properties
        if (valueAvailable("rulesmanager.configuration.file.path")) {
            File configurationFile =
                    new File(getString("rulesmanager.configuration.file.path"));
            // This failure branch throws without printing the help message, unlike the other
            // failure branches in this method.
            if (!loadApplicationProperties(configurationFile)) {
                String message = classLogName + "::initConfig() - unable to configure from file ["
                        + configurationFile + "].";
                throw new Exception(message);
            } else {
                logger.info(classLogName + "::initConfig() - configuration file ["
                        + configurationFile + "] loaded.");
            }
        } else {
            // A missing configuration file path is fatal; there is no fallback to command-line
            // values and defaults alone.
            String message = classLogName
            + "::initConfig() - no configuration file was specified.";
            printCommandLineHelpMessage();
            throw new Exception(message);
        }

        // perform internal configuration
        if (!performInternalConfiguration()) {
            String message = classLogName
            + "::initConfig() - unable to perform internal configuration.";
            printCommandLineHelpMessage();
            throw new Exception(message);
        }

        
        // check for missing/wrong parameters
        if(!checkConfiguration()){
            String message = classLogName
            + "::initConfig() - configuration check failed.";
            printCommandLineHelpMessage();
            throw new Exception(message);
        } else {
            logger.info(classLogName + "::initConfig() - configuration check passed.");
        }

        // print configuration
        logConfiguration(Level.INFO);

        logger.info(classLogName + "::initConfig() - configuration complete.");
        return retStatus;
        
    } // end initConfig
    
    
    
    /**
     * Perform rules manager specific configuration.
     *
     * @return true is successful, false otherwise.
     */
    private boolean performInternalConfiguration(){
      // Database setup comes first, and its failure stops everything. Each later problem is logged
      // and ends the method with false at once, so only the first error found is reported.
      boolean retStatus = true;
      
      // configure database
      retStatus = configureDB();
      if(!retStatus){
        return false;
      }
      // The literal value NULL is taken to mean the mode option was not given.
      String modeString = getString("rulesmanager.mode");
      if (modeString.equals("NULL")) {
          logger.error("option mode is mandatory");
          return false;
      }
      
      // A missing date makes checkDate throw IllegalArgumentException, which shares the catch
      // below with unknown mode names; badly formed date text throws ParseException instead.
      try{
        
        // An unknown mode name makes valueOf throw IllegalArgumentException, which is logged below.
        mode = RulesManagerMode.valueOf(modeString);
        
        // WRITE needs a rules file that differs from its default, plus a start and stop date.
        // Start and stop on the same day give equal noon timestamps, so the >= test below rejects
        // them.
        if (mode.equals(RulesManagerMode.WRITE)) {
            String rulesFile = getString("rulesmanager.file");
            if (rulesFile.equals(getDefaultString("rulesmanager.file"))) {
                logger.error("No rules file specified");
                return false;
            }
            startDate = checkDate("rulesmanager.start", "start date");
            stopDate = checkDate("rulesmanager.stop", "stop date");
            //interval must be > 0
            if (startDate.getTime() >= stopDate.getTime()) {
                logger.error("Start date must be before stop date");
                return false;
            }
        } else if (mode.equals(RulesManagerMode.CHECK)) {
            // CHECK and READ take a single day from rulesmanager.date and leave startDate and
            // stopDate null.
            date = checkDate("rulesmanager.date", "date");
        } else if (mode.equals(RulesManagerMode.READ)) {
            date = checkDate("rulesmanager.date", "date");
        } else if (mode.equals(RulesManagerMode.REMOVE)) {
            // REMOVE takes the same date range as WRITE but does not require a rules file.
            startDate = checkDate("rulesmanager.start", "start date");
            stopDate = checkDate("rulesmanager.stop", "stop date");
            //interval must be > 0
            if (startDate.getTime() >= stopDate.getTime()) {
                logger.error("Start date must be before stop date");
                return false;
            }
            
        }
        
      } catch (ParseException e) {
          logger.error(e.getMessage() + ": dates must be in the following format: " + DATE_FORMAT.toPattern());
          return false;
      } catch (IllegalArgumentException e) {
          logger.error(e.getMessage());
          return false;
      }
      
      // Every mode, including any not matched above, must also set rulesmanager.dpprefix to
      // something other than its default.
      String dpPrefix = getString("rulesmanager.dpprefix");
      
      if (dpPrefix.equals(getDefaultString("rulesmanager.dpprefix"))) {
          logger.error("No instrument specified");
          return false;
      }
      
      return retStatus;
    } // end performInternalConfiguration
    
    
    /**
     * Turns one date option into a Timestamp and uses getDefaultString as the marker for "not
     * given". A value equal to the default throws IllegalArgumentException, naming the option by
     * its readable label. A value longer than the pattern throws ParseException. Without that
     * check, SimpleDateFormat.parse(String) would accept a valid date followed by extra
     * characters, because it stops reading after the pattern.
     */
    private Timestamp checkDate(String paramName, String name) throws java.text.ParseException {
        String parValue = getString(paramName);
        if (parValue.equals(getDefaultString(paramName))) {
            throw new IllegalArgumentException("No " + name + " specified");
        }
        if (parValue.length() > DATE_FORMAT.toPattern().length()) {
            throw new ParseException("date string [" + parValue + "] too long", 0);
        }
        // shift to noon of the given day
        return new Timestamp(DATE_FORMAT.parse(parValue).getTime() + TimeUnit.HOURS.toMillis(12));
        
    }
    
    public Boolean isDebug() {
        return getBoolean("rulesmanager.debug");
    }
    
    
    public Timestamp getStartDate() {
        return startDate;
    }
    
    public Timestamp getStopDate() {
        return stopDate;
    }
    
    public Timestamp getDate() {
        return date;
    }
    
    public RulesManagerMode getMode() {
        return mode;
    }
    
    /**
     * Returns null when the option still equals its default, so callers can tell an unset
     * description apart. A value over 255 characters only produces a warning here and is returned
     * at full length.
     */
    public String getDescription() {
        String descMetakey = "rulesmanager.description";
        String description = getString("rulesmanager.description");
        if (description.length() > 255) {
            logger.warn("Description field too long, it will be truncated to 255 chars");
        }
        if (description.equals(getDefaultString(descMetakey))) {
            return null;
        }
        return description;
    }

    /**
     * Follows the same pattern as getDescription, with the warning limit at 64 characters.
     */
    public String getVersion() {
        String versionMetakey = "rulesmanager.rules.version";
        String version = getString("rulesmanager.rules.version");
        if (version.length() > 64) {
            logger.warn("Version field too long, it will be truncated to 64 chars");
        }
        if (version.equals(getDefaultString(versionMetakey))) {
            return null;
        }
        return version;
    }

    public boolean isUpdateVirtualProducts(){
        return getBoolean("rulesmanager.update.virtual.products");
    }
    
    
}
