/*
 * Symbolic numeric codes for each kind of node in the OCA syntax tree, paired with a table of
 * printable node names. Each JJT constant is the index of its node's name in jjtNodeName, so a
 * node's kind can be turned into readable text by a plain array lookup. Interface fields are
 * implicitly public static final, so code can read these values as compile-time constants.
 */
package org.renvivel.oca.parser;

public interface OcaParserTreeConstants
{
  /**
   * Codes run from 0 to 42 with no gaps, which keeps them usable as array indexes; a new kind must
   * take the next free number and add its name at the same position below.
   */
  public int JJTSTART = 0;
  public int JJTVOID = 1;
  public int JJTIFSTATEMENT = 2;
  public int JJTEXECUTE = 3;
  public int JJTSELECTEXECUTESTATEMENT = 4;
  public int JJTSELECTASSOCIATESTATEMENT = 5;
  public int JJTACTIONRULE = 6;
  public int JJTMINRET = 7;
  public int JJTMAXRET = 8;
  public int JJTRECIPE = 9;
  public int JJTPRODUCT = 10;
  public int JJTPRODUCTKEYWORDDEFINITION = 11;
  public int JJTPRODUCTKEYWORD = 12;
  public int JJTPRIORITY = 13;
  public int JJTMETAKEYWORDDEFINITION = 14;
  public int JJTMETAKEYWORD = 15;
  /**
   * From here to REMAINDER the codes name the logical, comparison and arithmetic operators of
   * expressions.
   */
  public int JJTLOGICALOR = 16;
  public int JJTLOGICALAND = 17;
  public int JJTLOGICALNOT = 18;
  public int JJTEQUALS = 19;
  public int JJTPOSSIBLYEQUALS = 20;
  public int JJTNOTEQUALS = 21;
  public int JJTLESSTHAN = 22;
  public int JJTGREATERTHAN = 23;
  public int JJTLESSTHANOREQUAL = 24;
  public int JJTGREATERTHANOREQUAL = 25;
  public int JJTLIKE = 26;
  public int JJTIS = 27;
  public int JJTBETWEEN = 28;
  public int JJTTRYBETWEEN = 29;
  public int JJTREGEXP = 30;
  public int JJTADDITION = 31;
  public int JJTSUBTRACTION = 32;
  public int JJTMULTIPLICATION = 33;
  public int JJTDIVISION = 34;
  public int JJTREMAINDER = 35;
  /**
   * The last seven codes are leaves: keyword references and typed constants.
   */
  public int JJTKEYWORD = 36;
  public int JJTINPUTFILEKEYWORD = 37;
  public int JJTINTCONST = 38;
  public int JJTFLOATCONST = 39;
  public int JJTBOOLEANCONST = 40;
  public int JJTSTRINGCONST = 41;
  public int JJTTYPECONST = 42;


  /**
   * The order must match the codes above: for example, jjtNodeName[JJTEQUALS] is jjtNodeName[19],
   * which is "Equals". The 43 entries cover codes 0 to 42, and the trailing comma is legal Java.
   */
  public String[] jjtNodeName = {
    "Start",
    "void",
    "IfStatement",
    "Execute",
    "SelectExecuteStatement",
    "SelectAssociateStatement",
    "ActionRule",
    "MinRet",
    "MaxRet",
    "Recipe",
    "Product",
    "ProductKeywordDefinition",
    "ProductKeyword",
    "Priority",
    "MetaKeywordDefinition",
    "MetaKeyword",
    "LogicalOr",
    "LogicalAnd",
    "LogicalNot",
    "Equals",
    "PossiblyEquals",
    "NotEquals",
    "LessThan",
    "GreaterThan",
    "LessThanOrEqual",
    "GreaterThanOrEqual",
    "Like",
    "Is",
    "Between",
    "TryBetween",
    "Regexp",
    "Addition",
    "Subtraction",
    "Multiplication",
    "Division",
    "Remainder",
    "Keyword",
    "InputFileKeyword",
    "IntConst",
    "FloatConst",
    "BooleanConst",
    "StringConst",
    "TypeConst",
  };
}
