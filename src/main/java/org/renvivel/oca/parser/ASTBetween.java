package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * Math operator 'Between' evaluates the top three elements of the runtime stack
 * and returns whether the first one lies strictly between the second and the
 * third. The three elements are popped and the result of that operation is
 * pushed back onto the stack.
 * 
 */
public class ASTBetween extends SimpleNode {

	public ASTBetween(int id) {
		super(id);
	}

	public ASTBetween(OcaParser p, int id) {
		super(p, id);
	}

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	} /* jjtAccept() */

	public int precedence() {
		return COMPARISON_PRECEDENCE;
	}

	static Logger logger = Logger.getLogger(ASTBetween.class);

	/**
	 * Fallback for unsupported combinations; Strings, Booleans and undefined values all end here
	 * and throw.
	 */
	Boolean between(Object left, Object right1, Object right2) throws InterpretationException {
		String message = getNodeLocationString() + "Operator 'between' may not be used for \""
				+ TypedHeaderCard.findFITSTypeString(left) + " between "
				+ TypedHeaderCard.findFITSTypeString(right1) + " and "
				+ TypedHeaderCard.findFITSTypeString(right2) + "\".";

		logger.error(message);
		throw new InterpretationException(message);
	} /* between(Object, Object, Object) */

	Boolean between(BigDecimal left, BigInteger right1, BigInteger right2) {
		// Both bounds are exclusive and must be given lower first; with 5 between 1 and 10 the
		// result is true, but with 5 between 10 and 1 it is false.
		if (left.compareTo(new BigDecimal(right1)) == +1 && left.compareTo(new BigDecimal(right2)) == -1)
			return true;
		else
			return false;
	} /* between(BigDecimal, BigInteger, BigInteger) */

	Boolean between(BigDecimal left, BigInteger right1, BigDecimal right2) {
		if (left.compareTo(new BigDecimal(right1)) == +1 && left.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigDecimal, BigInteger, BigDecimal) */

	Boolean between(BigDecimal left, BigDecimal right1, BigInteger right2) {
		if (left.compareTo(right1) == +1 && left.compareTo(new BigDecimal(right2)) == -1)
			return true;
		else
			return false;
	} /* between(BigDecimal, BigDecimal, BigInteger) */

	Boolean between(BigDecimal left, BigDecimal right1, BigDecimal right2) {
		if (left.compareTo(right1) == +1 && left.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigDecimal, BigDecimal, BigDecimal) */

	Boolean between(BigInteger left, BigInteger right1, BigInteger right2) {
		if (left.compareTo(right1) == +1 && left.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigInteger, BigInteger, BigInteger) */

	Boolean between(BigInteger left, BigInteger right1, BigDecimal right2) {
		BigDecimal leftD = new BigDecimal(left);

		if (leftD.compareTo(new BigDecimal(right1)) == +1 && leftD.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigInteger, BigInteger, BigDecimal) */

	Boolean between(BigInteger left, BigDecimal right1, BigInteger right2) {
		BigDecimal leftD = new BigDecimal(left);

		if (leftD.compareTo(right1) == +1 && left.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigInteger, BigDecimal, BigInteger) */

	Boolean between(BigInteger left, BigDecimal right1, BigDecimal right2) {
		BigDecimal leftD = new BigDecimal(left);

		if (leftD.compareTo(right1) == +1 && leftD.compareTo(right2) == -1)
			return true;
		else
			return false;
	} /* between(BigInteger, BigDecimal, BigDecimal) */

	/**
	 * The three children push value, lower bound and upper bound in that order.
	 */
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		state.opCounter++;
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);
		jjtGetChild(2).interpret(state);

		// Dispatch based on run-time types:
		state.top -= 2;
		state.stack[state.top] = dispatch(this.getClass(), "between",
				new Object[] { state.stack[state.top], state.stack[state.top + 1], state.stack[state.top + 2] });
	}

} /* class ASTBetween */
