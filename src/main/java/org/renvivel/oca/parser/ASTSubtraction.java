/*
 * Evaluates the binary minus of the expression tree. interpret evaluates both child operands onto
 * the shared state stack, then passes them to dispatch under the name "subtract", which picks an
 * overload below by their run-time classes. Integer minus integer stays BigInteger, and any
 * BigDecimal operand gives a BigDecimal. An undefined operand yields a fresh UndefinedFITSValue,
 * and any other pairing throws InterpretationException.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Implements the semantics of the <code>-</code> operator.
 * 
 */
public class ASTSubtraction extends SimpleNode {
	/**
	 * Creates a new <code>ASTSubtraction</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTSubtraction(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTSubtraction</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
     */
    public ASTSubtraction(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
        return visitor.visit(this, data);
    }
    
	public int precedence() {
		return ADDITION_PRECEDENCE;
	}

	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTSubtraction.class);
	
    /**
     * Fallback for pairings no narrower overload accepts, such as a string minus a boolean; the
     * error is logged before the exception leaves the interpreter.
     */
    Object subtract(Object l, Object r) throws InterpretationException {	
    	final String msg = getNodeLocationString() + 
    		"Operator '-' may not be used for \"" + 
    		TypedHeaderCard.findFITSTypeString(l) +
    		" - " +
    		TypedHeaderCard.findFITSTypeString(r) +
    		"\".";
    	logger.error(msg);
    	throw new InterpretationException(msg);
    }
    
    /**
     * An undefined operand does not stop evaluation: the result stays undefined, so later
     * operators see an undefined value too.
     */
    UndefinedFITSValue subtract(UndefinedFITSValue l, Object r) {	
    	final String msg = getNodeLocationString() + 
			"Operator '-' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" - " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.warn(msg);
    	return new UndefinedFITSValue();
    }
    
    UndefinedFITSValue subtract(Object l, UndefinedFITSValue r) {	
    	final String msg = getNodeLocationString() + 
			"Operator '-' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" - " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.warn(msg);
    	return new UndefinedFITSValue();
    }
 
    BigDecimal subtract(BigDecimal l, BigDecimal r) {
        return l.subtract(r);
    }

    /**
     * Mixed operands widen the integer exactly, e.g. 2.5 - 3 becomes 2.5 - 3 as BigDecimal, giving
     * -0.5; the warning records the type mix.
     */
    BigDecimal subtract(BigDecimal l, BigInteger r) {
    	logger.warn(getNodeLocationString() + 
    			"Performing '" + TypedHeaderCard.findFITSTypeString(l) +
    			" - " + TypedHeaderCard.findFITSTypeString(r) + "'.");
    	return l.subtract(new BigDecimal(r));
    }
    
    BigDecimal subtract(BigInteger l, BigDecimal r) {
    	logger.warn(getNodeLocationString() + 
    			"Performing '" + TypedHeaderCard.findFITSTypeString(l) +
    			" - " + TypedHeaderCard.findFITSTypeString(r) + "'.");
    	return new BigDecimal(l).subtract(r);
    }

    /**
     * Both integers: BigInteger subtraction is exact and cannot overflow.
     */
    BigInteger subtract(BigInteger l, BigInteger r) {
        return l.subtract(r);
    }

    public void interpret(OCAState state) throws InterpretationException {
    	logger.trace("interpret() called.");
        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        // After both children the left value sits at stack[n] and the right at stack[n+1] with top
        // at n+1; the pre-decrement sets top to n before the right side reads both slots, so the
        // difference replaces the left operand and the stack grows by one in total.
        state.stack[--state.top] = dispatch(this.getClass(), "subtract",
        		new Object [] {state.stack[state.top], state.stack[state.top+1]});
    }

}
