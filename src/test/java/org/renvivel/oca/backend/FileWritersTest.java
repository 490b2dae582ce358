/*
 * Drives the .ab and .rb writers through AssociationBlock.accept with a small hand-built block. It
 * checks the file names they choose, what they write, and how a product without a DP.ID fails the
 * visit. Each test writes into its own temporary folder.
 */
package org.renvivel.oca.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;

public class FileWritersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an OCAFile straight from a card table, with DO.CATG equal to DO.CLASS and FILENAME
     * under /data so the output paths are predictable.
     */
    private static OCAFile file(String dpId, String doCatg, String mjdObs) {
        Hashtable cards = new Hashtable();
        cards.put("FILENAME", "/data/" + dpId + ".fits");
        cards.put("DO.CATG", doCatg);
        cards.put("DO.CLASS", doCatg);
        cards.put("INSTRUME", "XSHOOTER");
        cards.put("MJD-OBS", new BigDecimal(mjdObs));
        OCAFile f = new OCAFile(cards);
        f.setDpId(dpId);
        return f;
    }

    private static AssociationBlock block() {
        AssociationBlock ab = new AssociationBlock();
        // The input and the master bias lie one day apart in MJD, matching the dates in their
        // DP.IDs.
        ab.setInputFiles(new OCAFile[] { file("XSHOO.2012-03-04T05:06:07.890", "BIAS", "55990.2") });
        ab.setAssociatedFiles(new OCAFile[] { file("XSHOO.2012-03-03T05:06:07.890", "MASTER_BIAS", "55989.2") });
        ab.setRecipe("xsh_mbias");
        Vector params = new Vector();
        params.add("--stack-method=median");
        ab.setRecipeParams(params);
        ab.setPriority(30);
        // With valid set to false, the ab file is expected to report INCOMPLETE.
        ab.setValid(false);
        return ab;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
    }

    @Test
    public void abFilesGetUniqueNames() throws Exception {
        ABFileWriter writer = new ABFileWriter(folder.getRoot().getPath());
        block().accept(writer);
        // Writing the same block twice must not overwrite; the second .ab gets the suffix _0001.
        block().accept(writer);

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("XSHOO.2012-03-04T05:06:07.890.ab", "XSHOO.2012-03-04T05:06:07.890_0001.ab"),
                Arrays.asList(names));
        String ab = read(names[0]);
        assertTrue(ab.contains("RECIPE\t\txsh_mbias"));
        assertTrue(ab.contains("COMPLETENESS\tINCOMPLETE"));
        assertTrue(ab.contains("/data/XSHOO.2012-03-04T05:06:07.890.fits\tBIAS"));
        assertTrue(ab.contains("/data/XSHOO.2012-03-03T05:06:07.890.fits"));
    }

    @Test
    public void rbFilesGetTheNextFreeNumber() throws Exception {
        RBFileWriter writer = new RBFileWriter(folder.getRoot().getPath());
        block().accept(writer);
        // The rb writer counts up instead, giving -A01 and then -A02.
        block().accept(writer);

        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("XSHOO.2012-03-04T05:06:07.890-A01.rb", "XSHOO.2012-03-04T05:06:07.890-A02.rb"),
                Arrays.asList(names));
        String rb = read(names[0]);
        assertTrue(rb.startsWith("recipe: xsh_mbias"));
        assertTrue(rb.contains("priority: 30"));
        // The product path uses the date part of the DP.ID as a directory, followed by r., the
        // DP.ID and the -A01 number.
        assertTrue(rb.contains("/2012-03-04/r.XSHOO.2012-03-04T05:06:07.890-A01"));
        // Input and associated files are written as the path, a space and the DO.CATG.
        assertTrue(rb.contains("/data/XSHOO.2012-03-04T05:06:07.890.fits BIAS"));
        assertTrue(rb.contains("/data/XSHOO.2012-03-03T05:06:07.890.fits MASTER_BIAS"));
        assertTrue(rb.contains("--stack-method=median"));
    }

    @Test
    public void aProductWithoutDpIdFailsTheRbVisit() throws Exception {
        AssociationBlock ab = block();
        Hashtable cards = new Hashtable();
        // This product has a PIPEFILE card but no DP.ID.
        cards.put("PIPEFILE", "r.X_0000.fits");
        ab.setProductFiles(new OCAFile[] { new OCAFile(cards) });
        try {
            ab.accept(new RBFileWriter(folder.getRoot().getPath()));
            fail();
        } catch (ABVisitorException e) {
            // The writer wraps the missing-keyword error in ABVisitorException and keeps it as the
            // cause.
            assertTrue(e.getCause() instanceof KeywordNotFoundException);
        }
    }
}
