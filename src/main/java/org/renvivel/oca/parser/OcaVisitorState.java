/*
 * Working state kept while one ACTION block is visited. It holds values taken from the input files
 * (instrument, exemplar, table metadata), scalar settings from the block (recipe, action, return
 * bounds) and one SelectAssociateState per SELECT ASSOCIATE block, collected in selects.
 * getNullValueForColumn picks the raw or calibration table metadata by data-source name. toString
 * dumps the action, the instrument and every select.
 */
package org.renvivel.oca.parser;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.dal.DBMetaData;
import org.renvivel.oca.dal.TableMetaData;
import org.renvivel.oca.fits.OCAFile;

/**
 * The purpose of this class is to hold the current local state of the visitor
 * over one ACTION block.
 * 
 * 
 * 
 */
public class OcaVisitorState
{
  static Logger logger = Logger.getLogger(OcaVisitorState.class);

  // Values coming from the metadata gathered from the input files
  String instrument;
  OCAFile exemplar;
  TableMetaData rawFilesMetaData;
  TableMetaData calibFilesMetaData;

  // Scalar values from ACTION block
  String recipe;
  String action;
  /**
   * Starts empty; setSelects replaces this Vector with the caller's own object.
   */
  Vector<SelectAssociateState> selects = new Vector<SelectAssociateState>();
  /**
   * Both return bounds default to 1, parsed from the string "1".
   */
  Integer minRet = new Integer("1");
  Integer maxRet = new Integer("1");

  String kwName = null;
  String kwValue = null;

  /**
   * dataSource must not be null, because dataSource.equals would throw a NullPointerException. The
   * comparison is case-sensitive, so "RawFiles" falls through to the default.
   */
  public String getNullValueForColumn(final String column, final String dataSource)
  {
    logger.trace("getNullValueForColumn(" + column + "," + dataSource + ")");
    String result = null;

    if (dataSource.equals("calibFiles"))
    {
      result = DBMetaData.getNullValueForColumn(calibFilesMetaData, column);
    }
    else if (dataSource.equals("rawFiles"))
    {
      result = DBMetaData.getNullValueForColumn(rawFilesMetaData, column);
    }
    else
    {
      // Any other source gets the literal text "null"; for example "products" returns "null".
      result = "null";
    }
    return result;
  }

  @Override
  public String toString()
  {
    // Each select's toString ends without a newline, so two selects are printed one straight after
    // the other, and the recipe and return bounds are left out.
    StringBuffer buf = new StringBuffer();

    buf.append("action " + action + "\n");

    buf.append("instrument " + instrument + "\n");

    for (int i = 0; i < selects.size(); ++i)
    {
      buf.append(selects.elementAt(i).toString());
    }
    return buf.toString();
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(final String action)
  {
    this.action = action;
  }

  public TableMetaData getCalibFilesMetaData()
  {
    return calibFilesMetaData;
  }

  public void setCalibFilesMetaData(final TableMetaData calibFilesMetaData)
  {
    this.calibFilesMetaData = calibFilesMetaData;
  }

  public OCAFile getExemplar()
  {
    return exemplar;
  }

  public void setExemplar(final OCAFile exemplar)
  {
    this.exemplar = exemplar;
  }

  public String getInstrument()
  {
    return instrument;
  }

  public void setInstrument(final String instrument)
  {
    this.instrument = instrument;
  }

  public TableMetaData getRawFilesMetaData()
  {
    return rawFilesMetaData;
  }

  public void setRawFilesMetaData(final TableMetaData rawFilesMetaData)
  {
    this.rawFilesMetaData = rawFilesMetaData;
  }

  public String getRecipe()
  {
    return recipe;
  }

  public void setRecipe(final String recipe)
  {
    this.recipe = recipe;
  }

  public SelectAssociateState[] getSelects()
  {
    // Returns a new array on each call, so adding to or removing from it does not change selects,
    // although the elements themselves are shared.
    return selects.toArray(new SelectAssociateState[selects.size()]);
  }

  public void setSelects(final Vector<SelectAssociateState> selects)
  {
    this.selects = selects;
  }

}
