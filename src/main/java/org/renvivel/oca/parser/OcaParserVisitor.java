/*
 * Visitor contract for walking the OCA syntax tree, with one visit overload for each node class.
 * Every node name in OcaParserTreeConstants except "void" has a matching AST overload here, and
 * SimpleNode has its own. Each overload takes a caller-chosen data object and returns an Object,
 * so an implementation decides what state is threaded down the tree and what result flows back up.
 * Adding a node kind means adding a code, a name at the same index and an overload here, and every
 * implementer must then provide it.
 */
package org.renvivel.oca.parser;

public interface OcaParserVisitor
{
  /**
   * Java chooses among these overloads by the compile-time type of the argument, so this one is
   * selected whenever the caller holds the node as a plain SimpleNode.
   */
  Object visit(SimpleNode node, Object data) throws OcaVisitorException;

  /**
   * Every overload declares OcaVisitorException, so a failure in any node can end the whole walk
   * and reach the caller.
   */
  Object visit(ASTStart node, Object data) throws OcaVisitorException;

  Object visit(ASTIfStatement node, Object data) throws OcaVisitorException;

  Object visit(ASTExecute node, Object data) throws OcaVisitorException;

  Object visit(ASTSelectExecuteStatement node, Object data) throws OcaVisitorException;

  Object visit(ASTSelectAssociateStatement node, Object data) throws OcaVisitorException;

  Object visit(ASTActionRule node, Object data) throws OcaVisitorException;

  Object visit(ASTMinRet node, Object data) throws OcaVisitorException;

  Object visit(ASTMaxRet node, Object data) throws OcaVisitorException;

  Object visit(ASTRecipe node, Object data) throws OcaVisitorException;

  Object visit(ASTProduct node, Object data) throws OcaVisitorException;

  Object visit(ASTProductKeywordDefinition node, Object data) throws OcaVisitorException;

  Object visit(ASTProductKeyword node, Object data) throws OcaVisitorException;

  Object visit(ASTPriority node, Object data) throws OcaVisitorException;

  Object visit(ASTMetaKeywordDefinition node, Object data) throws OcaVisitorException;

  Object visit(ASTMetaKeyword node, Object data) throws OcaVisitorException;

  /**
   * The overloads from LogicalOr to Remainder match the operator codes 16 to 35.
   */
  Object visit(ASTLogicalOr node, Object data) throws OcaVisitorException;

  Object visit(ASTLogicalAnd node, Object data) throws OcaVisitorException;

  Object visit(ASTLogicalNot node, Object data) throws OcaVisitorException;

  Object visit(ASTEquals node, Object data) throws OcaVisitorException;

  Object visit(ASTPossiblyEquals node, Object data) throws OcaVisitorException;

  Object visit(ASTNotEquals node, Object data) throws OcaVisitorException;

  Object visit(ASTLessThan node, Object data) throws OcaVisitorException;

  Object visit(ASTGreaterThan node, Object data) throws OcaVisitorException;

  Object visit(ASTLessThanOrEqual node, Object data) throws OcaVisitorException;

  Object visit(ASTGreaterThanOrEqual node, Object data) throws OcaVisitorException;

  Object visit(ASTLike node, Object data) throws OcaVisitorException;

  Object visit(ASTIs node, Object data) throws OcaVisitorException;

  Object visit(ASTBetween node, Object data) throws OcaVisitorException;

  Object visit(ASTTryBetween node, Object data) throws OcaVisitorException;

  Object visit(ASTRegexp node, Object data) throws OcaVisitorException;

  Object visit(ASTAddition node, Object data) throws OcaVisitorException;

  Object visit(ASTSubtraction node, Object data) throws OcaVisitorException;

  Object visit(ASTMultiplication node, Object data) throws OcaVisitorException;

  Object visit(ASTDivision node, Object data) throws OcaVisitorException;

  Object visit(ASTRemainder node, Object data) throws OcaVisitorException;

  /**
   * Keyword and InputFileKeyword are kept as separate node kinds, so the two kinds of reference
   * can be resolved differently.
   */
  Object visit(ASTKeyword node, Object data) throws OcaVisitorException;

  Object visit(ASTInputFileKeyword node, Object data) throws OcaVisitorException;

  /**
   * The constant overloads (IntConst to TypeConst) are the leaves of an expression.
   */
  Object visit(ASTIntConst node, Object data) throws OcaVisitorException;

  Object visit(ASTFloatConst node, Object data) throws OcaVisitorException;

  Object visit(ASTBooleanConst node, Object data) throws OcaVisitorException;

  Object visit(ASTStringConst node, Object data) throws OcaVisitorException;

  Object visit(ASTTypeConst node, Object data) throws OcaVisitorException;
}
