/*
 * Evaluates the '>' comparison in the rule interpreter: interpret runs the two child expressions,
 * which leave their values on the shared evaluation stack in state, then replaces those two
 * entries with one Boolean. The Boolean comes from dispatch, given the operands and the method
 * name "greaterThan", which the overloads below carry for BigDecimal and BigInteger pairs, for an
 * undefined operand on either side, and for Object pairs as a failing catch-all.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/** 
 * Comparison (greater than).
 */
public class ASTGreaterThan extends SimpleNode {

    public ASTGreaterThan(int id) {
        super(id);
    }

    public ASTGreaterThan(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

        return visitor.visit(this, data);
    }

    public int precedence() {
	return COMPARISON_PRECEDENCE;
    }

    static Logger logger = Logger.getLogger(ASTGreaterThan.class);

    /**
     * Catch-all for Object operands: logs the operator and both FITS type names at error level,
     * then stops interpretation with an InterpretationException carrying the same text.
     */
    Object greaterThan(Object leftOperand, Object rightOperand)
	throws InterpretationException {

	String message =
	    getNodeLocationString() +
	    "Operator '>' may not be used for \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " > " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";

	/* Add message to log. */
	logger.error(message);
	throw new InterpretationException(message);
    }

    /* Catch when the left operand is undefined. */
    Boolean greaterThan(UndefinedFITSValue leftOperand, Object rightOperand) {

	// An undefined operand makes the comparison false with only a warning, so a rule referring to
	// a missing keyword keeps running; since '<=' also returns false here, '>' and '<=' are not
	// complements when a side is undefined.
	String message =
	    getNodeLocationString() +
	    "Operator '>' used with undefined operand: \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " > " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";

	logger.warn(message);
	return new Boolean(false);
    }


    /* Catch when the right operand is undefined. */
    Boolean greaterThan(Object leftOperand, UndefinedFITSValue rightOperand) {

	String message =
	    getNodeLocationString() +
	    "Operator '>' used with undefined operand: \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " > " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";


	logger.warn(message);
	return new Boolean(false);
    }

    Boolean greaterThan(BigDecimal leftOperand, BigDecimal rightOperand) {
	return new Boolean (leftOperand.compareTo(rightOperand) > 0);
    }

    Boolean greaterThan(BigDecimal leftOperand, BigInteger rightOperand) {

	logger.warn(getNodeLocationString() +
	    "Performing '" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " > " + TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

	// new BigDecimal(BigInteger) has scale 0 and compareTo ignores scale, so 2.50 > 2 is true and
	// 2.0 > 2 is false.
	BigDecimal promotedRightOperand = new BigDecimal(rightOperand);
	return new Boolean (leftOperand.compareTo(promotedRightOperand) > 0);
    }

    Boolean greaterThan(BigInteger leftOperand, BigDecimal rightOperand) {

	logger.warn(getNodeLocationString() +
	    "Performing '" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " > " + TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

	BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);
	return new Boolean (promotedLeftOperand.compareTo(rightOperand) > 0);
    }

    Boolean greaterThan(BigInteger leftOperand, BigInteger rightOperand) {
	return new Boolean (leftOperand.compareTo(rightOperand) > 0);
    }


    /** 
     * Evaluates the children of this ASTGreaterThan node, pushing them on
     * the evaluation stack - then pops operands of the evaluation stack and
     * pushes the result of a comparison operation.
     */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	jjtGetChild(0).interpret(state);
	jjtGetChild(1).interpret(state);
	// The index --state.top is evaluated before the right side: with operands in slots 5 and 6 and
	// top 6, top becomes 5, stack[5] is read as left and stack[6] as right, and the result
	// overwrites slot 5, a net pop of one.
	state.stack[--state.top] =
	    dispatch (getClass(), "greaterThan",
		      new Object[] {
			  state.stack[state.top],
			  state.stack[state.top + 1]
		      });
    }
}
