package org.renvivel.oca.fits;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.util.filesystem.DirectoryFileSelectionModel;
import org.renvivel.util.filesystem.FileSelectionModel;
import org.renvivel.util.filesystem.RecursiveFileSelectionModel;

/** OCAFileFactory generates a collection of OCAFiles.
 *
 * See the OCAFile documentation for details.
 */
public class OCAFileFactory {
  /** Directory in which this factory will operate. */
  private String rootDir = ".";
  /** Defines files and directories of interest. */
  private FileSelectionModel fileSelectionModel = null;
  /** Logger */
  static Logger logger = Logger.getLogger(OCAFileFactory.class);

  /** Constructor using rootDir as the base directory for all operations. 
   * 
   * @param rootDir the base directory of operations
   * 
   */
  public OCAFileFactory(String rootDir) {
    logger.trace("OCAFileFactory::OCAFileFactory()");

    this.rootDir = rootDir;
    // Selection is non-recursive by default. The selection model decides which paths the create
    // methods visit.
    fileSelectionModel = new DirectoryFileSelectionModel(this.rootDir);

    return;
  }

  /** Constructor using a collection of directories, links and files to operate with.
   * 
   * @param filesAndDirectories Links, directories and files to operate with.
   */
  public OCAFileFactory(String[] filesAndDirectories) {
    logger.trace("OCAFileFactory::OCAFileFactory(String[])");

    // rootDir stays "." with this constructor.
    fileSelectionModel = new DirectoryFileSelectionModel(filesAndDirectories);
    return;
  }

  /** Tells OCAFileFactory to operate recursively.
   * By default, OCAFileFactory operates non-recursively
   * in the root directory. Calling this method effectively
   * changes the way OCAFileFactory will perform file search.
   */
  public void setRecursiveFileSelection() {
    logger.trace("OCAFileFactory::setRecursiveFileSelection()");
    // This replaces any earlier selection model, including one built from an explicit file list,
    // and the search then starts at rootDir.
    fileSelectionModel = new RecursiveFileSelectionModel(this.rootDir);
  }

  /** Returns this factory's base directory
   * 
   * @return the base directory
   */
  public String getRootDir() {
    logger.trace("OCAFileFactory::getRootDir()");
    return this.rootDir;
  }

  /** Creates a collection of OCAFiles from a given directory.
   * 
   * @param extension the desired FITS extension.
   * @param keywords the miminimal list of keywords to be included in each file.
   * @param filter to activate and apply a power filter.
   * @return an array of OCAFiles.
   * @see #createOCAFiles(int, String[], OCAFileFilter, boolean)
   */
  public OCAFile[] createOCAFiles(int extension, String[] keywords, OCAFileFilter filter) {
    // Links are followed by default.
    return createOCAFiles(extension, keywords, filter, true);
  }

  /** Creates a collection of OCAFiles from a given directory.
   * 
   * @param extension the desired FITS extension.
   * @param keywords the miminimal list of keywords to be included in each file.
   * @param filter to activate and apply a power filter.
   * @param followLinks to follow symbolic links (default)
   * @return an array of OCAFiles.
   * @see #createOCAFiles(int, String[], OCAFileFilter, ArrayList, ArrayList, boolean)
   */
  public OCAFile[] createOCAFiles(int extension, String[] keywords, OCAFileFilter filter, boolean followLinks) {
    logger.trace("OCAFileFactory::createOCAFiles(int, String[], OCAFileFilter)");
    
    ArrayList<OCAFile> readFiles = new ArrayList<OCAFile>();
    ArrayList<File> skippedFiles = new ArrayList<File>();

    // Skipped, unreadable and filter-rejected files are dropped here. Only accepted files are
    // returned, in the order the selection model listed them.
    createOCAFiles(extension, keywords, filter, readFiles, skippedFiles, followLinks);

    OCAFile[] fileArray = new OCAFile[readFiles.size()];
    fileArray = readFiles.toArray(fileArray);
    
    return fileArray;
  }

  /** Creates a collection of OCAFiles from a file collection.
   * From each selected file that is a FITS or HDR file,
   * create an OCAFile describing this file.
   * 
   * @param extension to full extension form which to fetch keywords from (0 for primary header)
   * @param keywords list of keywords to include within each OCAFile
   * @param filter a power filter instance to apply to our OCAFileCollection
   * @param readFiles collection of read files.
   * @param skippedFiles collection of skipped files.
   * @param followLinks to follow symbolic links (default)
   */
  public void createOCAFiles(int extension, 
                             String[] keywords, 
                             OCAFileFilter filter,
                             ArrayList<OCAFile> readFiles, 
                             ArrayList<File> skippedFiles, 
                             boolean followLinks){
    String methodName = "OCAFileFactory::createOCAFiles(int, String[], OCAFileFilter, ArrayList<OCAFile>, ArrayList<File>)";
    logger.trace(methodName);

    if ((keywords == null) || 
        (readFiles == null) ||
        (skippedFiles == null)) {

      String message = methodName + " - null parameter(s):" +
                        (keywords == null ? " keywords" : "") +
                        (readFiles == null ? " readFiles" : "") +
                        (skippedFiles == null ? " skippedFiles" : "") +
                        ".";
      logger.fatal(message);
      throw new NullPointerException(message);
    }

    // A null filter is replaced by DefaultFileFilter rather than turning filtering off.
    if (filter == null) {
      filter = new DefaultFileFilter();
    }
      
    // add some needed header cards to the list of requested cards
    // but before, need to make sure that the user does not provide twice the same keyword
    TreeSet tmpData = new TreeSet(Arrays.asList(keywords));
    // The TreeSet drops duplicate keywords and sorts them, so handlers receive each keyword once.
    // The keywords added here are always requested, whatever the caller passes.
    tmpData.add(OCAFile.INSTRUME);
    tmpData.add(OCAFile.MJD_OBS);
    tmpData.add(OCAFile.OBS_PROG_ID);
    tmpData.add(OCAFile.OBS_ID);
    tmpData.add(OCAFile.EXPTIME);
    tmpData.add(OCAFile.TPL_START);
    tmpData.add(OCAFile.TPL_EXPNO);
    tmpData.add(OCAFile.TPL_NEXP);
    
    String[] requestedData = (String[])tmpData.toArray(new String[0]);
    
    String linkname;
    String filename;
    DataTransportFormatHandler handler;
    int indexOfLastDot;
    String ext;
    TypedHeaderCard[] cards = null;
    Hashtable keywordValues;
    Vector files = fileSelectionModel.getFileList();
    OCAFile ocaFile;
    Iterator it = files.iterator();
    
    while (it.hasNext()) {
      linkname = (String) it.next();
      filename = linkname;
      if (followLinks ) {
        // FILENAME will hold the resolved path, while LINKNAME and skippedFiles keep the name as
        // listed. A path that cannot be resolved gives null and is skipped below.
        filename = OCAFile.getCanonicalPath(linkname);
      }
      if (filename == null) {
        logger.warn(methodName + " - skipping invalid pathname [" + linkname + "].");
        skippedFiles.add(new File(linkname));
        continue;
      }
      
      // Which handler to use?
      // For now based on the filename's suffix
      
      handler = null;
      // The suffix is taken from the whole path. A dotless name in a directory whose name has a
      // dot, as in "/a.b/file", gives ".b/file" and is skipped as unsupported.
      indexOfLastDot = filename.lastIndexOf('.');
      
      if (indexOfLastDot < 0) {
        logger.debug(methodName + " - skipping unidentifiable file [" + linkname + "].");
        skippedFiles.add(new File(linkname));
        continue;
      } else {
        // Lowercasing lets ".HDR" and ".FITS" match. The ".fits.fz" test below uses the unlowered
        // name, so it is case-sensitive.
        ext = filename.substring(indexOfLastDot).toLowerCase();
        if (ext.equals(".hdr")) {
          logger.debug(methodName + " - invoking HDR file handler for file [" + linkname + "].");
          try {
            handler = new HDRHandler(filename);
          } catch (FileHandlerException e) {
            logger.error(methodName + " - could not handle file [" +  linkname + "] as an HDR file [" + e.getMessage() + "].");
            skippedFiles.add(new File(linkname));
            continue;
          }
        } else if (ext.equals(".fits") 
              || ext.equals(".tfits") 
              || (ext.equals(".fz") && filename.endsWith(".fits.fz"))) {
          logger.debug(methodName + " - invoking FITS file handler for file [" + linkname + "].");
            try {
              handler = new FITSHandler(filename);
            } catch (FileHandlerException e) {
              logger.error(methodName + " - could not handle file [" +  linkname + "] as a FITS file [" + e.getMessage() + "].");
              skippedFiles.add(new File(linkname));
              continue;
            }
        } else {
          logger.debug(methodName + " - skipping file [" + linkname + "] of unsupported type.");
          skippedFiles.add(new File(linkname));
          continue;
        }
      }

      cards = null;
      try {
        // Cards are read only from the requested header unit (0 for the primary header) and only
        // for requestedData.
        cards = handler.getFITSCards(extension, requestedData);
        handler.dispose();
      } catch (Exception e) {
        logger.error(methodName + " - unable to retrieve FITS cards for file [" +  linkname + "] [" + e.getMessage() + "].");
        handler.dispose();
        skippedFiles.add(new File(linkname));
        continue;
      }
      
      keywordValues = null;
      try {
        // A card of unknown type skips the whole file, not just that keyword.
        keywordValues = convertArrayOfCardsToHashtable(cards);
      } catch (TypedHeaderCardException e) {
        logger.error(methodName + " - unable to convert FITS cards to hashtable for file [" +  linkname + "] [" + e.getMessage() + "].");
        skippedFiles.add(new File(linkname));
        continue;
      }      
      
      // now add some more meta keywords
      
      keywordValues.put(OCAFile.FILENAME, filename);
      // Like FILENAME above, LINKNAME and the IDs below go into the same table as the header
      // cards. They overwrite any header keyword of the same name.
      keywordValues.put(OCAFile.LINKNAME, linkname);
      
      String olasID = null;
      // The pattern takes the base name after the last slash, drops an optional "r." prefix and
      // keeps the text up to the next dot. "/data/r.abc.fits" gives "ABC" after uppercasing. A
      // path without a slash does not match and gets an empty ID.
      Pattern p = Pattern.compile(".*/(r\\.){0,1}([^.]*)\\..*");
      Matcher m = p.matcher(filename);
      
      if (m.matches()) {
        olasID = m.group(2);
      } else {
        logger.warn(methodName + " - could not determine the OLAS ID for file [" +  linkname + "].");
        olasID = "";
      }
      keywordValues.put(OCAFile.OLAS_ID, olasID.toUpperCase());

      // DP.ID is stored only as a card. OCAFile.getDpId does not read it and derives its own value
      // from FILENAME, which differs for names without an extension.
      keywordValues.put(OCAFile.DP_ID, makeDpId(filename));
        
      ocaFile = new OCAFile(keywordValues);

      // Rejected files are listed as skipped, the same as unreadable ones.
      if (filter.filter(ocaFile)) {
        logger.debug(methodName + " - file filter accepted file [" + linkname + "].");
        readFiles.add(ocaFile);
      } else {
        logger.debug(methodName + " - file filter rejected file [" + linkname + "].");
        skippedFiles.add(new File(linkname));
      }
      
    }
    
    return;
  }

  /** Converts an array of FITS cards to a FITS keyword table.
   * Each card's value is stored according to the card's type.
   * 
   * @param cards the array of FITS cards to convert.
   * @return a Hashtable of key/value pairs.
   * @exception TypedHeaderCardException if the type could not be assigned.
   */
  public static Hashtable convertArrayOfCardsToHashtable(TypedHeaderCard[] cards) 
    throws TypedHeaderCardException {

    logger.trace("OCAFileFactory::convertArrayOfCardsToHashtable()");

    if (cards == null) {
      String message = "OCAFileFactory::convertArrayOfCardsToHashtable() - cards must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);
    }

    Hashtable keyValues = new Hashtable();

    TypedHeaderCard currentCard;
    String currentKey;

    for (int i = 0; i < cards.length; i++) {
      currentCard = cards[i];
      currentKey = currentCard.getKey(TypedHeaderCard.SHORT_DOTTED);
      switch (currentCard.getType()) {
        // the value types that can be stored
        case TypedHeaderCard.UNDEFINED:
          // fall through
        case TypedHeaderCard.UNTYPED:
          // fall through
        case TypedHeaderCard.STRING:
          // fall through
        case TypedHeaderCard.BOOLEAN:
          // fall through
        case TypedHeaderCard.INTEGER:
          // fall through
        case TypedHeaderCard.FLOAT:
          // A later card with the same key overwrites an earlier one, so the last occurrence wins.
          keyValues.put(currentKey, currentCard.getValueObject());
          break;
        default: {
          String message =
            "OCAFileFactory::convertArrayOfCardsToHashtable() - type error for keyword '" +
            currentKey + "' with type '" + currentCard.getTypeString() + "'.";
          logger.error(message);
          throw new TypedHeaderCardException(message);
        }
      }
    }

    return keyValues;
  }

  /** Generates a DP_ID.
   * The DP_ID is used as an identifier for each DO file processed.
   * 
   * For filename: myhome/my/filename.mywhatever, a DP_ID of 'filename' shall be generated.
   * 
   * @param filename a file name
   * @return a DP_ID
   */
  public static String makeDpId(String filename) {
    logger.trace("OCAFileFactory::makeDpId()");

    if (filename == null) {
      String message = "OCAFileFactory::makeDpId() - filename must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);
    }

    String dpId = null;
    String basename = (new File(filename)).getName();
    dpId = basename;
    int indexOfLastDot = basename.lastIndexOf('.');

    // "/d/a.b.fits" gives "a.b". "/d/noext" and "/d/.hidden" keep the whole base name, unlike
    // OCAFile.getDpId, which returns UNDEFINED for both.
    if (indexOfLastDot > 0) {
      dpId = basename.substring(0, indexOfLastDot);
    }
    
    return dpId;
  }


}
