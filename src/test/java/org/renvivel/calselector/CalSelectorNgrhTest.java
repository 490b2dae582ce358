/*
 * For each test, starts a request handler process from stubs/RequestHandlerStub.java on a free
 * port, seeded with credentials and four SAF entities. CalSelector then runs against it in
 * Raw2Master mode with NGRH input. What the handler stores is read back through its /dump page:
 * after a run each entity holds a state, folder, type and a line per associated file. Wrong
 * credentials or a port nobody listens on must end the run with ApplicationException and leave the
 * dump unchanged.
 */
package org.renvivel.calselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.calselector.config.CSConfiguration;

/**
 * Runs CalSelector with its input files from the request handler stand-in
 * (stubs/RequestHandlerStub.java), started in its own JVM.
 */
public class CalSelectorNgrhTest {

	private static final String SCIENCE = "XSHOO.2012-03-04T05:06:07.890";
	private static final String SCIENCE2 = "XSHOO.2012-03-04T05:16:07.890";
	private static final String IFU = "XSHOO.2012-03-05T01:00:00.000";
	private static final String UNKNOWN = "XSHOO.2012-01-01T00:00:00.000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestDatabase db;
	private Process stub;
	private int port;

	/**
	 * Port 0 lets the system pick a free port, which is closed again before return so the handler
	 * can bind it; the second test also uses a fresh one as a port with no listener.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void startStandIn() throws Exception {
		db = new TestDatabase();
		port = freePort();
		// Launches the source file directly with the current JDK's java, passing the port,
		// credentials and entity names as arguments; its output goes to stub.log in the temporary
		// folder.
		stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				new File("stubs/RequestHandlerStub.java").getAbsolutePath(), String.valueOf(port), "user:pass",
				"SAF+" + SCIENCE, "SAF+" + SCIENCE2, "SAF+" + IFU, "SAF+" + UNKNOWN)
				.redirectErrorStream(true).redirectOutput(folder.newFile("stub.log")).start();
		// Polls /dump every 100 ms until it answers; after 300 tries, about 30 seconds, or once
		// the process has exited, the test fails instead of waiting forever.
		for (int i = 0; dump() == null; i++) {
			if (i == 300 || !stub.isAlive()) {
				fail("The request handler stand-in did not start");
			}
			Thread.sleep(100);
		}
	}

	@After
	public void stopStandIn() throws Exception {
		// Waiting after destroy ensures the process has exited before the temporary folder holding
		// its log is removed.
		stub.destroy();
		stub.waitFor();
	}

	/** What the stand-in holds by entity name: its attributes line, then a line per file; null if it does not answer */
	private Map<String, String> dump() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/dump").openConnection();
			Map<String, String> entities = new TreeMap<String, String>();
			// The text is split before each newline that is followed by SAF, so each block is one
			// entity. The key is the block's first word, and the value is the block trimmed with
			// one newline put back. Any failure, such as a refused connection, returns null, which
			// setup reads as not answering yet.
			for (String block : IOUtils.toString(conn.getInputStream(), "UTF-8").split("\n(?=SAF)")) {
				entities.put(block.split("[ \n]", 2)[0], block.trim() + "\n");
			}
			return entities;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes a configuration file with NGRH input, the given handler URL, Base64 of the
	 * credentials and the temporary folder as staging directory. It then calls CalSelector's
	 * private process method by reflection; the run counts only when that returns true.
	 */
	private void run(String credentials, int rhPort) throws Exception {
		CSConfiguration config = new CSConfiguration();
		config.initConfig(new String[] { "--oca-rules-file", TestDatabase.rulesFile().getPath(), "--config-file",
				db.configFile(folder.getRoot(), "calselector", "calselector.input.files=NGRH",
						"calselector.rh.url=http://localhost:" + rhPort,
						"calselector.rh.credentials=" + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")),
						"calselector.rh.staging.dir=" + folder.getRoot().getPath(), "calselector.mode=Raw2Master")
						.getPath() });
		CalSelector calSelector = new CalSelector(config);
		Method process = CalSelector.class.getDeclaredMethod("process");
		process.setAccessible(true);
		try {
			assertEquals(true, process.invoke(calSelector));
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Each expected line is checked as a substring of the entity block, so neither line order nor
	 * unlisted lines matter.
	 */
	private static void assertHolds(String entity, String... lines) {
		for (String line : lines) {
			assertTrue(entity, entity.contains(line));
		}
	}

	@Test
	public void associatesTheDatasetsOfTheRequestHandler() throws Exception {
		run("user:pass", port);
		Map<String, String> dump = dump();
		// SCIENCE2 no longer has a key of its own, while it is listed below as a file of SCIENCE's
		// entity; keys come in TreeMap string order.
		assertEquals("[SAF+" + UNKNOWN + ", SAF+" + SCIENCE + ", SAF+" + IFU + "]", dump.keySet().toString());
		String xml = new File(folder.getRoot(), SCIENCE + ".xml").getPath();
		// In the expected lines, rank 0 holds the science files, 1 the masters and 2 the
		// association tree in the staging folder. Files with permission NOT_FOUND carry size 0 and
		// their bare id as name and URI.
		assertHolds(dump.get("SAF+" + SCIENCE),
				"SAF+" + SCIENCE + " state=SUCCESS folder=data_with_processed_calibs type=data_with_processed_calibs\n",
				"fileID=" + SCIENCE2 + " nameSpace=SAF fileName=" + SCIENCE2 + ".fits fileURI=/SAF/" + SCIENCE2 + "/"
						+ SCIENCE2 + ".fits size=5000 rank=0 type=SCIENCE permission= status=ACTIVE\n",
				"fileID=" + SCIENCE + " nameSpace=SAF fileName=" + SCIENCE + " fileURI=" + SCIENCE
						+ " size=0 rank=0 type=SCIENCE permission=NOT_FOUND status=ACTIVE\n",
				"fileID=XSHOO.2012-03-01T12:00:00.000 nameSpace=SAF fileName=XSHOO.2012-03-01T12:00:00.000.fits "
						+ "fileURI=/SAF/XSHOO.2012-03-01T12:00:00.000/XSHOO.2012-03-01T12:00:00.000.fits size=1200 "
						+ "rank=1 type=MASTER_BIAS permission= status=ACTIVE\n",
				"fileID=XSHOO.2012-03-02T13:00:00.000 nameSpace=SAF fileName=XSHOO.2012-03-02T13:00:00.000 "
						+ "fileURI=XSHOO.2012-03-02T13:00:00.000 size=0 rank=1 type=MASTER_FLAT permission=NOT_FOUND",
				"fileID=" + SCIENCE + ".AT nameSpace=STAGING fileName=" + SCIENCE + ".xml fileURI=" + xml + " size="
						+ new File(xml).length() + " rank=2 type=ASSOCIATION_TREE permission= status=ACTIVE\n");
		assertHolds(dump.get("SAF+" + IFU), "SAF+" + IFU + " state=CANCELLED folder=data_with_raw_calibs",
				"fileID=" + IFU + ".AT nameSpace=STAGING", "fileID=" + IFU + " nameSpace=SAF");
		assertHolds(dump.get("SAF+" + UNKNOWN), "SAF+" + UNKNOWN + " state=INPROGRESS folder=NONE type=NONE\n",
				"fileID=" + UNKNOWN + ".AT nameSpace=STAGING",
				"rank=0 type=UNKNOWN_CATEGORY permission=NOT_FOUND status=ACTIVE\n");

		// files of an earlier run that this one does not give again
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/dataEntities/SAF+" + IFU
				+ "/files").openConnection();
		// Posts two files, OLD and OLD.AT, to the IFU entity as comma-separated parallel form
		// fields under basic authorization; the handler must answer 201.
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()));
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("fileID=OLD,OLD.AT&nameSpace=SAF,STAGING&fileName=OLD,OLD.xml&fileURI=OLD,OLD.xml&size=0,0"
					+ "&rank=1,2&type=MASTER_BIAS,ASSOCIATION_TREE").getBytes());
		}
		assertEquals(201, conn.getResponseCode());
		// The second run must leave everything as the first did, except that the two posted files,
		// which this run does not give again, now show status CANCELLED.
		run("user:pass", port);
		dump.put("SAF+" + IFU, dump.get("SAF+" + IFU) + "  fileID=OLD nameSpace=SAF fileName=OLD fileURI=OLD size=0 rank=1 "
				+ "type=MASTER_BIAS permission= status=CANCELLED\n  fileID=OLD.AT nameSpace=STAGING fileName=OLD.xml "
				+ "fileURI=OLD.xml size=0 rank=2 type=ASSOCIATION_TREE permission= status=CANCELLED\n");
		assertEquals(dump, dump());
	}

	@Test
	public void wrongCredentialsOrNoRequestHandlerEndTheRun() throws Exception {
		Map<String, String> before = dump();
		// Both a refused login and a port with no listener must raise ApplicationException, and
		// comparing with the earlier dump shows nothing was written.
		assertThrows(ApplicationException.class, () -> run("user:wrong", port));
		assertThrows(ApplicationException.class, () -> run("user:pass", freePort()));
		assertEquals(before, dump());
	}
}
