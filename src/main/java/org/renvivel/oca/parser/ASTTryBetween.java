package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;

/**
 * Implements the semantics of the <code>try between</code> keywords.
 * 
 */
public class ASTTryBetween extends SimpleNode {
	/**
	 * Creates a new <code>ASTTryBetween</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTTryBetween(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTTryBetween</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
     */
    public ASTTryBetween(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException{
        return visitor.visit(this, data);
    }

	public int precedence() {
		return COMPARISON_PRECEDENCE;
	}
	
	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTTryBetween.class);

	/**
	 * Fallback for any triple that is not made only of BigInteger and BigDecimal values; it logs
	 * and throws.
	 */
	Boolean between (Object o1, Object o2, Object o3) throws InterpretationException {
		final String msg = getNodeLocationString() + 
			"Operator 'between' may not be used for \"" +
			TypedHeaderCard.findFITSTypeString(o1) + 
			" between " +
			TypedHeaderCard.findFITSTypeString(o2) +
			" and " +
			TypedHeaderCard.findFITSTypeString(o3) +
			"\".";
		logger.error(msg);
    	throw new InterpretationException(msg);
	}
	
	Boolean between (BigDecimal o1, BigInteger o2, BigInteger o3) {
		return true;
	}
	
	Boolean between (BigDecimal o1, BigInteger o2, BigDecimal o3) {
		return true;
	}
	
	Boolean between (BigDecimal o1, BigDecimal o2, BigInteger o3) {
		return true;
	}
	
	Boolean between (BigDecimal o1, BigDecimal o2, BigDecimal o3) {
		return true;
	}
	
	Boolean between (BigInteger o1, BigInteger o2, BigInteger o3) {
		return true;
	}
	
	Boolean between (BigInteger o1, BigInteger o2, BigDecimal o3) {
		return true;
	}
	
	Boolean between (BigInteger o1, BigDecimal o2, BigInteger o3) {
		return true;
	}
	
	Boolean between (BigInteger o1, BigDecimal o2, BigDecimal o3) {
		return true;
	}
	
	public void interpret(OCAState state) throws InterpretationException {
    	logger.trace("interpret() called.");
    	// Counts this operator before its operands are evaluated.
    	state.opCounter++;
    	jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        jjtGetChild(2).interpret(state);
        // Say the three pushes land at 4, 5 and 6 with top 6. Top drops to 4, the three slots are
        // passed in order, and the result overwrites slot 4, giving a net one push.
        state.top-=2;
        state.stack[state.top] = dispatch(this.getClass(), "between",
				new Object [] {state.stack[state.top], 
        		state.stack[state.top+1], state.stack[state.top+2]});
    }
}
