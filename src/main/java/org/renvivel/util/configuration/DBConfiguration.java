package org.renvivel.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Configuration of a program that works on a database.
 * <p>
 * The options are described by a meta-configuration, a properties file in the class path. For
 * each option <code>name</code> it holds:
 * <ul>
 * <li><code>name.default</code>: the default value; an option without a default is mandatory,</li>
 * <li><code>name.switch</code>: the command-line switch, if the option can be given there,</li>
 * <li><code>name.value</code>: <code>false</code> for a switch that takes no value and sets the
 * option to <code>true</code> (default <code>true</code>),</li>
 * <li><code>name.help</code>: the help text.</li>
 * </ul>
 * and, for the program, <code>meta.program.name</code>, <code>meta.program.version</code> and
 * <code>meta.db.options</code>, the prefix of the database options (<code>.url</code>,
 * <code>.username</code>, <code>.password</code>, <code>.driver</code>,
 * <code>.query.timeout</code>).
 * <p>
 * A value given on the command line overrides one of the application properties file, which
 * overrides the default.
 */
public class DBConfiguration {

    private static Logger logger = Logger.getLogger(DBConfiguration.class);

    /** Source of an option without a value */
    public static final int NO_SOURCE = 0;

    /** Source of a value from the meta-configuration */
    public static final int DEFAULT_SOURCE = 2;

    /** Source of a value from the application properties file */
    public static final int APPLICATION_PROPERTIES_SOURCE = 4;

    /** Source of a value from the command line */
    public static final int COMMAND_LINE_SOURCE = 8;

    /**
     * Keys with this prefix describe the program, not an option, and are skipped when the options
     * are built.
     */
    private static final String META_PREFIX = "meta.";

    /**
     * One option, assembled from its .default, .switch, .value and .help entries. A null
     * defaultValue makes it mandatory. The field defaults cover entries that are absent.
     */
    private static class Option {
        String name;
        String defaultValue;
        String commandLineSwitch;
        boolean takesValue = true;
        String help = "";
    }

    private String programName;

    private String programVersion;

    private String dbOptionsPrefix;

    /**
     * Sorted by name, so help, checks and logging list the options alphabetically. Two switch
     * mappings are resolved in this order as well.
     */
    private SortedMap<String, Option> options = new TreeMap<String, Option>();

    /**
     * Values by option name for each source. getString checks the command line first, then these,
     * then the default.
     */
    private Map<String, String> applicationValues = new HashMap<String, String>();

    private Map<String, String> commandLineValues = new HashMap<String, String>();

    private JdbcTemplate jdbcTemplate;

    private TransactionTemplate transactionTemplate;

    /**
     * @param metaConfigurationPath the name of the meta-configuration in the class path
     */
    public DBConfiguration(String metaConfigurationPath) throws MetaConfigurationError {
        Properties meta = new Properties();
        // Returns null when the resource is absent, hence the check below.
        InputStream in = DBConfiguration.class.getClassLoader().getResourceAsStream(metaConfigurationPath);
        if (in == null) {
            throw new MetaConfigurationError("meta-configuration [" + metaConfigurationPath
                    + "] not found in the class path");
        }
        try {
            meta.load(in);
            in.close();
        } catch (IOException e) {
            throw new MetaConfigurationError("unable to read meta-configuration [" + metaConfigurationPath + "]", e);
        }

        programName = meta.getProperty(META_PREFIX + "program.name");
        programVersion = meta.getProperty(META_PREFIX + "program.version");
        dbOptionsPrefix = meta.getProperty(META_PREFIX + "db.options");
        for (String key : meta.stringPropertyNames()) {
            if (key.startsWith(META_PREFIX)) {
                continue;
            }
            // Splits at the last dot. For example, "db.url.default" gives name "db.url" and
            // attribute "default". A key without a dot, such as "help", gives the empty name "".
            int dot = key.lastIndexOf('.');
            String name = key.substring(0, Math.max(dot, 0));
            String attribute = key.substring(dot + 1);
            String value = meta.getProperty(key);
            Option option = options.get(name);
            // The first entry for a name creates the option. Later entries fill in its other
            // attributes, in any order.
            if (option == null) {
                option = new Option();
                option.name = name;
                options.put(name, option);
            }
            if (attribute.equals("default")) {
                option.defaultValue = value;
            } else if (attribute.equals("switch")) {
                option.commandLineSwitch = value;
            } else if (attribute.equals("value")) {
                // Boolean.parseBoolean: any text other than "true", ignoring case, is false.
                option.takesValue = Boolean.parseBoolean(value);
            } else if (attribute.equals("help")) {
                option.help = value;
            } else {
                // A misspelt attribute stops construction; it is not ignored.
                throw new MetaConfigurationError("unknown entry [" + key + "] in meta-configuration ["
                        + metaConfigurationPath + "]");
            }
        }
    }

    /**
     * Reads the switches of the command line, each followed by its value if it takes one.
     *
     * @return false if a switch is unknown or lacks its value
     */
    public boolean parseCommandLine(String[] arguments) {
        // When two options share a switch, the one later in name order wins, because it is put
        // last.
        Map<String, Option> bySwitch = new HashMap<String, Option>();
        for (Option option : options.values()) {
            if (option.commandLineSwitch != null) {
                bySwitch.put(option.commandLineSwitch, option);
            }
        }
        for (int i = 0; i < arguments.length; i++) {
            // Every argument must be a known switch. A value with no switch before it is reported
            // as unknown.
            Option option = bySwitch.get(arguments[i]);
            if (option == null) {
                logger.error("unknown command line argument [" + arguments[i] + "]");
                // Stops at the first bad argument. Values read before it stay in
                // commandLineValues.
                return false;
            }
            if (!option.takesValue) {
                // A flag stores the text "true", which getBoolean reads back.
                commandLineValues.put(option.name, "true");
            } else if (i + 1 < arguments.length) {
                // The next argument is taken as the value even if it looks like a switch. For
                // example, "-u -p" sets -u to "-p".
                commandLineValues.put(option.name, arguments[++i]);
            } else {
                logger.error("command line switch " + arguments[i] + " needs a value");
                return false;
            }
        }
        return true;
    }

    public void printCommandLineHelpMessage() {
        StringBuilder message = new StringBuilder("Usage: " + programName + " [options]\n");
        for (Option option : options.values()) {
            String usage = option.commandLineSwitch == null ? "(configuration file only)"
                    : option.commandLineSwitch + (option.takesValue ? " <value>" : "");
            // %-30s pads the usage to 30 characters so the option names line up. A longer usage
            // pushes the name to the right.
            message.append(String.format("  %-30s %s%n", usage, option.name));
            message.append("      " + option.help);
            if (option.defaultValue == null) {
                message.append(" (mandatory)");
            } else if (option.takesValue && option.defaultValue.length() > 0) {
                message.append(" (default: " + option.defaultValue + ")");
            }
            message.append("\n");
        }
        System.out.print(message);
    }

    public void printVersionMessage() {
        System.out.println(programName + " " + programVersion);
    }

    /**
     * Reads option values from a properties file with the names of the meta-configuration.
     *
     * @return false if the file cannot be read
     */
    public boolean loadApplicationProperties(File file) {
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                // Closed even when load() fails.
                in.close();
            }
        } catch (IOException e) {
            logger.error("unable to read [" + file + "]: " + e.getMessage());
            // Values are copied only after a full read, so a failed file leaves applicationValues
            // unchanged.
            return false;
        }
        for (String name : properties.stringPropertyNames()) {
            // Unknown names are dropped, so getString never sees them. Loading a second file
            // overrides the names it shares with the first and keeps the others.
            if (options.containsKey(name)) {
                applicationValues.put(name, properties.getProperty(name));
            } else {
                logger.warn("unknown option [" + name + "] in [" + file + "] ignored");
            }
        }
        return true;
    }

    /**
     * @return false if a mandatory option has no value
     */
    public boolean checkConfiguration() {
        // Checking goes on after the first failure, so every missing mandatory option is logged in
        // one run.
        boolean retStatus = true;
        for (Option option : options.values()) {
            // An empty value counts as missing, even when it comes from the command line or the
            // file.
            if (option.defaultValue == null && !valueAvailable(option.name)) {
                logger.error("option " + option.name
                        + (option.commandLineSwitch == null ? "" : " (" + option.commandLineSwitch + ")")
                        + " is mandatory");
                retStatus = false;
            }
        }
        return retStatus;
    }

    public void logConfiguration(Level level) {
        for (Option option : options.values()) {
            logger.log(level, option.name + " = " + getString(option.name)
                    + " [source " + getActualValueSource(option.name) + "]");
        }
    }

    private Option getOption(String name) {
        Option option = options.get(name);
        if (option == null) {
            // Unchecked, because an unknown name here comes from the calling code, not from the
            // user's input.
            throw new IllegalArgumentException("option [" + name + "] is not in the meta-configuration");
        }
        return option;
    }

    /**
     * @return the value of the strongest source, or null if the option has none
     */
    public String getString(String name) {
        Option option = getOption(name);
        // containsKey, not a null check: an empty value given on the command line or in the file
        // still wins and hides the default.
        if (commandLineValues.containsKey(name)) {
            return commandLineValues.get(name);
        }
        if (applicationValues.containsKey(name)) {
            return applicationValues.get(name);
        }
        return option.defaultValue;
    }

    public Boolean getBoolean(String name) {
        // Boolean.valueOf is true only for "true", ignoring case. Null and any other text give
        // false.
        return Boolean.valueOf(getString(name));
    }

    public Integer getInteger(String name) {
        // Integer.valueOf throws NumberFormatException when the value is null or not numeric.
        return Integer.valueOf(getString(name));
    }

    public String getDefaultString(String name) {
        return getOption(name).defaultValue;
    }

    /**
     * @return true if the option has a non-empty value from any source
     */
    public boolean valueAvailable(String name) {
        String value = getString(name);
        // An empty string counts as no value.
        return value != null && value.length() > 0;
    }

    /**
     * @return COMMAND_LINE_SOURCE, APPLICATION_PROPERTIES_SOURCE, DEFAULT_SOURCE or NO_SOURCE
     */
    public int getActualValueSource(String name) {
        Option option = getOption(name);
        if (commandLineValues.containsKey(name)) {
            return COMMAND_LINE_SOURCE;
        }
        if (applicationValues.containsKey(name)) {
            return APPLICATION_PROPERTIES_SOURCE;
        }
        // Same order as getString, so the logged source matches the logged value. An empty default
        // still reports DEFAULT_SOURCE.
        return option.defaultValue == null ? NO_SOURCE : DEFAULT_SOURCE;
    }

    /**
     * Builds the data source, the JdbcTemplate and the TransactionTemplate from the database
     * options.
     *
     * @return false if the options do not make a database connection setup
     */
    public boolean configureDB() {
        try {
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            // DriverManagerDataSource opens a new connection for each request and does not pool
            // connections.
            dataSource.setDriverClassName(getString(dbOptionsPrefix + ".driver"));
            dataSource.setUrl(getDbUrl());
            dataSource.setUsername(getDbUsername());
            dataSource.setPassword(getDbPassword());
            // A missing or non-numeric timeout throws NumberFormatException. The catch below turns
            // that into a false return.
            int queryTimeout = getInteger(dbOptionsPrefix + ".query.timeout");
            // The timeout is in seconds for JdbcTemplate. Zero would mean no limit, so it is
            // rejected.
            if (queryTimeout <= 0) {
                logger.error("option " + dbOptionsPrefix + ".query.timeout must be above zero");
                return false;
            }
            // The templates are built only after every check has passed, so on failure the fields
            // keep their earlier values.
            jdbcTemplate = new JdbcTemplate(dataSource);
            jdbcTemplate.setQueryTimeout(queryTimeout);
            // Both templates use the one data source, so statements run through jdbcTemplate
            // inside the TransactionTemplate join its transaction.
            transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        } catch (RuntimeException e) {
            logger.error("unable to configure the database: " + e.getMessage());
            return false;
        }
        return true;
    }

    public String getDbUrl() {
        return getString(dbOptionsPrefix + ".url");
    }

    public String getDbUsername() {
        return getString(dbOptionsPrefix + ".username");
    }

    public String getDbPassword() {
        return getString(dbOptionsPrefix + ".password");
    }

    /**
     * Null until configureDB() has succeeded.
     */
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }
}
