/*
 * Builds the configuration for the vpg.* options on top of DBConfiguration, and initConfig must be
 * called with the program arguments before the getters are used. initConfig parses the command
 * line and loads the mandatory properties file. performInternalConfiguration then configures the
 * database and converts the vpg.start.date and vpg.stop.date options into fractional day counts
 * offset by Conversions.MJD_OF_EPOCH, stored in startMjdObs and stopMjdObs. The other getters read
 * options directly from the superclass store.
 */
package org.renvivel.calselector.config;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.util.configuration.DBConfiguration;
import org.renvivel.util.configuration.MetaConfigurationError;
import org.renvivel.util.misc.Conversions;

public class VPGConfiguration extends DBConfiguration {
    
    final static Logger logger = Logger.getLogger(VPGConfiguration.class);
    
    private final static String classLogName = "VPGConfiguration";
    
    private static final String META_CONFIGURATION_PATH = "VPGMetaConfiguration.properties";
    
    /**
     * Keeps the default lenient setting, so out-of-range fields roll over rather than fail;
     * parsing uses the JVM's default time zone, and HH is the 24-hour field.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Fractional day count produced by dateToMjdObs or millisToMjdObs; it stays 0.0 until
     * performInternalConfiguration has run.
     */
    private double startMjdObs;
    
    private double stopMjdObs;
    
    /**
     * Main constructor
     */
    public VPGConfiguration() throws NullPointerException, MetaConfigurationError {
        super(META_CONFIGURATION_PATH);
    }
    
    /**
     * Follows the same order as RMConfiguration.initConfig. Help and version exit with status 0, a
     * missing or unloadable properties file is fatal, and every failure throws, so 0 is the only
     * status ever returned.
     */
    public  int initConfig(String[] arguments) throws Exception {
        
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
        
        if (getBoolean("vpg.help")){
            printCommandLineHelpMessage();
            System.exit(0);
        }
        
        // print version message
        if (getBoolean("vpg.version")){
            printVersionMessage();
            System.exit(0);
        }
        
        // load application properties
        if (valueAvailable("vpg.configuration.file.path")) {
            File configurationFile =
                    new File(getString("vpg.configuration.file.path"));
            if (!loadApplicationProperties(configurationFile)) {
                String message = classLogName + "::initConfig() - unable to configure from file ["
                        + configurationFile + "].";
                throw new Exception(message);
            } else {
                logger.info(classLogName + "::initConfig() - configuration file ["
                        + configurationFile + "] loaded.");
            }
        } else {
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
     * Perform virtual product generator specific configuration.
     *
     * @return true is successful, false otherwise.
     */
    private boolean performInternalConfiguration(){
                
        // A database failure returns at once. A bad start date only clears retStatus, so the stop
        // date is still parsed, and both errors can be logged in one run.
        boolean retStatus = true;
        
        //configure database
        retStatus = configureDB();
        if(!retStatus){
            return false;
        }
        
        String startDate = getString("vpg.start.date");
        // LAST means the same local clock time one calendar day earlier; Calendar.add keeps the
        // time of day across daylight-saving changes, so the gap is not always exactly 24 hours.
        if("LAST".equals(startDate)) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, (-1));
            startMjdObs = millisToMjdObs(cal.getTimeInMillis());
        }
        else {
            try {
                startMjdObs = dateToMjdObs(startDate);
            } catch (ParseException e) {
                logger.error(e.getMessage());
                retStatus = false;
            }
        }
        
        // NOW is resolved from the clock at the moment configuration runs.
        String stopDate = getString("vpg.stop.date");
        if("NOW".equals(stopDate)) {
            // one hour before now
            stopMjdObs = millisToMjdObs(System.currentTimeMillis() - 3600 * 1000);
        }
        else {
            try {
                stopMjdObs = dateToMjdObs(stopDate);
            } catch (ParseException e) {
                logger.error(e.getMessage());
                retStatus = false;
            }
        }
        
        return retStatus;
    }
    
    /**
     * Converts milliseconds since the Unix epoch to days and adds the epoch's day offset. millis
     * is held as a double so the division keeps the fraction; for example, 43200000 ms adds 0.5
     * days.
     */
    private double dateToMjdObs(String dateString) throws ParseException {
        double millis = DATE_FORMAT.parse(dateString).getTime();
        return Conversions.MJD_OF_EPOCH + (millis / 86400000.0);
    }
    
    /**
     * Applies the same formula to a millisecond count that is already known; dividing the long by
     * a double literal also keeps the fraction.
     */
    private double millisToMjdObs(long millis) {
        return Conversions.MJD_OF_EPOCH + (millis / 86400000.0);
    }
    
    public Boolean isDebug() {
        return getBoolean("vpg.debug");
    }
    
    public double getStartMjdObs() {
        return startMjdObs;
    }
    
    public double getStopMjdObs() {
        return stopMjdObs;
    }
    
    /**
     * Splits on commas only, without trimming: "A, B" yields "A" and " B", and an empty value
     * yields a one-element list holding an empty string. Arrays.asList returns a fixed-size list,
     * so callers cannot add or remove entries.
     */
    public List<String> getDpPrefixes() {
        return Arrays.asList(getString("vpg.dpprefixes.list").split(","));
    }
    
    /**
     * Option key shared by isOcaRulesFileSpecified and getOcaRulesFile.
     */
    private static String OCA_RULES_FILE_OPTION_NAME = "vpg.oca.rules.file";
    
    public boolean isOcaRulesFileSpecified() {
        // True only when the value comes from the command line. A default or any other source counts
        // as not specified.
        if(getActualValueSource(OCA_RULES_FILE_OPTION_NAME) == COMMAND_LINE_SOURCE) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the current value even when it did not come from the command line;
     * isOcaRulesFileSpecified tells the two cases apart.
     */
    public String getOcaRulesFile() {
        return getString(OCA_RULES_FILE_OPTION_NAME);
    }
    
}
