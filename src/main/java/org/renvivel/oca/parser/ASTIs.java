package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/** 
 * Select values depending on their type
 */
public class ASTIs extends SimpleNode {

    public ASTIs(int id) {
        super(id);
    }

    public ASTIs(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

        return visitor.visit(this, data);
    }

    static Logger logger = Logger.getLogger(ASTIs.class);

    /* Default method called only if we do not understand the arguments. */
    Object is(Object leftOperand, Object rightOperand)
	throws InterpretationException {

	String message =
	    getNodeLocationString() +
	    "Operator 'is' may not be used for \"" +
	    TypedHeaderCard.findFITSTypeString(leftOperand) +
	    " is " +
	    TypedHeaderCard.findFITSTypeString(rightOperand) +
	    "\".";

	/* Add message to log. */
	logger.error(message);
	throw new InterpretationException(message);
    }


    /**
     * True only when the left operand is itself undefined; this is how a rule tests whether a
     * keyword is missing.
     */
    Boolean is(Object leftOperand, UndefinedFITSValue rightOperand)
	throws InterpretationException {

	return new Boolean(leftOperand instanceof UndefinedFITSValue);
    }


    /**
     * Checks type only: 1.5 is BigDecimal-typed, so any decimal on the left matches, whatever its
     * value.
     */
    Boolean is(Object leftOperand, BigDecimal rightOperand)
	throws InterpretationException {

	return new Boolean(leftOperand instanceof BigDecimal);
    }


    Boolean is(Object leftOperand, BigInteger rightOperand)
	throws InterpretationException {

	return new Boolean(leftOperand instanceof BigInteger);
    }


    Boolean is(Object leftOperand, Boolean rightOperand)
	throws InterpretationException {

	return new Boolean(leftOperand instanceof Boolean);
    }


    Boolean is(Object leftOperand, String rightOperand)
	throws InterpretationException {

	return new Boolean(leftOperand instanceof String);
    }

    /** 
     * Evaluates the children of this ASTIs node, pushing them on
     * the evaluation stack - then pops operands of the evaluation stack and
     * pushes the result of a type test.
     */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	// Unlike the comparison operators, this node counts itself in the state's operation counter.
	state.opCounter++;

	jjtGetChild(0).interpret(state);
	jjtGetChild(1).interpret(state);

	// Same stack layout as the comparisons: left at top-1, right at top, and the result replaces
	// the left.
	state.stack[--state.top] =
	    dispatch (getClass(), "is",
		      new Object[] {
			  state.stack[state.top],
			  state.stack[state.top + 1]
		      });
    }
}
