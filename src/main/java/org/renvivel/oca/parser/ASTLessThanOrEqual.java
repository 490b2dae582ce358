/*
 * Evaluates the '<=' comparison node: interpret evaluates its two children, leaving two values on
 * the evaluation stack in state, then overwrites them with one Boolean from dispatch. Dispatch
 * receives the method name "lessThanOrEqual", which these overloads share: BigDecimal and
 * BigInteger pairs compared through compareTo, an undefined operand on either side giving false
 * with a warning, and an Object catch-all that throws InterpretationException.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/** 
 * Comparison (less than or equal).
 */
public class ASTLessThanOrEqual extends SimpleNode {

    public ASTLessThanOrEqual(int id) {
        super(id);
    }

    public ASTLessThanOrEqual(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

        return visitor.visit(this, data);
    }

    public int precedence() {
	return COMPARISON_PRECEDENCE;
    }

    static Logger logger = Logger.getLogger(ASTLessThanOrEqual.class);

    /**
     * Catch-all for Object operands; logs at error level before throwing, so the failure appears
     * in the log even if a caller handles the exception.
     */
    Object lessThanOrEqual(Object leftOperand, Object rightOperand)
	throws InterpretationException {

	String message =
	    getNodeLocationString() +
	    "Operator '<=' may not be used for \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " <= " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";

	/* Add message to log. */
	logger.error(message);
	throw new InterpretationException(message);
    }

    /* Catch when the left operand is undefined. */
    Boolean lessThanOrEqual(UndefinedFITSValue leftOperand, Object rightOperand) {

	String message =
	    getNodeLocationString() +
	    "Operator '<=' used with undefined operand: \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " <= " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";

	logger.warn(message);
	return new Boolean(false);
    }


    /* Catch when the right operand is undefined. */
    Boolean lessThanOrEqual(Object leftOperand, UndefinedFITSValue rightOperand) {

	// An undefined right operand also gives false, so with a missing keyword k both x <= k and x >
	// k are false and neither of two if-statements testing them runs its body.
	String message =
	    getNodeLocationString() +
	    "Operator '<=' used with undefined operand: \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " <= " + TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";


	logger.warn(message);
	return new Boolean(false);
    }

    Boolean lessThanOrEqual(BigDecimal leftOperand, BigDecimal rightOperand) {
	return new Boolean (leftOperand.compareTo(rightOperand) <= 0);
    }

    Boolean lessThanOrEqual(BigDecimal leftOperand, BigInteger rightOperand) {

	logger.warn(getNodeLocationString() +
	    "Performing '" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " <= " + TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

	// A BigDecimal built from a BigInteger has scale 0; compareTo ignores scale, so 2.0 <= 2
	// compares as equal and gives true.
	BigDecimal promotedRightOperand = new BigDecimal(rightOperand);
	return new Boolean (leftOperand.compareTo(promotedRightOperand) <= 0);
    }

    Boolean lessThanOrEqual(BigInteger leftOperand, BigDecimal rightOperand) {

	logger.warn(getNodeLocationString() +
	    "Performing '" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " <= " + TypedHeaderCard.findFITSTypeString(rightOperand) + "'.");

	BigDecimal promotedLeftOperand = new BigDecimal(leftOperand);
	return new Boolean (promotedLeftOperand.compareTo(rightOperand) <= 0);
    }

    Boolean lessThanOrEqual(BigInteger leftOperand, BigInteger rightOperand) {
	return new Boolean (leftOperand.compareTo(rightOperand) <= 0);
    }


    /** 
     * Evaluates the children of this ASTLessThanOrEqual node, pushing them on
     * the evaluation stack - then pops operands of the evaluation stack and
     * pushes the result of a comparison operation.
     */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	jjtGetChild(0).interpret(state);
	jjtGetChild(1).interpret(state);
	// With top 6 after the children, --state.top makes it 5 before the operands are read, so
	// stack[5] is left and stack[6] right, and the Boolean replaces stack[5]; stack[6] keeps its
	// old reference above the new top.
	state.stack[--state.top] =
	    dispatch (getClass(), "lessThanOrEqual",
		      new Object[] {
			  state.stack[state.top],
			  state.stack[state.top + 1]
		      });
    }
}
