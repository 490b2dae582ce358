/*
 * Checks DBConfiguration, which loads a meta configuration resource listing one program's options
 * and defaults, then layers the command line and an application properties file over it. The tests
 * cover precedence between these sources and which source a value came from. They also cover
 * rejected arguments and files, mandatory options, database setup against an in-memory H2
 * database, and help and version output. The last test covers the options each of the four meta
 * configurations must declare.
 */
package org.renvivel.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call writes a new file in the temporary folder, which the rule deletes after each test.
     */
    private File properties(String... lines) throws IOException {
        File file = folder.newFile();
        FileWriter writer = new FileWriter(file);
        for (String line : lines) {
            writer.write(line + "\n");
        }
        writer.close();
        return file;
    }

    @Test
    public void commandLineOverridesFileWhichOverridesDefault() throws Exception {
        // The command line is parsed before the file is loaded yet still wins, so precedence
        // follows the source, not the call order. --debug takes no value and sets
        // calselector.debug true, and --oca-rules-file sets calselector.oca.rules.file.
        DBConfiguration config = new DBConfiguration("CSMetaConfiguration.properties");
        assertTrue(config.parseCommandLine(new String[] { "--mode", "Raw2Raw", "--debug",
                "--oca-rules-file", "cmd.oca" }));
        assertTrue(config.loadApplicationProperties(properties("calselector.mode=Raw2Master",
                "calselector.max.files=7", "calselector.oca.rules.file=file.oca")));

        assertEquals("Raw2Raw", config.getString("calselector.mode"));
        assertEquals(8, config.getActualValueSource("calselector.mode"));
        assertEquals("cmd.oca", config.getString("calselector.oca.rules.file"));
        assertTrue(config.getBoolean("calselector.debug"));
        // max.files is set only in the file, input.files only by default, and
        // configuration.file.path nowhere. That last one therefore reports NO_SOURCE and is not
        // available.
        assertEquals(7, config.getInteger("calselector.max.files").intValue());
        assertEquals(DBConfiguration.APPLICATION_PROPERTIES_SOURCE,
                config.getActualValueSource("calselector.max.files"));
        assertFalse(config.getBoolean("calselector.ignore.certification"));
        assertEquals(DBConfiguration.DEFAULT_SOURCE, config.getActualValueSource("calselector.input.files"));
        assertEquals(config.getDefaultString("calselector.input.files"), config.getString("calselector.input.files"));
        assertFalse(config.valueAvailable("calselector.configuration.file.path"));
        assertEquals(DBConfiguration.NO_SOURCE, config.getActualValueSource("calselector.configuration.file.path"));
    }

    @Test
    public void badCommandLinesAndFiles() throws Exception {
        // parseCommandLine returns false for an unknown option, for an option missing its value,
        // and for a bare key given without dashes.
        assertFalse(new DBConfiguration("CSMetaConfiguration.properties").parseCommandLine(new String[] { "--nope" }));
        assertFalse(new DBConfiguration("CSMetaConfiguration.properties").parseCommandLine(new String[] { "--mode" }));
        assertFalse(new DBConfiguration("CSMetaConfiguration.properties")
                .parseCommandLine(new String[] { "calselector.mode", "Raw2Raw" }));
        // A missing properties file makes loading return false rather than throw.
        assertFalse(new DBConfiguration("CSMetaConfiguration.properties")
                .loadApplicationProperties(new File(folder.getRoot(), "missing.properties")));
    }

    /**
     * The constructor throws when the meta configuration resource cannot be found.
     */
    @Test(expected = MetaConfigurationError.class)
    public void missingMetaConfiguration() throws Exception {
        new DBConfiguration("NoSuchMetaConfiguration.properties");
    }

    @Test
    public void mandatoryOptionMissing() throws Exception {
        DBConfiguration config = new DBConfiguration("VPGMetaConfiguration.properties");
        File file = properties("vpg.db.url=jdbc:h2:mem:vpg");
        config.parseCommandLine(new String[] { "--config-file", file.getPath() });
        config.loadApplicationProperties(file);
        // The URL is set, but the dpprefixes option is still missing, so the check fails. After a
        // second parseCommandLine adds it, the check passes, so calls to parseCommandLine add to
        // each other.
        assertFalse(config.checkConfiguration());
        config.parseCommandLine(new String[] { "--dpprefixes", "XSHOO" });
        assertTrue(config.checkConfiguration());
    }

    @Test
    public void configureDBAgainstH2() throws Exception {
        // H2 in SQL Server mode, with catalogs ignored and names lower-cased, lets the program's
        // SQL run against an in-memory database.
        String url = "jdbc:h2:mem:cfg;MODE=MSSQLServer;IGNORE_CATALOGS=TRUE;DATABASE_TO_LOWER=TRUE";
        DBConfiguration config = new DBConfiguration("RMMetaConfiguration.properties");
        config.loadApplicationProperties(properties("rulesmanager.db.url=" + url));
        // Only the URL is given, so the username falls back to sa and the query timeout to a
        // positive default.
        assertTrue(config.configureDB());
        assertEquals(url, config.getDbUrl());
        assertEquals("sa", config.getDbUsername());
        assertTrue(config.getJdbcTemplate().getQueryTimeout() > 0);
        // Running SELECT 1 inside the transaction template proves that both Spring templates share
        // a working connection.
        Integer one = config.getTransactionTemplate().execute(
                status -> config.getJdbcTemplate().queryForObject("SELECT 1", Integer.class));
        assertEquals(1, one.intValue());

        // An explicit query timeout of 0 makes configureDB return false.
        DBConfiguration noTimeout = new DBConfiguration("RMMetaConfiguration.properties");
        noTimeout.loadApplicationProperties(properties("rulesmanager.db.url=" + url,
                "rulesmanager.db.query.timeout=0"));
        assertFalse(noTimeout.configureDB());
    }

    @Test
    public void helpAndVersion() throws Exception {
        DBConfiguration config = new DBConfiguration("RMMetaConfiguration.properties");
        // The print methods write to System.out. The finally block puts the original stream back
        // even if printing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            config.printCommandLineHelpMessage();
            config.printVersionMessage();
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString();
        // Help shows that --oca-rules-file takes a value and names rulesmanager.file, the property
        // it sets in this configuration.
        assertTrue(text, text.contains("--oca-rules-file <value>"));
        assertTrue(text, text.contains("rulesmanager.file"));
        assertTrue(text, text.contains("RulesManager 1.0"));
    }

    /** The options that the configurations and their programs read, with the defaults they test. */
    @Test
    public void metaConfigurationsHoldTheOptionsTheCodeReads() throws Exception {
        // Each row lists the meta file prefix, then the property prefix, then the option suffixes.
        // The lookups' results are not checked, so these calls fail the test only if a lookup
        // throws.
        String[][] programs = {
                { "CS", "calselector", "help", "version", "configuration.file.path", "debug", "mode",
                        "input.files", "input.file", "rh.url", "rh.credentials", "rh.staging.dir",
                        "max.files", "parallelize.queries", "oca.rules.file", "gnlt.enabled", "gnlt.host",
                        "gnlt.port", "gnlt.username", "gnlt.password", "ignore.certification" },
                { "RM", "rulesmanager", "help", "version", "configuration.file.path", "debug", "mode", "file",
                        "start", "stop", "date", "dpprefix", "description", "rules.version",
                        "update.virtual.products" },
                { "VPG", "vpg", "help", "version", "configuration.file.path", "debug", "start.date",
                        "stop.date", "dpprefixes.list", "oca.rules.file", "update.certified" },
                { "AH", "associationsharvester", "help", "version", "configuration.file.path", "debug",
                        "science.directories", "calib.directory", "output.mode", "output.directory",
                        "gen.calibs", "overwrite", "timeout" } };
        for (String[] program : programs) {
            DBConfiguration config = new DBConfiguration(program[0] + "MetaConfiguration.properties");
            for (int i = 2; i < program.length; i++) {
                config.getActualValueSource(program[1] + "." + program[i]);
            }
            // All four programs share the same five db options.
            for (String db : new String[] { "url", "username", "password", "driver", "query.timeout" }) {
                config.getActualValueSource(program[1] + ".db." + db);
            }
            assertFalse(config.getBoolean(program[1] + ".help"));
            assertNull(config.getString(program[1] + ".configuration.file.path"));
        }
        // Some defaults are spelled as strings, such as NULL for the RulesManager mode and LAST
        // and NOW for the VPG dates.
        DBConfiguration rm = new DBConfiguration("RMMetaConfiguration.properties");
        assertEquals("NULL", rm.getString("rulesmanager.mode"));
        rm.parseCommandLine(new String[] { "--oca-rules-file", "r.oca" });
        assertEquals("r.oca", rm.getString("rulesmanager.file"));
        DBConfiguration vpg = new DBConfiguration("VPGMetaConfiguration.properties");
        assertEquals("LAST", vpg.getString("vpg.start.date"));
        assertEquals("NOW", vpg.getString("vpg.stop.date"));
        assertEquals("Raw2Master", new DBConfiguration("CSMetaConfiguration.properties").getString("calselector.mode"));
    }
}
