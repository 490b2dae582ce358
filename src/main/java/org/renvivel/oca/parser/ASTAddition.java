/*
 * Evaluates the '+' operator: interpret runs both children, takes their two results from the
 * shared OCAState stack and lets dispatch call the add overload that fits the operands' run-time
 * classes, then stores the result in place of the operands. Integer sums stay BigInteger, any
 * mixed numeric sum becomes BigDecimal, the string overloads concatenate, an undefined operand
 * gives a fresh undefined value, and the Object pair overload throws.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Arithmetic addition operator 'Addition' which binds two nodes, evaluates the
 * arithmetic addition of its children nodes (+) and returns the result of the
 * addition.
 * 
 */
public class ASTAddition extends SimpleNode {

	public ASTAddition(int id) {
		super(id);
	}

	public ASTAddition(OcaParser p, int id) {
		super(p, id);
	}

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	} /* jjtAccept() */

	public int precedence() {
		return ADDITION_PRECEDENCE;
	}

	static Logger logger = Logger.getLogger(ASTAddition.class);

	/**
	 * Fallback for operand types that may not be added.
	 * 
	 * @throws InterpretationException
	 *             always.
	 */
	Object add(Object leftOperand, Object rightOperand) throws InterpretationException {
		// The message shows each operand's FITS type name through findFITSTypeString after the
		// node location prefix, so a Boolean and a BigInteger read "BOOLEAN + INTEGER".
		String message = getNodeLocationString() + "Operator '+' may not be used for \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.error(message);
		throw new InterpretationException(message);
	} /* add(Object, Object) */

	/**
	 * An undefined left operand makes the whole sum undefined instead of failing, so evaluation
	 * goes on and the case is only logged as a warning.
	 */
	UndefinedFITSValue add(UndefinedFITSValue leftOperand, Object rightOperand) {
		String message = getNodeLocationString() + "Operator '+' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.warn(message);
		return new UndefinedFITSValue();
	} /* add(UndefinedFITSValue, Object) */

	UndefinedFITSValue add(Object leftOperand, UndefinedFITSValue rightOperand) {
		String message = getNodeLocationString() + "Operator '+' used with undefined operand: \""
				+ TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "\".";

		logger.warn(message);
		return new UndefinedFITSValue();
	} /* add(Object, UndefinedFITSValue) */

	BigDecimal add(BigDecimal leftOperand, BigDecimal rightOperand) {
		return leftOperand.add(rightOperand);
	} /* add(BigDecimal, BigDecimal) */

	/**
	 * The BigInteger is promoted to an exact BigDecimal before adding, so 1.5 + 2 yields 3.5 typed
	 * FLOAT, and a warning records the mixed-type sum.
	 */
	BigDecimal add(BigDecimal leftOperand, BigInteger rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		return leftOperand.add(new BigDecimal(rightOperand));
	} /* add(BigDecimal, BigInteger) */

	BigDecimal add(BigInteger leftOperand, BigDecimal rightOperand) {
		logger.warn(getNodeLocationString() + "Performing '" + TypedHeaderCard.findFITSTypeString(leftOperand) + " + "
				+ TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

		return new BigDecimal(leftOperand).add(rightOperand);
	} /* add(BigInteger, BigDecimal) */

	/**
	 * Integer sums stay INTEGER and are exact at any magnitude, since BigInteger does not
	 * overflow.
	 */
	BigInteger add(BigInteger leftOperand, BigInteger rightOperand) {
		return leftOperand.add(rightOperand);
	} /* add(BigInteger, BigInteger) */

	String add(String leftOperand, String rightOperand) {
		return leftOperand + rightOperand;
	} /* add(String, String) */

	/**
	 * The other operand is appended through its toString, so "abc" + 5 gives "abc5", while a
	 * BigDecimal may print in exponent form such as 1E+3.
	 */
	String add(String leftOperand, Object rightOperand) {
		return leftOperand + rightOperand.toString();
	} /* add(String, Object) */

	String add(Object leftOperand, String rightOperand) {
		return leftOperand.toString() + rightOperand;
	} /* add(Object, String) */

	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		// The reads below assume each child leaves one result on the stack, left child first, with
		// state.top indexing the topmost element.
		jjtGetChild(0).interpret(state);
		// Java evaluates the target index before the right-hand side, so --state.top runs first:
		// with top at 5 the operands are read from stack[4] and stack[5], the result overwrites
		// stack[4], and top stays 4.
		jjtGetChild(1).interpret(state);

		// Dispatch based on run-time types:
		state.stack[--state.top] = dispatch(this.getClass(), "add",
				new Object[] { state.stack[state.top], state.stack[state.top + 1] });
	}

} /* class ASTAddition */
