package org.renvivel.calselector;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * An in-memory H2 database loaded with schema.sql and the test data of one instrument (XSHOO).
 */
public class TestDatabase {

	public final String url;

	public final JdbcTemplate jdbcTemplate;

	public TestDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between JdbcTemplate's short-lived
		// connections. The random name keeps instances apart.
		this("mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
	}

	/** A database in a file of the folder, for a program run in another JVM */
	public TestDatabase(File folder) throws Exception {
		// AUTO_SERVER lets a program in another JVM open the same database file.
		this(new File(folder, "calselector-db").getAbsolutePath() + ";AUTO_SERVER=TRUE");
	}

	private TestDatabase(String name) throws Exception {
		// Written into the configuration files, so the programs under test reach this same
		// database.
		url = "jdbc:h2:" + name + ";MODE=MSSQLServer;IGNORE_CATALOGS=TRUE;DATABASE_TO_LOWER=TRUE";
		jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(url, "sa", ""));
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			// The schema must load before the instrument's data.
			for (String script : new String[] { "/schema.sql", "/xshoo.sql" }) {
				try (Reader reader = new InputStreamReader(TestDatabase.class.getResourceAsStream(script), "UTF-8")) {
					RunScript.execute(conn, reader);
				}
			}
		}
	}

	/** The rules of the test instrument */
	public static String rules() throws Exception {
		return FileUtils.readFileToString(rulesFile(), "UTF-8");
	}

	public static File rulesFile() throws Exception {
		return new File(TestDatabase.class.getResource("/xshoo.oca").toURI());
	}

	/** Writes a configuration file of a program, whose options start with prefix, with this database */
	public File configFile(File folder, String prefix, String... lines) throws Exception {
		File file = new File(folder, prefix + ".properties");
		// For example the prefix "vpg" gives the key vpg.db.url.
		StringBuilder text = new StringBuilder(prefix + ".db.url=" + url + "\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		FileUtils.writeStringToFile(file, text.toString(), "UTF-8");
		return file;
	}
}
