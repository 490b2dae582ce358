/*
 * Evaluates the '/' operator: interpret runs both children, and dispatch picks the divide overload
 * for the two results' run-time classes, whose value replaces them on the shared OCAState stack.
 * Integer pairs use truncating BigInteger division, any pair with a BigDecimal is divided at a
 * scale from divisionScale aiming at about FITS_PRECISION significant digits, undefined operands
 * give an undefined result, and other pairs throw.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Arithmetic operator 'Division' which binds two nodes, evaluates the arithmetic
 * division of its children nodes and returns the result of the division.
 * 
 */
public class ASTDivision extends SimpleNode {

	public ASTDivision(int id) {
		super(id);
	}

	public ASTDivision(OcaParser p, int id) {
		super(p, id);
	}

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	} /* jjtAccept() */

	public int precedence() {
		return MULTIPLICATION_PRECEDENCE;
	}

	static Logger logger = Logger.getLogger(ASTDivision.class);

	/**
	 * Number of significant digits sought in decimal quotients.
	 */
	private static int FITS_PRECISION = 20;

	/**
	 * Returns the decimal exponent of the leading digit: for 123.45 the unscaled value 12345 has 5
	 * digits, so 5 - 1 - scale 2 = 2, matching 1.2345E2.
	 */
	private int exponent(BigDecimal number) {
		int exponent = number.unscaledValue().toString().length();

		// The toString of a negative unscaled value includes its minus sign, so one more is
		// subtracted: -0.05 gives 2 - 2 - scale 2 = -2.
		if (number.signum() < 0)
			exponent -= 2;
		else
			exponent--;

		return exponent - number.scale();
	} /* exponent() */

	private int divisionScale(BigDecimal leftOperand, BigDecimal rightOperand) {
		// The quotient's exponent is about exponent(left) - exponent(right), so this scale leaves
		// roughly FITS_PRECISION significant digits: 1 / 3 gets 0 - 0 + 20 = 20 and 1000000 / 3
		// gets 0 - 6 + 20 = 14.
		int scale = exponent(rightOperand) - exponent(leftOperand) + FITS_PRECISION;
		// Negative scales are raised to 0, so a quotient like 1E30 / 1 (0 - 30 + 20 = -10) is
		// rounded to a whole number.
		if (scale < 0)
			scale = 0;

		return scale;
	} /* divisionScale() */

	Object divide(Object leftOperand, Object rightOperand) throws InterpretationException {
		String message = getNodeLocationString() + "Operator '/' may not be used for \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.error(message);
		throw new InterpretationException(message);
	} /* divide(Object, Object) */

	UndefinedFITSValue divide(UndefinedFITSValue leftOperand, Object rightOperand) {
		String message = getNodeLocationString() + "Operator '/' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.warn(message);
		return new UndefinedFITSValue();
	} /* divide(UndefinedFITSValue, Object) */

	UndefinedFITSValue divide(Object leftOperand, UndefinedFITSValue rightOperand) {
		String message = getNodeLocationString() + "Operator '/' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.warn(message);
		return new UndefinedFITSValue();
	} /* divide(Object, UndefinedFITSValue) */

	BigDecimal divide(BigDecimal leftOperand, BigDecimal rightOperand) {
		// Rounds half up at the computed scale; a zero divisor makes BigDecimal.divide throw
		// ArithmeticException.
		return leftOperand.divide(rightOperand, divisionScale(leftOperand, rightOperand), BigDecimal.ROUND_HALF_UP);
	} /* divide(BigDecimal, BigDecimal) */

	BigDecimal divide(BigDecimal leftOperand, BigInteger rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		// The integer divisor is promoted exactly so the same scale rule works on both operands as
		// decimals.
		BigDecimal promotedRightOperand = new BigDecimal(rightOperand);

		return leftOperand.divide(promotedRightOperand, divisionScale(leftOperand, promotedRightOperand),
				BigDecimal.ROUND_HALF_UP);
	} /* divide(BigDecimal, BigInteger) */

	BigDecimal divide(BigInteger leftOperand, BigDecimal rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " / "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);

		return promotedLeftOperand.divide(rightOperand, divisionScale(promotedLeftOperand, rightOperand),
				BigDecimal.ROUND_HALF_UP);
	} /* divide(BigInteger, BigDecimal) */

	/**
	 * Integer division truncates toward zero and stays INTEGER: 7 / 2 gives 3 and -7 / 2 gives -3;
	 * a zero divisor throws ArithmeticException.
	 */
	BigInteger divide(BigInteger leftOperand, BigInteger rightOperand) {
		return leftOperand.divide(rightOperand);
	} /* divide(BigInteger, BigInteger) */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// Each child is expected to leave one result on the stack, left first; the assignment
		// below decrements top before reading, reads stack[top] and stack[top+1], and the quotient
		// overwrites the left operand's slot.
		jjtGetChild(0).interpret(state);
		jjtGetChild(1).interpret(state);

		// Dispatch based on run-time types:
		state.stack[--state.top] = dispatch(this.getClass(), "divide",
				new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

} /* class ASTDivision */
