/*
 * Writes real FITS files and plain-text .hdr headers into a temporary folder and reads them back
 * through OCAFileFactory. It checks the value types of the cards, which files are skipped, the
 * recursive search, and that no file handle stays open. writeFits is public and static so that
 * other tests build their input files the same way.
 */
package org.renvivel.oca.fits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCAFileFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a FITS file; more HIERARCH ESO keywords with string values come in pairs. */
    public static void writeFits(File file, String dprCatg, double mjdObs, String... keysAndValues) throws Exception {
        // Turns on HIERARCH support in the library before any long keyword is added.
        FitsFactory.setUseHierarch(true);
        // A 1 by 1 int image keeps the file tiny; only the header matters.
        BasicHDU hdu = Fits.makeHDU(new int[1][1]);
        Header header = hdu.getHeader();
        header.addValue("INSTRUME", "XSHOOTER", "");
        header.addValue("MJD-OBS", mjdObs, "");
        header.addValue("HIERARCH.ESO.DPR.CATG", dprCatg, "");
        // An int card and a boolean card test how the factory types values that are not strings.
        header.addValue("HIERARCH.ESO.DET.WIN1.NX", 2048, "");
        header.addValue("HIERARCH.ESO.INS.LAMP1.ST", true, "");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            header.addValue("HIERARCH.ESO." + keysAndValues[i], keysAndValues[i + 1], "");
        }
        Fits fits = new Fits();
        fits.addHDU(hdu);
        BufferedFile out = new BufferedFile(file.getPath(), "rw");
        fits.write(out);
        // Closing flushes the buffered write before the test reads the file.
        out.close();
    }

    static String card(String image) {
        // Pads the card to the 80-character length of a FITS card, the form the .hdr files use
        // here.
        return String.format("%-80s", image);
    }

    /**
     * Keys files by DP.ID, which the factory takes from the file name without its extension, for
     * example deep for deep.fits.
     */
    private Map<String, OCAFile> byDpId(OCAFile[] files) throws Exception {
        Map<String, OCAFile> result = new TreeMap<String, OCAFile>();
        for (OCAFile f : files) {
            result.put(f.getKeywordValue("DP.ID"), f);
        }
        return result;
    }

    @Test
    public void readsFitsAndHdrHeadersAndSkipsOtherFiles() throws Exception {
        writeFits(folder.newFile("XSHOO.2012-03-04T05:06:07.890.fits"), "CALIB", 55990.25);
        Files.write(folder.newFile("XSHOO.2012-03-05T00:00:00.000.hdr").toPath(),
                (card("INSTRUME= 'XSHOOTER'") + "\n" + card("MJD-OBS =             55991.5") + "\n"
                        + card("HIERARCH ESO DPR CATG = 'SCIENCE '") + "\n" + card("END") + "\n").getBytes());
        Files.write(folder.newFile("notes.txt").toPath(), "not a header".getBytes());

        OCAFileFactory factory = new OCAFileFactory(folder.getRoot().getPath());
        ArrayList<OCAFile> read = new ArrayList<OCAFile>();
        ArrayList<File> skipped = new ArrayList<File>();
        // OBS.TARG.NAME is in no file, so it tests a requested keyword that is missing.
        factory.createOCAFiles(0, new String[] { "DPR.CATG", "DET.WIN1.NX", "INS.LAMP1.ST", "OBS.TARG.NAME" },
                null, read, skipped, true);

        // Only notes.txt is skipped; the .fits and .hdr files are both read.
        assertEquals(1, skipped.size());
        assertEquals("notes.txt", skipped.get(0).getName());
        Map<String, OCAFile> files = byDpId(read.toArray(new OCAFile[0]));
        assertEquals(2, files.size());

        Hashtable fits = files.get("XSHOO.2012-03-04T05:06:07.890").getCards();
        assertEquals("CALIB", fits.get("DPR.CATG"));
        // Integer cards become BigInteger, floats BigDecimal, booleans Boolean, and a missing
        // keyword an UndefinedFITSValue.
        assertEquals(new BigInteger("2048"), fits.get("DET.WIN1.NX"));
        // compareTo ignores scale while equals does not, and the scale read back is not fixed
        // here.
        assertEquals(0, new BigDecimal("55990.25").compareTo((BigDecimal) fits.get("MJD-OBS")));
        assertEquals(Boolean.TRUE, fits.get("INS.LAMP1.ST"));
        assertTrue(fits.get("OBS.TARG.NAME") instanceof UndefinedFITSValue);
        assertTrue(((String) fits.get("FILENAME")).endsWith(".fits"));
        assertTrue(((String) fits.get("LINKNAME")).endsWith(".fits"));
        // OLAS-ID holds the prefix of the DP.ID.
        assertEquals("XSHOO", fits.get("OLAS-ID"));

        Hashtable hdr = files.get("XSHOO.2012-03-05T00:00:00.000").getCards();
        assertEquals("SCIENCE", hdr.get("DPR.CATG"));
        assertEquals(0, new BigDecimal("55991.5").compareTo((BigDecimal) hdr.get("MJD-OBS")));
    }

    @Test
    public void recursiveSelectionFindsFilesInSubfolders() throws Exception {
        writeFits(folder.newFile("top.fits"), "CALIB", 55990.0);
        File sub = folder.newFolder("night", "raw");
        writeFits(new File(sub, "deep.fits"), "SCIENCE", 55990.5);

        OCAFileFactory factory = new OCAFileFactory(folder.getRoot().getPath());
        // Without recursive selection, only top.fits in the root folder is read.
        assertEquals(1, factory.createOCAFiles(0, new String[] { "DPR.CATG" }, null).length);

        factory.setRecursiveFileSelection();
        // The second file lies two levels down, under night and then raw.
        Map<String, OCAFile> files = byDpId(factory.createOCAFiles(0, new String[] { "DPR.CATG" }, null));
        assertEquals(2, files.size());
        assertEquals("SCIENCE", files.get("deep").getDprCatg());
    }

    /** The files of the folder that this process holds open */
    private List<String> openFiles() throws Exception {
        List<String> open = new ArrayList<String>();
        // Reads the links in /proc/self/fd, so this check needs a system with procfs, such as
        // Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                String target = Files.readSymbolicLink(fd).toString();
                if (target.startsWith(folder.getRoot().getPath())) {
                    open.add(target);
                }
            }
        }
        return open;
    }

    @Test
    public void readingHeadersLeavesNoFileOpen() throws Exception {
        String mjdObs = card("MJD-OBS =             55991.5") + "\n";
        Files.write(folder.newFile("good.hdr").toPath(), (mjdObs + card("END") + "\n").getBytes());
        // The header with MJD-OBS twice is refused and skipped, while the good one is read.
        Files.write(folder.newFile("duplicate.hdr").toPath(), (mjdObs + mjdObs + card("END") + "\n").getBytes());

        ArrayList<OCAFile> read = new ArrayList<OCAFile>();
        ArrayList<File> skipped = new ArrayList<File>();
        new OCAFileFactory(folder.getRoot().getPath()).createOCAFiles(0, new String[] { "MJD-OBS" }, null, read,
                skipped, true);

        assertEquals(1, read.size());
        assertEquals("duplicate.hdr", skipped.get(0).getName());
        // Neither the read file nor the refused one may leave a descriptor under the folder open.
        assertEquals(Collections.emptyList(), openFiles());
    }
}
