/*
 * Working state for one SELECT ASSOCIATE block: an alias, a data-source name, three StringBuffers
 * that gather the column, FROM and WHERE text, return bounds that default to 1, and an addToInput
 * flag that defaults to false. The getters hand out the live buffers, so callers build the clauses
 * by appending in place. toString renders a readable summary of the selection.
 */
package org.renvivel.oca.parser;

/**
 * The purpose of this class is to hold the current local state of the visitor
 * over one SELECT ASSOCIATE block.
 * 
 * 
 * 
 */
public class SelectAssociateState
{
  String alias;
  String dataSource;
  /**
   * No setter exists for columnClause, so it can only be changed through the buffer that
   * getColumnClause returns.
   */
  StringBuffer columnClause = new StringBuffer();
  StringBuffer fromClause = new StringBuffer();
  StringBuffer whereClause = new StringBuffer();
  Integer minRet = new Integer("1");
  Integer maxRet = new Integer("1");
  /**
   * There is only a getter; the package-private field is assigned directly.
   */
  Boolean addToInput = false;

  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // With alias "raw", dataSource "rawFiles" and whereClause "x=1", the output is "minRet = 1",
    // "maxRet = 1", then "select frame as raw from rawFiles where x=1" on the third line, with no
    // trailing newline. The column and FROM clauses are not shown.
    buf.append("minRet = " + minRet + "\n");
    buf.append("maxRet = " + maxRet + "\n");
    buf.append("select frame as " + alias);
    buf.append(" from " + dataSource);
    buf.append(" where " + whereClause);

    return buf.toString();
  }

  public String getAlias()
  {
    return alias;
  }

  public void setAlias(final String alias)
  {
    this.alias = alias;
  }

  public String getDataSource()
  {
    return dataSource;
  }

  public void setDataSource(final String dataSource)
  {
    this.dataSource = dataSource;
  }

  public StringBuffer getFromClause()
  {
    return fromClause;
  }

  public void setFromClause(final StringBuffer fromClause)
  {
    this.fromClause = fromClause;
  }

  public Integer getMaxRet()
  {
    return maxRet;
  }

  public void setMaxRet(final Integer maxRet)
  {
    this.maxRet = maxRet;
  }

  public Integer getMinRet()
  {
    return minRet;
  }

  public void setMinRet(final Integer minRet)
  {
    this.minRet = minRet;
  }

  public StringBuffer getWhereClause()
  {
    return whereClause;
  }

  public void setWhereClause(final StringBuffer whereClause)
  {
    this.whereClause = whereClause;
  }

  public Boolean getAddToInput()
  {
    return addToInput;
  }

  public StringBuffer getColumnClause()
  {
    return columnClause;
  }

}
