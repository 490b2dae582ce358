package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Implements the semantics of the <code>regexp</code> operator.
 * 
 */
public class ASTRegexp extends SimpleNode {
	/**
	 * Creates a new <code>ASTRegexp</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTRegexp(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTRegexp</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
     */
    public ASTRegexp(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException{
        return visitor.visit(this, data);
    }

	public int precedence() {
		return COMPARISON_PRECEDENCE;
	}
	
	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTRegexp.class);

    /**
     * Fallback chosen by dispatch for any operand pair with no closer overload; it logs at error
     * level and aborts interpretation.
     */
    Object regexp(Object l, Object r) throws InterpretationException {	
    	final String msg = getNodeLocationString() + 
    		"Operator 'regexp' may not be used for \"" + 
    		TypedHeaderCard.findFITSTypeString(l) +
    		" regexp " +
    		TypedHeaderCard.findFITSTypeString(r) +
    		"\".";
    	logger.error(msg);
    	throw new InterpretationException(msg);
    }
    
    /**
     * An undefined operand makes the match false rather than undefined, and this is logged only at
     * debug level.
     */
    Boolean regexp(Object l, UndefinedFITSValue r) {	
    	final String msg = getNodeLocationString() + 
			"Operator 'regexp' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" regexp " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.debug(msg);
    	return new Boolean(false);
    }
    
    Boolean regexp(UndefinedFITSValue l, Object r) {	
    	final String msg = getNodeLocationString() + 
			"Operator 'regexp' used with undefined operand: \"" + 
			TypedHeaderCard.findFITSTypeString(l) +
			" regexp " +
			TypedHeaderCard.findFITSTypeString(r) +
			"\".";
    	logger.debug(msg);
    	return new Boolean(false);
    }
     
    /**
     * String.matches needs the whole of l to match pattern r; a malformed pattern throws an
     * unchecked PatternSyntaxException.
     */
    Boolean regexp(String l, String r) {
    	return new Boolean(l.matches(r));
    }
    
    public void interpret(OCAState state) throws InterpretationException {
    	logger.trace("interpret() called.");
        jjtGetChild(0).interpret(state);
        jjtGetChild(1).interpret(state);
        // The index is evaluated before the right side. With left at 4 and right at 5 (top 5), top
        // becomes 4, both slots are read, and the result replaces the left operand.
        state.stack[--state.top] = dispatch(this.getClass(), "regexp",
        		new Object [] {state.stack[state.top], state.stack[state.top+1]});
    }
}
