/*
 * Writes one reduction-block text file for an association block when visited. visit first gets a
 * unique base name from evaluateFilename, rewrites each product's PIPEFILE card with it, then
 * writes the recipe, instrument, priority, product path, raw-file and calibration-file lists and
 * recipe parameters to a ".tmp" file in rbDir and renames it to ".rb". evaluateFilename builds on
 * the block's AB name: it raises a trailing level letter by one, appends "-" and that letter, then
 * appends the lowest two-digit number whose base name is not already used by a file in rbDir.
 */
package org.renvivel.oca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.misc.Conversions;

/**
 * Write a RB file from an AB.
 */
public class RBFileWriter implements ABVisitor
{
    /**
     * Target directory for both the temporary and the final RB files; set once by the constructor
     * and never null.
     */
    private String rbDir;

    /** Line separator */
    static final String EOL = System.getProperty("line.separator");

    /** Undefined value for header cards */
    static final String UNDEFINED = "UNDEFINED";

    /** Allowed characters for the RB level */
    private static final String RB_LEVEL_CHARS="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** Maximum RB level allowed */
    private static final int MAX_RB_LEVEL=RB_LEVEL_CHARS.length()-1;

    /**
     * Any level letter from 'A' up to 'Z' may be used; MAX_RB_LEVEL is 25, the index of 'Z'.
     */
    static Logger logger = Logger.getLogger(RBFileWriter.class);

    /**
     * @param dir the dir into which write the RB files
     */
    public RBFileWriter(String dir)
    {
        if (dir == null) throw new IllegalArgumentException("null AB dir");
        rbDir = dir;
    }

    @Override
    public void visit(AssociationBlock ab)
        throws ABVisitorException
    {
        // Declared outside the try so that the finally block can close it on every exit path.
        FileWriter out = null;
        try
        {
            // Evaluate the RB base file name.
            String rbBaseName=evaluateFilename(ab);

            // Change the product PIPEFILE's according to the RB base name
	    	OCAFile[] productFiles = ab.getProductFiles();
            // Runs before the output file is opened, so a failing product throws before any file
            // is created; products handled before the failure keep their rewritten PIPEFILE card.
            for (OCAFile p : productFiles) {
                try {
                    // Replaces the DP id, plus an optional "_tpl-X99" suffix, in PIPEFILE with the
                    // RB base name. Any failure here fails the whole visit.
                    String newPipefile = p.getPipefile().replaceFirst(
                            p.getDpId()+"(_tpl-[A-Z][0-9][0-9]){0,1}",
                            rbBaseName);
                    p.getCards().put("PIPEFILE", newPipefile);
                }
                catch (Exception e)
                {
                    throw new ABVisitorException(e);
                }
            }

            // Build the RB file writer
            String rbFilename = rbDir+File.separator+rbBaseName+".rb";
            // Content goes to "<base>.rb.tmp" first and only takes the ".rb" name after it is
            // fully written and closed.
            File rbFile = new File(rbFilename);
            String tmpRbFilename = rbFilename+".tmp";
            File tmpRbFile = new File(tmpRbFilename);
            out = new FileWriter(tmpRbFile);
            String prodRootName = "r."+rbBaseName;

            // Product directory schema /<proddir>/YYYY-MM-DD, using exemplar MJD_OBS
            Date rbDate = new Date();
            // The product path is "<productDir>/yyyy-MM-dd/r.<base>", dated from the exemplar's
            // MJD-OBS; if the exemplar or its conversion fails, the current date is kept.
            SimpleDateFormat isoFormat= new SimpleDateFormat("yyyy-MM-dd");
            try
            {
            	rbDate = Conversions.convertMjdObsToJavaDate(ab.getExemplar().getMjdObs().doubleValue());
            }
            catch(Exception e)
            {
            	logger.error("Using default date");
            }
            String rbDateStr = isoFormat.format(rbDate);
            String rbProductName = ab.getProductDir()+File.separator+rbDateStr+File.separator+prodRootName;

            String instrume;
            try {
                // Lower-cased explicit instrument, or else the exemplar's; any failure on either
                // path writes UNDEFINED.
                instrume = ab.getInstrument().toLowerCase();
            } catch(Exception e) {
                instrume = UNDEFINED;
            }

            // Raw files section
            StringBuffer rbRawBuffer = new StringBuffer();
            OCAFile[] rawFiles = ab.getInputFiles();
            // One line per input file, "filename DO category", each part falling back to UNDEFINED
            // on its own.
            for (int i=0;i<rawFiles.length;i++) {
            	String rawFilename;
                try {
                    rawFilename = rawFiles[i].getFilename();
                } catch(Exception e) {
                    rawFilename = UNDEFINED;
                }
                String doCatg;
                try {
                    doCatg = rawFiles[i].getDoCatg();
                } catch(Exception e) {
                    doCatg = UNDEFINED;
                }
                rbRawBuffer.append(rawFilename+" "+doCatg+EOL);
            }

            // Calibration files section
            StringBuffer rbCalibBuffer = new StringBuffer();

            OCAFile[] calibFiles = ab.getAssociatedFiles();
            for (int i=0;i<calibFiles.length;i++) {
            	String calibFilename;
                try {
                    // A virtual file does not exist yet, so its path is built like a product's:
                    // product dir, date from its own MJD-OBS (current date on failure) and its
                    // PIPEFILE. A real file uses its filename. Any exception here makes only the
                    // name UNDEFINED.
                    if (calibFiles[i].isVirtual()) {
        				Date calibDate = new Date();
        				try
        	            {
        					calibDate = Conversions.convertMjdObsToJavaDate(calibFiles[i].getMjdObs().doubleValue());
        	            }
        	            catch(Exception e)
        	            {
        	            	logger.error("Using default date");
        	            }
        	            String calibDateStr = isoFormat.format(calibDate);
        	            calibFilename = ab.getProductDir()+File.separator+calibDateStr+File.separator+calibFiles[i].getPipefile();

            		} else {
            			calibFilename = calibFiles[i].getFilename();
            		}
                } catch(Exception e) {
                    calibFilename = UNDEFINED;
                }
                String doCatg;
                try {
                    doCatg = calibFiles[i].getDoCatg();
                } catch(Exception e) {
                    doCatg = UNDEFINED;
                }
                rbCalibBuffer.append(calibFilename+" "+doCatg+EOL);
            }

        	String[] params = ab.getRecipeParams();

        	// The layout is fixed: recipe, instrument and priority headers, the product path, a
        	// braced raw list, a braced calibration list, then one recipe parameter per line.
        	// Every block before the parameters is followed by a blank line.
        	out.write("recipe: "+ab.getRecipe()+EOL+EOL);
            out.write("instrument: " + instrume + EOL + EOL );
            // Throws NullPointerException when no priority was set; the file writer is closed below.
            out.write("priority: " + ab.getPriority().toString() + EOL + EOL);
            out.write(rbProductName+EOL+EOL);
            out.write("{"+EOL);
            out.write(rbRawBuffer.toString());
            out.write("}"+EOL+EOL);
            out.write("{"+EOL);
            out.write(rbCalibBuffer.toString());
            out.write("}"+EOL+EOL);
            for (int i = 0; i< params.length; i++) {
                out.write(params[i]+EOL);
            }

            // Closed before the rename so the data is flushed before the file takes its final
            // name.
            out.close() ;

            tmpRbFile.renameTo(rbFile);

            logger.debug("RBFileWriter::visit() - moved ["+tmpRbFile.getAbsolutePath()+"] to ["+rbFile.getAbsolutePath()+"].");

            logger.info("RBFileWriter::visit() - wrote RB ["+rbFilename+"].");

        } catch(IOException e) {
            throw new ABVisitorException(e);
        } finally {
            // Closes the writer when an exception left it open. Only IOException is wrapped; the
            // other exceptions propagate as thrown.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * @param ab an association block for which to evaluate a filename.
     * @return the evaluated base name of the file.
     */
    public String evaluateFilename(AssociationBlock ab)
        throws ABVisitorException
    {
        // Example: name "ABC-B" has 'B' after its last '-', giving level 2, so it is cut to "ABC"
        // and becomes "ABC-C". Name "obs-7" has '7' there, giving level 0; it is kept and becomes
        // "obs-7-A". A name with no '-' also gets "-A".
        String rbBaseName=ab.getABName();

        // Check for the presence of a level character.
        int currentIndex=rbBaseName.lastIndexOf('-');
        int rbLevel=0;
        if (currentIndex >= 0)
        {
            char rbLevelChar=rbBaseName.charAt(currentIndex+1);
            rbLevel=RB_LEVEL_CHARS.indexOf(rbLevelChar);
            if (rbLevel < 0)
                rbLevel=0;
            else
            {
                rbLevel++;
                // A trailing 'Z' would need level 26, which is past 'Z', so the method throws
                // instead.
                if (rbLevel > MAX_RB_LEVEL)
                {
                    String logMessage="Processing RB basename ["+rbBaseName+"] will exceed the maximum RB level ["+RB_LEVEL_CHARS.charAt(MAX_RB_LEVEL)+"].";
                    logger.error(logMessage);
                    throw new ABVisitorException(logMessage);
                }

                // Strip the existing level suffix.
                rbBaseName=rbBaseName.substring(0,currentIndex);
            }
        }

        // Now deal with the configured RB level!
        rbBaseName+="-"+RB_LEVEL_CHARS.charAt(rbLevel);

        int rbNumber=0;

        DecimalFormat rbNumberFormat=new DecimalFormat("00");

        // Make sure we do not have a "r." prefix
        while (rbBaseName.startsWith("r."))
        {
            rbBaseName=rbBaseName.substring(2);
        }

        // FIXME: This should be probably cached, or at least only listed once.
        HashSet<String> existingFilenames=new HashSet<String>();
        if (!FileSystemOperations.listFilenamesInDirectory(new File(rbDir),null,existingFilenames))
        {
            String logMessage="Unable to list contents of RB directory ["+rbDir+"].";
            logger.error(logMessage);
            throw new ABVisitorException(logMessage);
        }

        // Extract the basenames of the already present RB files
        HashSet<String> existingBasenames=new HashSet<String>();
        Iterator<String> existingFilenameIterator=existingFilenames.iterator();
        String currentString=null;
        while (existingFilenameIterator.hasNext())
        {
            currentString=existingFilenameIterator.next();
            // Only the last extension is removed, so "X-A01.rb" counts as base name "X-A01".
            currentIndex=currentString.lastIndexOf('.');
            if (currentIndex < 0)
                existingBasenames.add(currentString);
            else
                existingBasenames.add(currentString.substring(0,currentIndex));
        }

        // Tries 01, 02 and so on. If "X-A01" and "X-A02" exist it picks "X-A03"; once all of 01 to
        // 99 are taken, number 100 throws.
        do
        {
            rbNumber++;
            currentString=rbBaseName+rbNumberFormat.format(rbNumber);

            if (rbNumber > 99)
            {
                String logMessage="RB basename ["+currentString+"] will exceed the maximum RB number [99].";
                logger.error(logMessage);
                throw new ABVisitorException(logMessage);
            }
        }
        while (existingBasenames.contains(currentString));
        rbBaseName=currentString;

        return rbBaseName;
    }
}
