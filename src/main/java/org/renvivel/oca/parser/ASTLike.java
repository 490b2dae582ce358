/*
 * Evaluates the SQL-style 'like' operator. interpret runs both child expressions, which leave
 * their values on the shared operand stack, then passes the pair to dispatch under the name
 * "like". For two strings, the right-hand pattern becomes an anchored regular expression in which
 * % means any run of characters and %% means a literal %. An undefined operand on either side
 * yields false and is logged at debug level.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

public class ASTLike extends SimpleNode {
	public ASTLike(int id) {
		super(id);
	}
	public ASTLike(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	public int precedence() {return COMPARISON_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTLike.class);
	



    /**
     * Prefixes each regex metacharacter with a backslash so the pattern text is matched literally;
     * '%' is not in the set, so it reaches convertToRegex unchanged.
     */
    private String escapeForRegex(String s)
    {
        String metachars = "\\[]^-&.{}$?*+,|():=!<>";
        int length = s.length();
        StringBuffer result = new StringBuffer(length);

        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (metachars.indexOf(c) >= 0)
                result.append('\\');
            result.append(c);
        }

        return result.toString();
    }

	
    /**
     * Builds the regex from the escaped text, e.g. "a.b%" becomes \Aa\.b.*\z and "50%%" becomes
     * \A50%\z; the \A and \z anchors make the whole left string take part in the match.
     */
    private String convertToRegex(String sqlWildcard)
    {
    	
		sqlWildcard = escapeForRegex(sqlWildcard);
		
        int length = sqlWildcard.length();
        StringBuffer result = new StringBuffer(length);
        result.append("\\A");
        for (int i = 0; i < length; ++i) {
            char c = sqlWildcard.charAt(i);
            if (c == '%') {
                // Two %% symbols together stand for a literal %.
                if (i + 1 < length && sqlWildcard.charAt(i + 1) == '%') {
                    result.append('%');
                    // Skips the second % of the pair so it is not read again as a wildcard.
                    ++i;
                } else {
                    // % stands for a sequence of 0 or more characters.
                    result.append(".*");
                }
            } else {
                result.append(c);
            }
        }
        result.append("\\z");
        return result.toString();
    }

	/**
	 * Most general variant: logs both FITS type names at error level and throws, which stops
	 * interpretation of the expression.
	 */
	Object like (Object lft, Object  rgt)
    	throws InterpretationException {
        String errorMsg= getNodeLocationString() + "Operator 'like'" + 
            " may not be used for \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " like " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
        logger.error(errorMsg);
            
        throw new InterpretationException(errorMsg);
    }
	 
	Boolean like (Object  lft, UndefinedFITSValue  rgt) {
        String errorMsg= getNodeLocationString() + "Operator 'like'" + 
            " used with undefined operand: \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " like " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
        logger.debug(errorMsg);
            
        return new Boolean(false);
    }
	 
	Boolean like (UndefinedFITSValue  lft, Object rgt) {
        String errorMsg= getNodeLocationString() + "Operator 'like'" + 
            " used with undefined operand: \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " like " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
		logger.debug(errorMsg);

        return new Boolean(false);
    }

	 /**
	  * The '.' in the generated .* does not match line terminators by default, so a % will not
	  * span a newline in the left operand.
	  */
	 Boolean like (String  lft, String  rgt) {
	    	return new Boolean(lft.matches(convertToRegex(rgt)));
	    }
	
    
    
	public void interpret(OCAState s)
		throws InterpretationException {
		logger.trace("interpret() called.");
	    
		jjtGetChild(0).interpret(s);
	    jjtGetChild(1).interpret(s);
	    // Java evaluates --s.top before the right-hand side, so stack[top] is the left operand and
	    // stack[top+1] the right. With top 3 after both pushes, for example, the result lands in
	    // slot 2 and top stays 2.
	    s.stack[--s.top] = dispatch(getClass(),
	    		"like",
	    		new Object[] {s.stack[s.top], s.stack[s.top + 1]});
	}
}
