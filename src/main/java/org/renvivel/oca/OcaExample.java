package org.renvivel.oca;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Enumeration;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.NullEnumeration;
import org.renvivel.oca.backend.ABFileWriter;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.RBFileWriter;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.OcaParser;

/**
 * The OCA library on files: parses a rules file, reads the FITS and HDR headers of the raw files
 * of one folder and of the calibration files of another, classifies, organizes and associates
 * them, and writes one AB and one RB file per association block into an output folder.
 *
 * Usage: OcaExample &lt;rules file&gt; &lt;raw folder&gt; &lt;calib folder&gt; &lt;output folder&gt;
 */
public class OcaExample {

	/**
	 * Shared by run() and main(); main reports any failure through it.
	 */
	static Logger logger = Logger.getLogger(OcaExample.class);

	/**
	 * @return the association blocks, as written
	 */
	public static AssociationBlock[] run(String rulesFile, String rawDir, String calibDir, String outDir)
	throws Exception {
		// Parse first: the keyword list taken from the rules decides what is read from every
		// header.
		ASTStart start;
		Reader reader = new FileReader(rulesFile);
		// The reader is closed even when parsing throws.
		try {
			start = new OcaParser(reader).Start();
		} finally {
			reader.close();
		}

		// Only the keywords that the rules read are taken from the headers.
		String[] keywords = start.getRequestedData();
		OCAFile[] rawFiles = new OCAFileFactory(rawDir).createOCAFiles(0, keywords, null);
		OCAFile[] calibFiles = new OCAFileFactory(calibDir).createOCAFiles(0, keywords, null);

		// The calibration files are classified too, so that the rules may select them by their
		// meta keywords and the writers find their DO.CATG and DO.CLASS.
		start.classify(rawFiles);
		start.classify(calibFiles);
		// Only the raw files are organized into groups; the calibration files are just offered to
		// associate().
		AssociationBlock[] blocks = start.associate(start.organize(rawFiles), rawFiles, calibFiles);

		ABFileWriter abWriter = new ABFileWriter(outDir);
		RBFileWriter rbWriter = new RBFileWriter(outDir);
		// Each block gets its AB file before its RB file. A write that throws stops the run, and
		// the files of earlier blocks stay in the output folder.
		for (AssociationBlock block : blocks) {
			block.accept(abWriter);
			block.accept(rbWriter);
		}
		return blocks;
	}

	public static void main(String[] args) {
		// Exactly four arguments, with no options.
		if (args.length != 4) {
			System.err.println("Usage: OcaExample <rules file> <raw folder> <calib folder> <output folder>");
			System.exit(1);
		}
		// Starts at 1: args[0] is the rules file, and it is only checked when run() opens it.
		for (int i = 1; i < args.length; i++) {
			if (!new File(args[i]).isDirectory()) {
				System.err.println("Not a folder: " + args[i]);
				System.exit(1);
			}
		}
		// Warnings go to the console, unless log4j was configured by the user.
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		// log4j returns a NullEnumeration when the root logger has no appender.
		if (appenders instanceof NullEnumeration) {
			Logger.getRootLogger().addAppender(
					new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));
			// The level is set only with the appender added here, so a user configuration keeps
			// its own level.
			Logger.getRootLogger().setLevel(Level.WARN);
		}
		try {
			AssociationBlock[] blocks = run(args[0], args[1], args[2], args[3]);
			System.out.println(blocks.length + " association block(s) written to " + args[3]);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			System.exit(1);
		}
	}
}
