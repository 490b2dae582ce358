/*
 * Runs OcaExample end to end on FITS files written into a temporary folder. The rules classify the
 * files, group the science frames by INS.MODE and attach a master bias of the same mode. One .ab
 * file and one -A01.rb file must then appear for each group, complete or not.
 */
package org.renvivel.oca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.oca.fits.OCAFileFactoryTest;

public class OcaExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * SCIENCE frames become OBJECT and SCI_RAW, and CALIB frames with PRO.CATG MASTER_BIAS become
     * MASTER_BIAS. The where clause of the action demands a bias with the same INS.MODE as the
     * input file.
     */
    private static final String RULES =
            "if DPR.CATG == \"SCIENCE\" then { DO.CATG = \"OBJECT\"; DO.CLASS = \"SCI_RAW\"; }\n"
            + "if DPR.CATG == \"CALIB\" and PRO.CATG == \"MASTER_BIAS\" then\n"
            + "{ DO.CATG = \"MASTER_BIAS\"; DO.CLASS = \"MASTER_BIAS\"; }\n"
            + "select [INS.MODE] from DO.CATG == \"OBJECT\" execute SCIENCE_ACTION;\n"
            + "action SCIENCE_ACTION\n"
            + "{\n"
            + "    recipe xx_science { \"--kappa=5\"; }\n"
            + "    select frame as MASTER_BIAS from calibFiles\n"
            + "        where DO.CATG == \"MASTER_BIAS\" and INS.MODE == inputFile.INS.MODE;\n"
            + "    priority = 20;\n"
            + "}\n";

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void writesAnAbAndRbFilePerBlockWithItsCalibrations() throws Exception {
        File rules = folder.newFile("rules.oca");
        Files.write(rules.toPath(), RULES.getBytes());
        File raw = folder.newFolder("raw");
        File calib = folder.newFolder("calib");
        File out = folder.newFolder("out");
        File a1 = new File(raw, "XSHOO.2013-01-01T01:00:00.000.fits");
        File a2 = new File(raw, "XSHOO.2013-01-01T02:00:00.000.fits");
        File b = new File(raw, "XSHOO.2013-01-01T03:00:00.000.fits");
        File bias = new File(calib, "M.XSHOO.2012-12-31T12:00:00.000.fits");
        // The fractions of the MJDs are 1, 2 and 3 hours into the day the file names give, and the
        // bias sits at noon of the day before.
        OCAFileFactoryTest.writeFits(a1, "SCIENCE", 56293.0417, "INS.MODE", "A");
        OCAFileFactoryTest.writeFits(a2, "SCIENCE", 56293.0833, "INS.MODE", "A");
        OCAFileFactoryTest.writeFits(b, "SCIENCE", 56293.125, "INS.MODE", "B");
        OCAFileFactoryTest.writeFits(bias, "CALIB", 56292.5, "INS.MODE", "A", "PRO.CATG", "MASTER_BIAS");

        OcaExample.run(rules.getPath(), raw.getPath(), calib.getPath(), out.getPath());

        // a1 and a2 share mode A and form one group named after a1; b forms the other group alone,
        // so four files are written.
        String[] names = out.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("XSHOO.2013-01-01T01:00:00.000-A01.rb", "XSHOO.2013-01-01T01:00:00.000.ab",
                "XSHOO.2013-01-01T03:00:00.000-A01.rb", "XSHOO.2013-01-01T03:00:00.000.ab"), Arrays.asList(names));

        String abA = read(out, "XSHOO.2013-01-01T01:00:00.000.ab");
        assertTrue(abA.contains("RECIPE\t\txx_science"));
        assertTrue(abA.contains("COMPLETENESS\tCOMPLETE"));
        // Paths are written in canonical form, so the expected text uses getCanonicalPath.
        assertTrue(abA.contains(a1.getCanonicalPath() + "\tSCI_RAW"));
        assertTrue(abA.contains(a2.getCanonicalPath() + "\tSCI_RAW"));
        assertFalse(abA.contains(b.getName()));
        assertTrue(abA.contains("MCALIB\t\tREAL\t" + bias.getCanonicalPath() + "\tMASTER_BIAS"));
        assertTrue(abA.contains("PARAM\t\t--kappa=5"));

        String rbA = read(out, "XSHOO.2013-01-01T01:00:00.000-A01.rb");
        assertTrue(rbA.startsWith("recipe: xx_science"));
        assertTrue(rbA.contains("priority: 20"));
        // The rb file labels inputs with DO.CATG, OBJECT, where the ab file uses DO.CLASS,
        // SCI_RAW.
        assertTrue(rbA.contains(a2.getCanonicalPath() + " OBJECT"));
        assertTrue(rbA.contains(bias.getCanonicalPath() + " MASTER_BIAS"));

        String abB = read(out, "XSHOO.2013-01-01T03:00:00.000.ab");
        // No bias has mode B, so this group is incomplete and has no master calibration, yet both
        // of its files are still written.
        assertTrue(abB.contains("COMPLETENESS\tINCOMPLETE"));
        assertTrue(abB.contains(b.getCanonicalPath() + "\tSCI_RAW"));
        assertTrue(abB.contains("MCALIB\t\tNONE"));
        assertFalse(read(out, "XSHOO.2013-01-01T03:00:00.000-A01.rb").contains(bias.getName()));
    }
}
