package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Implements the semantics of the <code>%</code> operator.
 * 
 */
public class ASTRemainder extends SimpleNode {
	/**
	 * Creates a new <code>ASTRemainder</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTRemainder(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTRemainder</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
     */
    public ASTRemainder(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
        return visitor.visit(this, data);
    }
    
	public int precedence() {
		return MULTIPLICATION_PRECEDENCE;
	}

	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTRemainder.class);
	
    /**
     * Fallback for pairs without an integer overload, floats included; it logs and throws.
     */
    Object remainder(Object l, Object r) throws InterpretationException {	
    	final String msg = getNodeLocationString() + 
    		"Operator '%' may not be used for \"" + 
    		TypedHeaderCard.findFITSTypeString(l) +
			" % " +
    		TypedHeaderCard.findFITSTypeString(r) +
    		"\".";
    	logger.error(msg);
    	throw new InterpretationException(msg);
    }
    
    /**
     * Undefined on either side propagates as a new undefined value with a warning, unlike regexp,
     * which yields false.
     */
    UndefinedFITSValue remainder(UndefinedFITSValue l, Object r) {	
    	final String msg = getNodeLocationString() + 
			"Operator '%' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" % " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.warn(msg);
    	return new UndefinedFITSValue();
    }
    
    UndefinedFITSValue remainder(Object l, UndefinedFITSValue r) {	
    	final String msg = getNodeLocationString() + 
			"Operator '%' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" % " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.warn(msg);
    	return new UndefinedFITSValue();
    }
    
    /**
     * Only integer operands reach here. The sign follows the dividend, so -7 % 3 gives -1; a zero
     * divisor throws ArithmeticException.
     */
    BigInteger remainder(BigInteger l, BigInteger r) {
        return l.remainder(r);
    }

    public void interpret(OCAState state) throws InterpretationException {
    	logger.trace("interpret() called.");
        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        // Replaces the left operand's slot with l % r, leaving one net push for the two children.
        state.stack[--state.top] = dispatch(this.getClass(), "remainder",
        		new Object [] {state.stack[state.top], state.stack[state.top+1]});
    }

}
