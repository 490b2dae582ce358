/*
 * Writes one text file per association block into an output directory as tab-separated key and
 * value lines, in fixed sections: general information, types, names, match keywords, input and
 * calibration files, parameters, waitfors and status, then an RB section and an SOF section. visit
 * reads each value from the block or its exemplar file and replaces any getter that throws with
 * UNDEFINED or NONE. It makes one pass over the raw files and one over the associated files,
 * filling several buffers, then writes the buffers in section order. createUniqueFile picks the
 * file name from a static map of counters that every writer instance in the JVM shares. Several
 * values come from system properties that are read again on each call.
 */
package org.renvivel.oca.backend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.renvivel.oca.fits.OCAFile;

/**
 * Writes AB files.
 */
public class ABFileWriter implements ABVisitor {

    /**
     * Directory prefix that createUniqueFile joins with File.separator to each AB file name; the
     * constructor keeps it from being null.
     */
    private String dir; // output directory

    /** Map of unique indexes (non-negative integer numbers) for AB names. */
    private static Map<String, Integer> currentAbIndex // keep track of last index for each AB name
	                = new HashMap<String, Integer>();

    /**
     * Keys written with two separators, such as DATE or AB_NAME, have an empty column between the
     * key and its value.
     */
    static final String SEPARATOR = "\t";
    /**
     * Comes from the platform line separator, so a file written on Windows ends its lines with CR
     * LF.
     */
    static final String EOL = System.getProperty("line.separator");

    /**
     * These labels serve both as placeholders (UNDEFINED when a getter throws, NONE for an empty
     * section) and as the record prefixes that start lines in the file.
     */
    static final String UNDEFINED = "UNDEFINED", NONE = "NONE", RB_CONTENT = "RB_CONTENT",
	SOF_CONTENT = "SOF_CONTENT", RAWFILE = "RAWFILE", RASSOC = "RASSOC",
	MASSOC = "MASSOC", MCALIB = "MCALIB";

    static Logger logger = Logger.getLogger(ABFileWriter.class);

    /**
     * Build an AB file writer.
     * 
     * @param dir
     *            -
     *            output directory where AB files are written
     */
    public ABFileWriter(String dir) {
        // Without this check, createUniqueFile would build a path beginning with the text "null",
        // because string concatenation turns a null into that word.
        if (dir == null) {
            throw new IllegalArgumentException("null AB dir");
        }
        this.dir = dir;
    }

    @Override
    public void visit(AssociationBlock ab) throws ABVisitorException {

	// Declared outside the try so the finally block can still close the writer if a later write
	// fails.
	FileWriter out = null;
	try {
	    // build AB filename
	    OCAFile abExemplar = ab.getExemplar();
	    
            // A block with no group event is written with AB_EVENT set to SINGLE.
            String abEvent = ab.getGroupEvent();
            if (abEvent == null) {
		abEvent = "SINGLE";
            }
            // The same root feeds both the file name and PROD_ROOT_NAME, so the Windows
            // substitution below changes both; for example, "a:b" becomes "a_b".
            String abRootName = ab.getABName(); // the root could be overwritten, see below

            String osname = System.getProperty("os.name");
            if (osname.indexOf("Windows") >= 0) {
		// ':' is not allowed in Windows file names
		abRootName = abRootName.replace(':', '_');
            }

            // The counter for this root advances before the file is opened, so an index is used up
            // even if the FileWriter constructor then fails.
            File abFile = createUniqueFile(abRootName);
            out = new FileWriter(abFile);

	    // ================== general information
	    
	    String instrume;
	    // Each lookup follows the same pattern: any Exception from the getter is swallowed and
	    // replaced by a placeholder, so one bad header never stops the file from being written.
	    try {
		instrume = ab.getInstrument();
	    } catch(Exception e) {
		instrume = UNDEFINED;
	    }
	    
	    // When DFO_DATE is unset, DATE is written as NONE but PROD_PATH gets an empty date part.
	    String dfoDate = System.getProperty("DFO_DATE");
	    String abDate = dfoDate == null? NONE : dfoDate;
                
            // A missing property turns into the literal text "null" through string concatenation
            // in the lines below.
            String configVersion = System.getProperty("CONFIG_VERSION");
            String toolVersion = System.getProperty("VERSION");

	    out.write("# general information" + EOL);
            out.write("TOOL_VERSION" + SEPARATOR + toolVersion + EOL);
            out.write("CONFIG_VERSION" + SEPARATOR + configVersion + EOL);
            out.write("INSTRUMENT" + SEPARATOR + instrume + EOL);
	    out.write("DATE" + SEPARATOR +  SEPARATOR + abDate + EOL);
	    
	    out.write(EOL);

	    // ================== pro and raw type

	    String dprCatg;
	    try {
		dprCatg = abExemplar.getDprCatg();
	    } catch(Exception e) {
		dprCatg = NONE;
	    }
	    String rawType;
	    try {
		rawType = abExemplar.getRawType();
	    } catch(Exception e) {
		rawType = NONE;
	    }
	    
	    String packDir;
	    try {
		packDir = abExemplar.getPackDir();
	    } catch(Exception e) {
		packDir = NONE;
	    }
	    
	    out.write("DPR_CATG" + SEPARATOR + dprCatg + EOL);
	    out.write("RAW_TYPE" + SEPARATOR + rawType + EOL);
	    out.write("RECIPE" + SEPARATOR +  SEPARATOR + ab.getRecipe() + EOL);
	    out.write("DRS_TYPE" + SEPARATOR + System.getProperty("DRS_TYPE") + EOL);
	    out.write("PACK_DIR" + SEPARATOR + packDir + EOL);
	    
	    out.write(EOL);

	    out.write("AB_NAME" + SEPARATOR + SEPARATOR +  abFile.getName() + EOL);
            out.write("AB_EVENT" + SEPARATOR + abEvent + EOL);
            // A valid block gives COMPLETE; any other block gives INCOMPLETE.
            out.write("COMPLETENESS" + SEPARATOR + (ab.isValid() ? "" : "IN") + "COMPLETE" + EOL);
            out.write("PROCESS_STATUS" + SEPARATOR + "CREATED" + EOL);

	    out.write(EOL);

	    // ===================== ID of Program and OB

	    String obsProgId;
	    try {
		obsProgId = abExemplar.getKeywordValue("OBS.PROG.ID");
	    } catch(Exception e) {
		obsProgId = UNDEFINED;
	    }

	    String obsId;
	    try {
		obsId = abExemplar.getKeywordValue("OBS.ID");
	    } catch(Exception e) {
		obsId = UNDEFINED;
	    }
	    
	    out.write("OBS_PROG_ID"  + SEPARATOR + obsProgId + EOL);
	    out.write("OBS_ID" + SEPARATOR +  SEPARATOR + obsId + EOL);

	    out.write(EOL);

	    // ================== MJD-OBS and MJD-OBS_MOD

	    BigDecimal mjdObs;
	    // The fallback is zero; after setScale(8), BigDecimal.toString prints a zero with that
	    // scale as 0E-8.
	    try {
		mjdObs = abExemplar.getMjdObs();
	    } catch(Exception e) {
		mjdObs = new BigDecimal(0.0);
	    }
	    
	    BigDecimal modifiedMjdObs;
	    try {
		modifiedMjdObs = ab.getModifiedMjdObs();
	    } catch(Exception e) {
		modifiedMjdObs = new BigDecimal(0.0);
	    }
	    
	    // Rounds to eight decimals, half-even: 55000.123456785 becomes 55000.12345678 because the
	    // kept digit 8 is even.
	    out.write("MJD-OBS" + SEPARATOR +  SEPARATOR + mjdObs.setScale(8, BigDecimal.ROUND_HALF_EVEN) + EOL);
	    out.write("MJD-OBS_MOD"  + SEPARATOR + modifiedMjdObs.setScale(8, BigDecimal.ROUND_HALF_EVEN) + EOL);

	    out.write(EOL);

	    // ================== product information
	    
	    String prodRootName = "r." + abRootName;
	    
	    out.write("PROD_ROOT_NAME" + SEPARATOR + prodRootName + EOL);
	    out.write(EOL);

	    out.write("RB_NAME" + SEPARATOR +  SEPARATOR + NONE);
	    out.write(EOL);
	    
	    out.write("LOG_NAME" + SEPARATOR + NONE + EOL);
	    out.write(EOL);
	    
	    String prodDate = dfoDate == null? "" : dfoDate;
	    String prodRoot = ab.getProductDir();
	    // With a product dir P, raw type BIAS and a date D, this gives P/BIAS/D; without DFO_DATE
	    // it ends in a trailing separator, as in P/BIAS/.
	    String prodPath = prodRoot + File.separator 
		+ rawType + File.separator + prodDate;
		
	    out.write("PROD_PATH" + SEPARATOR + prodPath + EOL);
	    out.write(EOL);

	    // ============ Now the keywords used for HIERARCH matching ===============
	    
            out.write("# raw match key" + EOL);
            // These are the keys the exemplar's header values are matched on.
            String[] matchKeys = ab.getMatchKeywords();

	    // if no match keywords are found we write these entries ...
	    
            if (matchKeys.length == 0) {
		// A single NONE record stands in when there are no match keys, so the section is never
		// empty.
		out.write("RAW_MATCH_KEY" + SEPARATOR + NONE + EOL);
	    } 
	    
	    // Each key is written as key=value using the exemplar's value; an unreadable key is
	    // written as key=UNDEFINED.
	    for (int i = 0; i < matchKeys.length; i++) {
		String matchKey = matchKeys[i];
		String matchVal;
		try {
		    matchVal = abExemplar.getKeywordValue(matchKey);
		} catch(Exception e) {
		    matchVal = UNDEFINED;
		}
		
		out.write("RAW_MATCH_KEY" + SEPARATOR + matchKey + "=" + matchVal + EOL);
	    }
		
	    out.write(EOL);
	    
	    // ================================

            StringBuffer rawFileBuffer = new StringBuffer(); // the input file(s) for SOF and local processing
            StringBuffer rassocBuffer = new StringBuffer(); // the associated raw file(s)
            StringBuffer rbRawBuffer = new StringBuffer(); // the input file(s) for recipe driver in RB

            StringBuffer rbCalibBuffer = new StringBuffer(); // the calibration file(s) for recipe driver in RB
            StringBuffer sofBuffer = new StringBuffer(); // the input file(s) for recipe driver in SOF

            OCAFile[] rawFiles = ab.getInputFiles();
            // For each raw file this adds a RAW line to the SOF buffer, a RAWFILE line and an RB
            // line, so all three lists keep the input order.
            for (int i = 0; i < rawFiles.length; i++) {

                String rawFilename;
		try {
		    rawFilename = rawFiles[i].getFilename();
		} catch(Exception e) {
		    rawFilename = UNDEFINED;
		}
		
                String doClass;
		try {
		    doClass = rawFiles[i].getDoClass();
		} catch(Exception e) {
		    doClass = UNDEFINED;
		}

                // SOF should be written in any case
                sofBuffer.append(SOF_CONTENT
                                 + SEPARATOR + rawFilename + " " + doClass  + " RAW" // NOT RAWTYPE
                                 + EOL);
   
                rawFileBuffer.append(RAWFILE + SEPARATOR + SEPARATOR + rawFilename + "\t" + doClass + EOL);
                rbRawBuffer.append(RB_CONTENT + SEPARATOR + rawFilename  + " " + doClass + EOL);
            }

            OCAFile[] calibFiles = ab.getAssociatedFiles();

	    StringBuffer mcalibBuffer = new StringBuffer();
	    StringBuffer massocBuffer = new StringBuffer();
	    
	    // A TreeSet drops duplicate names and keeps them sorted, so each WAITFOR line appears
	    // once, in ascending order.
	    TreeSet virtualABs = new TreeSet();
	    for (int i = 0; i < calibFiles.length; i++) {
                String qcCalibFilename;
		try {
		    qcCalibFilename = calibFiles[i].getFilename();
		} catch(Exception e) {
		    qcCalibFilename = UNDEFINED;
		}

                String calibDoClass;
		try {
		    calibDoClass = calibFiles[i].getDoClass();
		} catch(Exception e) {
		    calibDoClass = UNDEFINED;
		}

                String calibProCatg;
		try {
		    calibProCatg = calibFiles[i].getProCatg();
		} catch(Exception e) {
		    calibProCatg = UNDEFINED;
		}

                String calibRawType;
		try {
		    calibRawType = calibFiles[i].getRawType();
		} catch(Exception e) {
		    calibRawType = UNDEFINED;
		}

                String calibPipefile;
		try {
		    calibPipefile = calibFiles[i].getPipefile();
		} catch(Exception e) {
		    calibPipefile = UNDEFINED;
		}

		String calibABName;
		try {
		    // The name is added to the waitfor set only when both calls succeed and the file is
		    // virtual; if either call throws, the name is written as UNDEFINED.
		    calibABName = calibFiles[i].getABName();
		    
		    if(calibFiles[i].isVirtual()) {
			virtualABs.add(calibABName);
		    }
		    
		} catch(Exception e) {
		    calibABName = UNDEFINED;
		}
		
                BigDecimal deltaT = null;
		try {
		    // The block's modified MJD minus the calibration's MJD, in days, so the value is
		    // positive when the calibration is earlier. For example, 55000.5 minus 54999.25 is
		    // written as 1.250; a failure gives -9999.
		    deltaT = ab.getModifiedMjdObs().subtract(calibFiles[i].getMjdObs()); // in decimal days
		} catch(Exception e) {
		    deltaT = new BigDecimal(-9999.0);
		}

		String realOrVirtual = "REAL";

		// A virtual calibration does not use its own file name. The name is rebuilt as
		// productDir/rawType/date/pipefile, and any part that failed above appears in it as
		// UNDEFINED.
		if(calibFiles[i].isVirtual()) {

		    realOrVirtual = "VIRTUAL";

                    // build the name on the fly
                      String calibDate;
		try {
		    calibDate = calibFiles[i].getDate();
		} catch(Exception e) {
		    calibDate = UNDEFINED;
		}
                      qcCalibFilename = ab.getProductDir() + File.separator + calibRawType + File.separator + calibDate + File.separator + calibPipefile;
		}
		
                boolean isMassoc = false;
	try {
	    // The test is > 0, so the tag must appear after the first character of the alias:
	    // "XMASSOC" matches, but an alias starting with "MASSOC" does not. A null alias throws and
	    // leaves the flag false.
	    isMassoc = calibFiles[i].getAlias().toUpperCase().indexOf("MASSOC") > 0;
	} catch(Exception e) {}

                boolean isRassoc = false;
	try {
	    isRassoc = calibFiles[i].getAlias().toUpperCase().indexOf("RASSOC") > 0;
	} catch(Exception e) {}

                // RASSOC takes priority over MASSOC. A file with neither tag counts as a
                // processing calibration and goes into the RB, SOF and MCALIB buffers.
                if (isRassoc) {
		    rassocBuffer.append(RASSOC
			+ SEPARATOR
			+ SEPARATOR + qcCalibFilename
			+ "\t" + calibDoClass
			+ EOL);
                } else if(isMassoc) {

		    massocBuffer.append(MASSOC
			+ SEPARATOR
			+ SEPARATOR + realOrVirtual
			+ "\t" + qcCalibFilename
			+ "\t" + calibProCatg
			+ "\t" + calibABName
			+ "\t" + deltaT.setScale(3, BigDecimal.ROUND_HALF_EVEN)
			+ EOL);
		} else {
		    rbCalibBuffer.append(RB_CONTENT
			 + SEPARATOR + qcCalibFilename + " " + calibProCatg
			 + EOL);
		    
		    sofBuffer.append(SOF_CONTENT
			 + SEPARATOR + qcCalibFilename + " " + calibProCatg + " CALIB" // NOT PROCATG
					     + EOL);
		    mcalibBuffer.append(MCALIB
			 + SEPARATOR 
			 + SEPARATOR + realOrVirtual 
			 + "\t" + qcCalibFilename 
			 + "\t" + calibProCatg 
			 + "\t" + calibABName 
			 + "\t" + deltaT.setScale(3, BigDecimal.ROUND_HALF_EVEN) 
			 + EOL);
		}
            }

	    out.write("# input file(s)" + EOL);
	    
	    // Each empty buffer is replaced by one NONE record, so every section always has at least
	    // one line.
	    if(rawFileBuffer.length() == 0) {
		out.write(RAWFILE + SEPARATOR + SEPARATOR + NONE + EOL);
	    } else {
		out.write(rawFileBuffer.toString());
	    }
	    
	    out.write(EOL);
	    
	    out.write("# associated raw file(s) (only for SCIENCE; taken from same night only!)" + EOL);
	    if(rassocBuffer.length() == 0) {
		out.write(RASSOC + SEPARATOR + SEPARATOR + NONE + EOL);
	    } else {
		out.write(rassocBuffer.toString());
	    }
	    
	    out.write(EOL);

	    out.write("# product file(s)" + EOL);
	    // PRODUCTS is always written as NONE at creation time.
	    out.write("PRODUCTS" + SEPARATOR + NONE + "\t" + NONE + EOL);
	    
	    out.write(EOL);
	    
	    out.write("# associated mcalib file(s), used for processing" + EOL);
	    if(mcalibBuffer.length() == 0) {
		out.write(MCALIB + SEPARATOR + SEPARATOR + NONE + EOL);
	    } else {
		out.write(mcalibBuffer.toString());
	    }
	    
	    out.write(EOL);
	    
	    out.write("# associated mcalib file(s), used for packing" + EOL);
	    if(massocBuffer.length() == 0) {
		out.write(MASSOC + SEPARATOR + SEPARATOR + NONE + EOL);
	    } else {
		out.write(massocBuffer.toString());
	    }
	    
	    out.write(EOL);
	    
	    // Parameters for processing
            String[] params = ab.getRecipeParams();
            
	    out.write("# parameters for processing" + EOL);
	    
	    // An empty parameter array gives one PARAM NONE line here, and no parameter lines in the
	    // RB section.
	    if(params.length != 0) {
		for(int i=0; i<params.length; i++) {
		    out.write("PARAM" + SEPARATOR + SEPARATOR + params[i] + EOL);
		}
	    } else{
		out.write("PARAM" + SEPARATOR + SEPARATOR + NONE + EOL);
	    }

	    out.write(EOL);

	    out.write("# defined waitfors (for CONDOR)" + EOL);
	    if(virtualABs.size() != 0) {

		// Writes the virtual calibration AB names gathered in the loop above.
		for(Iterator it = virtualABs.iterator(); it.hasNext();) {
		    out.write("WAITFOR" + SEPARATOR + SEPARATOR + it.next() + EOL);
		}
		
	    } else {
		out.write("WAITFOR" + SEPARATOR + SEPARATOR + NONE + EOL);
	    }

	    out.write(EOL);
	    
	    out.write("# associated QC1 parameters are stored in the following QC1 database table" + EOL);
	    out.write("QC1_DB" + SEPARATOR + SEPARATOR + NONE + EOL);
	    
	    out.write(EOL);
	    
	    out.write ("# further associated information" + EOL);
	    
	    // add the packAdd patterns with NONE
	    
	    String packAdd = System.getProperty("PACK_ADD");
	    String[] packAddArr = null;
	    // PACK_ADD is split on single spaces, so "A B" gives FURTHER_A and FURTHER_B; a double
	    // space gives an empty token and a bare FURTHER_ line.
	    if(packAdd != null) {
		packAddArr = packAdd.split(" ");
	    } 
		
            if(packAddArr != null) {
		for(int i=0; i<packAddArr.length; i++) {
                    out.write("FURTHER_" + packAddArr[i] + "\t" + NONE + EOL);
		}
	    } else {
		out.write("FURTHER" + SEPARATOR + NONE + EOL);
	    }
	    
	    out.write(EOL);
	    
	    // status of AB
                
            String username = System.getProperty("user.name");
            // An UnknownHostException from getLocalHost is an IOException, so it is wrapped by the
            // catch below like any write failure.
            String hostname = InetAddress.getLocalHost().getHostName();
            Date now = new Date(Calendar.getInstance().getTimeInMillis());
            // The text follows the default locale and time zone of the JVM.
            String nowAsString = now.toLocaleString();

	    String createdStatus = "created by '" + toolVersion + "' on " + nowAsString + " by " + username + " on " + hostname;
                
	    out.write("# status of AB" + EOL);
	    out.write("TEXEC" + SEPARATOR + SEPARATOR + NONE + EOL);
	    out.write("AB_STATUS" + SEPARATOR + createdStatus + EOL);
	    
	    out.write(EOL);

	    out.write("# ========== RB section starts here ==========" + EOL);

	    // The product name is the product path from PROD_PATH with the r.-prefixed root appended.
	    String prodName = prodPath + File.separator + prodRootName;
	    // The RB section lists the recipe, the instrument, the product name, the raw files in
	    // braces, the calibrations in braces and then the parameters; a line holding only
	    // RB_CONTENT acts as a blank line inside the section.
	    out.write(RB_CONTENT + SEPARATOR + "recipe: " + ab.getRecipe() + EOL);
	    out.write(RB_CONTENT + EOL);
	    out.write(RB_CONTENT + SEPARATOR + "instrument: " + instrume + EOL);
	    out.write(RB_CONTENT + EOL);
	    out.write(RB_CONTENT + SEPARATOR + prodName + EOL);
	    out.write(RB_CONTENT + EOL);
	    out.write(RB_CONTENT + SEPARATOR + "{" + EOL);
	    out.write(rbRawBuffer.toString());
	    out.write(RB_CONTENT + SEPARATOR + "}" + EOL);
	    out.write(RB_CONTENT + EOL);
	    out.write(RB_CONTENT + SEPARATOR + "{" + EOL);
	    out.write(rbCalibBuffer.toString());
	    out.write(RB_CONTENT + SEPARATOR + "}" + EOL);
	    out.write(RB_CONTENT + EOL);
	    
	    // RB parameters
	    for(int i=0; i<params.length; i++) {
		out.write(RB_CONTENT + SEPARATOR + params[i] + EOL);
	    }
	    out.write(RB_CONTENT + EOL);

	    out.write(EOL);
            
	    out.write("# ========== SOF section starts here ==========" + EOL);

	    // The raw lines come before the calibration lines, because the raw loop fills this buffer
	    // first.
	    out.write(sofBuffer.toString()); 
	    out.write(EOL);
	
            // An IOException thrown earlier is wrapped in ABVisitorException and leaves the file
            // partly written; the writer is closed in any case.
            out.close();
	} catch (IOException e) {
            throw new ABVisitorException(e);
        } finally {
            // closeQuietly ignores null and any close error, so calling it after the explicit
            // close, or when the writer was never opened, does no harm.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Builds an AB file with a unique name in the output directory.
     * 
     * @return AB file
     */
    private File createUniqueFile(String abRootName) throws ABVisitorException {

        // The first use of a root gets no suffix, and later uses get a four-digit counter: X.ab,
        // then X_0001.ab, X_0002.ab, up to X_9999.ab.
        String abFilename = null;
        // Pads the counter to four digits, so 7 is written as 0007.
        DecimalFormat df = new DecimalFormat("0000");

        abFilename = dir + File.separator + abRootName;

        // The map is static, so every writer instance shares the counters.
        Integer counter = currentAbIndex.get(abRootName);
        if (counter == null) {
            // name not already used --> counter = 0, no suffix
            currentAbIndex.put(abRootName, 0);
        } else {
            counter += 1;
            // A counter of 10000 would need a fifth digit, so it is rejected and the stored
            // counter stays at 9999.
            if (counter == 10000) {
		throw new ABVisitorException("Maximum numer of ABs reached for "
		    + "AB root " + abRootName);
	    }
            abFilename += "_" + df.format(counter);
            // The new value is stored only after the limit check passes.
            currentAbIndex.put(abRootName, counter);
        }
        abFilename += ".ab";

        return new File(abFilename);
    }
}
