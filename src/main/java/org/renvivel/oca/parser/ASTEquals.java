/*
 * Evaluates '==' by running both children and letting dispatch call the equals overload for the
 * results' run-time classes, replacing them on the shared OCAState stack with a Boolean. Numbers
 * compare by value across BigInteger and BigDecimal, strings and booleans by equals, an undefined
 * operand on either side yields false, and the Object pair overload throws.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Relational operator 'Equality' which binds two nodes, evaluates the relation
 * between its children nodes and returns a Boolean indicating whether they
 * are equal or not.
 * 
 */
public class ASTEquals extends SimpleNode {

	public ASTEquals(int id) {
		super(id);
	}

	public ASTEquals(OcaParser p, int id) {
		super(p, id);
	}

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	} /* jjtAccept() */

	public int precedence() {
		return COMPARISON_PRECEDENCE;
	}

	static Logger logger = Logger.getLogger(ASTEquals.class);

	/**
	 * No overload pairs a String or Boolean with a number or with each other, so those comparisons
	 * have no specific method here.
	 */
	Object equals(Object leftOperand, Object rightOperand) throws InterpretationException {
		String message = getNodeLocationString() + "Operator '==' may not be used for \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.error(message);
		throw new InterpretationException(message);
	} /* equals(Object, Object) */

	/**
	 * Comparing with an undefined value is not an error: the result is false and the case is
	 * logged only at debug level, unlike the warnings of the arithmetic operators.
	 */
	Boolean equals(UndefinedFITSValue leftOperand, Object rightOperand) {
		String message = getNodeLocationString() + "Operator '==' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.debug(message);
		return new Boolean(false);
	} /* equals(UndefinedFITSValue, Object) */

	Boolean equals(Object leftOperand, UndefinedFITSValue rightOperand) {
		String message = getNodeLocationString() + "Operator '==' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.debug(message);
		return new Boolean(false);
	} /* equals(Object, UndefinedFITSValue) */

	/**
	 * Uses compareTo rather than equals so scale is ignored: 2.0 == 2.00 is true, whereas
	 * BigDecimal.equals would report false.
	 */
	Boolean equals(BigDecimal leftOperand, BigDecimal rightOperand) {
		return new Boolean(leftOperand.compareTo(rightOperand) == 0);
	} /* equals(BigDecimal, BigDecimal) */

	Boolean equals(BigDecimal leftOperand, BigInteger rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		// Promotion is exact, so BigDecimal 2.0 equals BigInteger 2 while 2.5 does not; the mixed
		// comparison is logged as a warning.
		BigDecimal promotedRightOperand = new BigDecimal(rightOperand);

		return new Boolean(leftOperand.compareTo(promotedRightOperand) == 0);
	} /* equals(BigDecimal, BigInteger) */

	Boolean equals(BigInteger leftOperand, BigDecimal rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " == "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);

		return new Boolean(promotedLeftOperand.compareTo(rightOperand) == 0);
	} /* equals(BigInteger, BigDecimal) */

	Boolean equals(BigInteger leftOperand, BigInteger rightOperand) {
		return new Boolean(leftOperand.equals(rightOperand));
	} /* equals(BigInteger, BigInteger) */

	/**
	 * String comparison is exact and case-sensitive.
	 */
	Boolean equals(String leftOperand, String rightOperand) {
		return new Boolean(leftOperand.equals(rightOperand));
	} /* equals(String, String) */

	Boolean equals(Boolean leftOperand, Boolean rightOperand) {
		return new Boolean(leftOperand.equals(rightOperand));
	} /* equals(Boolean, Boolean) */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Counts this comparison in state.opCounter before the children are evaluated.
		state.opCounter++;
		// Children leave their results on the stack left first; the assignment below decrements
		// top before reading, reads stack[top] and stack[top+1], and stores the Boolean in the
		// left operand's slot.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);

		// Dispatch based on run-time types:
		state.stack[--state.top] = dispatch(this.getClass(), "equals",
				new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

} /* class ASTEquals */
