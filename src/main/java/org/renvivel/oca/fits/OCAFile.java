package org.renvivel.oca.fits;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/** OCAFile is the base class representing a file in the OCA
 * file collection.
 *
 * OCAFile is a highly idealized description of a file.  It is just a
 * collection of keyword/value pairs, the essential part of a FITS
 * file from an observatory operation perspective, plus a collection
 * of metakeyword/value pairs.
 *
 * For details on the algorithms used to fill the keyword
 * collection, see the getCards() documentation and the
 * OCAFileFactory class.
 */
public class OCAFile implements Comparable {
  /** The keyword collection. */
  private Hashtable cards = new Hashtable();
  /** The metakeyword collection. */
  private Hashtable metaCards = new Hashtable();

  // Instrument
  public final static String INSTRUME = "INSTRUME";
  // Observation identifier
  public final static String OBS_ID = "OBS.ID";
  // Observation programme identifier
  public final static String OBS_PROG_ID = "OBS.PROG.ID";
  // product category, e.g. SCIENCE, CALIB
  public final static String DPR_CATG = "DPR.CATG";
  // Product category
  public final static String PRO_CATG = "PRO.CATG";
  // Start time (expressed in MJD) of the exposure
  public final static String MJD_OBS = "MJD-OBS";
  // The TPL.START is a UTC time string that distinguishes 2
  // concurrently run TPLs
  public final static String TPL_START = "TPL.START";
  // TPL.NEXP is the number of exposures in the producer's TPL instance
  public final static String TPL_NEXP = "TPL.NEXP";
  // TPL.EXPNO is the serial number of an exposure within the TPL instance
  public final static String TPL_EXPNO = "TPL.EXPNO";
  // exposure time
  public final static String EXPTIME = "EXPTIME";

  /**
   * FILENAME is set by OCAFileFactory to the resolved path and LINKNAME to the path as listed. The
   * two differ only when links are followed.
   */
  public final static String PIPEFILE       = "PIPEFILE";
  public final static String DO_CATG        = "DO.CATG";
  public final static String LF_DO_CATG     = "LF.DO.CATG";
  public final static String DO_MAX_TEMPLATE_EXPOSURES =
                                              "DO.MAX.TEMPLATE.EXPOSURES";
  public final static String DO_TEMPLATE_PREFIX =
                                              "DO.TEMPLATE.";
  public final static String DO_TEMPLATE_VAR_INFIX = ".VAR.";
  public final static String DO_TEMPLATE_LOG_SUFFIX = ".LOG";
  public final static String DO_TEMPLATES = "DO.TEMPLATES";

  public final static String SIG_FRAME    = "SIG.FRAME";
  public final static String SIG_TEMPLATE = "SIG.TEMPLATE";
  public final static String SIG_TEMPLATE_NAME = "SIG.TEMPLATE.NAME";
  public final static String SIG_DAYTIME  = "SIG.DAYTIME";

  public final static String DO_CLASS      = "DO.CLASS";
  public final static String RAW_TYPE      = "RAW.TYPE";
  public final static String CATG          = "CATG";
  public final static String MJD_OBS_MOD   = "MJD-OBS.MOD";
  public final static String FILENAME      = "FILENAME";
  public final static String LINKNAME      = "LINKNAME";
  public final static String OLAS_ID       = "OLAS-ID";
  public final static String DP_ID         = "DP.ID";
  public final static String PRO_EXT       = "PRO.EXT";
  public final static String PACK_DIR      = "PACK.DIR";
  /**
   * getABName reads AB.NAME only from the metakeyword table, never from cards.
   */
  public final static String AB_NAME       = "AB.NAME";
  public final static String ALIAS         = "ALIAS";
  public final static String VIRTUAL       = "VIRTUAL"; // presence indicates virtual DO file
  /**
   * getDpId returns this when the base name of FILENAME has no extension to strip.
   */
  public final static String UNDEFINED     = "UNDEFINED";
  public final static String DATE          = "DATE";

  /** File identifier. */ 
  private String dpId = null; 
  
  /** Default constructor. */
  public OCAFile() {
    return;
  }

  /** Constructor from keyword/value pairs table. */
  public OCAFile(Hashtable keys) {
    if (keys == null) {
      throw new IllegalArgumentException("null keywords");
    }
    // The caller's table is kept, not copied. Later setCard calls change that table, and the
    // caller's own changes show up here.
    cards = keys;
  }

  /** Returns a shallow copy of aFile.
   *
   * @param aFile file to be cloned
   */
  public OCAFile(OCAFile aFile) {
    // Only the tables are copied and their values are shared. dpId is not copied, so the copy
    // derives it again from FILENAME unless setDpId is called.
    cards = new Hashtable(aFile.getCards());
    metaCards = new Hashtable(aFile.getMetaCards());
    
    return;
  } 

  /** Returns a collection of cards.
   * The source of this collection is a subset of keywords in the file header.
   */
  public Hashtable getCards() {
    // This is the live table. Changes made through it bypass the null and type checks of setCard.
    return cards;
  }

  /** Sets a keyword/value pair in the cards table
   * 
   * @param key keyword
   * @param val keyword value
   */
  public void setCard(String key, Object val) {
    logger.trace("OCAFile::setCard()");

    // A null key or value is refused with NullPointerException.
    if ((key == null) || (val == null)) {
      String message = 
        "OCAFile::setCard() - key [" + key + "] " + 
        "and val" + (val == null ? " [null]" : "") + " must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);
    }

    if (TypedHeaderCard.findFITSType(val) == TypedHeaderCard.UNKNOWN) {    
      String message = 
        "OCAFile::setCard() - could not set keyword [" + key + "] " + 
        "to a value of unknown type [" +
        TypedHeaderCard.findFITSTypeString(val) + "].";
      logger.fatal(message);
      throw new IllegalArgumentException(message);      
    }

    logger.debug("OCAFile::setCard() - setting keyword [" + key + "] " + 
                 "to a value of type [" +
                 TypedHeaderCard.findFITSTypeString(val) + "].");    
    // A keyword already present is replaced.
    cards.put(key, val);

    return;
  }

  /** Returns a collection of meta cards.
   */
  public Hashtable getMetaCards() {
    return metaCards;
  }
    
  /** Sets a metakeyword/value pair in the metaCards table.
   * 
   * If the metakeyword duplicates a keyword already part
   * of cards, an entry shall be added to metaCards and
   * getKeywordValue() shall return the keyword value in cards.
   * 
   * @param metaKey metakeyword
   * @param metaVal metakeyword value
  */
  public void setMetaCard(String metaKey, Object metaVal) {
    logger.trace("OCAFile::setMetaCard()");

    if ((metaKey == null) || (metaVal == null)) {
      String message = 
        "OCAFile::setMetaCard() - metaKey [" + metaKey + "] " + 
        "and metaVal" + (metaVal == null ? " [null]" : "") + " must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);
    }

    if (TypedHeaderCard.findFITSType(metaVal) == TypedHeaderCard.UNKNOWN) {    
      String message = 
        "OCAFile::setMetaCard() - could not set metakeyword [" + metaKey + "] " + 
        "to a value of unknown type [" +
        TypedHeaderCard.findFITSTypeString(metaVal) + "].";
      logger.fatal(message);
      throw new IllegalArgumentException(message);      
    }

    logger.trace("OCAFile::setMetaCard() - setting metakeyword [" + metaKey + "] " + 
                 "to a value of type [" +
                 TypedHeaderCard.findFITSTypeString(metaVal) + "].");    
    // A metakeyword with the name of a card is stored, but getKeywordValue still returns the card
    // value.
    metaCards.put(metaKey, metaVal);

    return;
  }
  
  /** Adds a String metakeyword/value pair in the metaCards table.
   * 
   * If the metakeyword duplicates a keyword already part
   * of cards, an entry shall be added to metaCards and
   * getKeywordValue() shall return the keyword value in cards.
   * 
   * @param metaKey metakeyword
   * @param metaVal metakeyword value
  */
  public void addMetaCard(String metaKey, String metaVal) {
    logger.trace("OCAFile::addMetaCard(String, String)");
    setMetaCard(metaKey, metaVal);
  }

  /** Adds a BigInteger metakeyword/value pair in the metaCards table.
   * 
   * If the metakeyword duplicates a keyword already part
   * of cards, an entry shall be added to metaCards and
   * getKeywordValue() shall return the keyword value in cards.
   * 
   * @param metaKey metakeyword
   * @param metaVal metakeyword value
  */
  public void addMetaCard(String metaKey, BigInteger metaVal) {
    logger.trace("OCAFile::addMetaCard(String, BigInteger)");
    setMetaCard(metaKey, metaVal);
  }

  /** Accessor method for the FILENAME keyword. 
   *
   */ 
  public String getFilename() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(FILENAME));
  }

  public String getLinkname() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(LINKNAME));
  }

  public String getAlias() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(ALIAS));
  }
  
  /** Accessor method for the DPR_CATG keyword. */
  public String getDprCatg() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(DPR_CATG));
  }
  
  /** Accessor method for the PRO_CATG keyword. */
  public String getProCatg()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(PRO_CATG));
  }
  
  /** Accessor method for the DO_CLASS keyword. */
  public String getDoClass()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(DO_CLASS));
  }
  
  /** Accessor method for the DO.CATG keyword. */
  public String getDoCatg()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(DO_CATG));
  }
  
  /** Accessor method for the LF.DO.CATG keyword. */
  public String getLastFrameDoCatg()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(LF_DO_CATG));
  }
    
  /** Accessor method for the TPL.NEXP keyword. */
  public String getTplNexp()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(TPL_NEXP));
  }
    
  /** Accessor method for the TPL.EXPNO keyword. */
  public String getTplExpno()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(TPL_EXPNO));
  }
  
  /** Accessor method for the RAW_TYPE keyword. */
  public String getRawType()  
    throws KeywordNotFoundException, UndefinedValueException  {
    return(getKeywordValue(RAW_TYPE));
  }
  
  public String getCatg() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(CATG));
  }
  
  /** Accessor method for the MJD-OBS keyword. */
  public BigDecimal getMjdObs()  
    throws KeywordNotFoundException, UndefinedValueException {
    // MJD-OBS is parsed from its string form. A non-numeric value makes BigDecimal throw
    // NumberFormatException, which is not among the declared exceptions.
    return(new BigDecimal(getKeywordValue(MJD_OBS)));
  }
  
  /** Accessor method for the INSTRUME keyword. */
  public String getInstrument()  
    throws KeywordNotFoundException, UndefinedValueException {
    return(getKeywordValue(INSTRUME));
  }
  
  public String getPipefile() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(PIPEFILE));
  }
  
  public String getProductExtension()  
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(PRO_EXT));
  }
  
  public String getPackDir() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(PACK_DIR));
  }
  
  public String getDate() 
    throws KeywordNotFoundException, UndefinedValueException {
    return (getKeywordValue(DATE));
  }
  
  /** Returns the AB.NAME metakeyword value, or a name derived from
   * the PIPEFILE keyword when the metakeyword is not set.
   */
  public String getABName() 
    throws KeywordNotFoundException, UndefinedValueException {

    String abName  = null;
    String pipefile = null;
    // AB.NAME is looked up only in metaCards. When set, it is returned as is, without the PIPEFILE
    // rewriting below. If PIPEFILE is needed and absent, KeywordNotFoundException is thrown.
    Object value = metaCards.get(AB_NAME);

    if (value == null) {
      pipefile = getKeywordValue(PIPEFILE);
    } else {
      abName = value.toString();
    }
    
    if (pipefile != null) {
          
          // Example: PIPEFILE "r.ABC_0001.fits" loses the "r." prefix, then everything from "_0"
          // on is replaced, giving "ABC.ab". A "_0" at index 0 or 1 is left in place. A name
          // without "_0" is returned unchanged after the prefix strip.
          abName = pipefile;  
          int ix = 0;
          if (abName.indexOf("r.") == 0) {
            abName = abName.substring(2);
          }
          if ((ix = abName.indexOf("_0")) > 1) {
            abName = abName.substring(0, ix) + ".ab";
          }
    }

    return abName;
  }

  public boolean isVirtual() {
    // Only the presence of VIRTUAL in either table matters; its value is ignored.
    if (cards.containsKey(VIRTUAL) 
        || metaCards.containsKey(VIRTUAL)) {
      return true;
    } else {
      return false;
    }
  }

  /** Returns a keyword value.
   * 
   * @param kw keyword
   * @param forSQL to return the keyword value in SQL format
   * 
   */
  private String getKeywordValue(String kw, boolean forSQL) 
    throws KeywordNotFoundException, UndefinedValueException {
      
    // cards is searched before metaCards, so a keyword set in both yields the card value.
    Object val = cards.get(kw);

    if (val == null) {
      val = metaCards.get(kw);
    }

    if (val == null) {
      String msg =
        "Requested keyword " + kw + " is not available in file " + (FILENAME.equals(kw) ? dpId : getDpId());
      logger.info(msg);
      throw new KeywordNotFoundException(msg);
    }

    // An untyped value is reported as not found, so callers cannot tell it from a missing keyword.
    // An undefined value gets its own exception.
    if (val instanceof UntypedFITSValue) {
      String msg = 
        "Requested keyword " + kw + 
        " has undefined type in file " + getDpId();
      logger.error(msg);
      throw new KeywordNotFoundException(msg);
    } else if (val instanceof UndefinedFITSValue) {      
      String msg = 
        "Requested keyword " + kw + 
        " has undefined value in file " + getDpId();
      logger.info(msg);
      throw new UndefinedValueException(msg);      
    } 

    String retVal = null;

    // Only String values are quoted, with their own quotes doubled. Other values come back in their
    // toString form: a BigInteger 5 gives 5, while the String A'B gives 'A''B'.
    if ((val instanceof String) && forSQL) {
      retVal = "'" + val.toString().replace("'", "''") + "'";
    } else {
      retVal = val.toString();
    }

    return retVal;
  }   

  /** Returns a keyword value. */
  public String getKeywordValue(String kw) 
    throws KeywordNotFoundException, UndefinedValueException {
    return getKeywordValue(kw, false);
  }  
  

  /** Returns a keyword value in an SQL-compatible format.
      * That is, Strings will be enclosed in quotes.
   */
  public String getKeywordValueForSQL(String kw) 
    throws KeywordNotFoundException, UndefinedValueException {
    return getKeywordValue(kw, true);
  }  
   
    
  /** Sets the file identifier.
   * By default, the file identifier is derived from the base name
   * of the FILENAME keyword value.  This method allows using
   * a file identifier which is independent of the file pathname.
   *
   * @param dpId file identifier
   */
  public void setDpId(String dpId) {
    this.dpId = dpId;
  }
  
  /** Accessor method for the OCA file identifier.
   * Unless set explicitly, the identifier is the base name of the
   * FILENAME keyword value without its last extension.
   *
   * @return the file identifier for this OCAFile instance.
   */
  public String getDpId() 
    throws KeywordNotFoundException, UndefinedValueException {

    // The value is derived once and cached, so later changes to FILENAME do not alter it.
    // "/d/a.b.fits" gives "a.b". "/d/noext" and "/d/.hidden" both give UNDEFINED, because a dot at
    // index 0 is not taken as an extension.
    if (dpId == null) {
      File f = new File(getFilename());

      String basename = f.getName();
      int indexOfLastDot = basename.lastIndexOf('.');

      if (indexOfLastDot > 0) {
        dpId = basename.substring(0, indexOfLastDot); 
      } else {
        dpId =  UNDEFINED;
      }
    }
    
    return dpId;
  }

  /** Returns a string representation of a fullPath.
   * @param fullPath the full path of a file as given on the command line
   * @return the full path string with all symlinks replaced by the pointed object
   */
  public static String getCanonicalPath(String fullPath) {
    String rc = null;

    try {
      File file = new File(fullPath);
      // This resolves symbolic links and relative parts. An I/O failure yields null rather than an
      // exception, and callers treat null as an unusable path.
      rc = file.getCanonicalPath();
    } catch (IOException e) {
      rc = null;
    }

    return rc;
  }
  

  /** Implementation of the Comparable interface */
  public int compareTo(Object o) {
    int rc = 0;

    try{
      // Files are ordered by MJD-OBS. Any failure, such as a missing MJD-OBS or a non-OCAFile
      // argument, becomes a RuntimeException carrying only the message, so a sort aborts on the
      // first such file.
      rc = (this.getMjdObs()).compareTo(((OCAFile)(o)).getMjdObs());
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());      
    }
    
    return rc;
  }
    
  /** Logger */
  static Logger logger = Logger.getLogger(OCAFile.class);
}
