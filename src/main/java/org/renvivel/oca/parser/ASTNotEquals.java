/*
 * Evaluates '!=' on the operand stack. Both children push a value, the pair goes to dispatch under
 * the name "notEquals", and the Boolean result replaces them. Numbers compare by value, with
 * BigInteger promoted to BigDecimal and a warning when the types differ; strings and booleans use
 * equals. An undefined operand on either side gives false, so a comparison involving an undefined
 * keyword is not reported as unequal.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

public class ASTNotEquals extends SimpleNode {
	
	public ASTNotEquals(int id) {
		super(id);
	}
	public ASTNotEquals(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	public int precedence() {return COMPARISON_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTNotEquals.class);

	
	/**
	 * Most general variant: logs an error naming both FITS types and throws
	 * InterpretationException.
	 */
	Object notEquals (Object lft, Object  rgt)
    	throws InterpretationException {
        String errorMsg= getNodeLocationString() + "Operator '!='" + 
            " may not be used for \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " != " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
        logger.error(errorMsg);
            
        throw new InterpretationException(errorMsg);
    }
	 
	Boolean notEquals (UndefinedFITSValue lft, Object  rgt) {
        String errorMsg= getNodeLocationString() + "Operator '!='" + 
            " used with undefined operand: \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " != " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
        logger.warn(errorMsg);
            
        return new Boolean(false);
    }
	 
	Boolean notEquals (Object  lft, UndefinedFITSValue rgt) {
        String errorMsg= getNodeLocationString() + "Operator '!='" + 
            " used with undefined operand: \"" +
            TypedHeaderCard.findFITSTypeString(lft) + " != " +
            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
        
        logger.warn(errorMsg);
            
        return new Boolean(false);
    }

	 /**
	  * compareTo ignores scale where equals would not, e.g. 2.5 != 2.50 gives false here.
	  */
	 Boolean notEquals (BigDecimal  lft, BigDecimal  rgt) {
	    	return new Boolean(lft.compareTo(rgt) != 0);
	    }

	    Boolean notEquals (BigDecimal lft, BigInteger  rgt) {
	        logger.warn(getNodeLocationString() + "Performing '" +
	        		TypedHeaderCard.findFITSTypeString(lft) + " != " +
	        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
	        BigDecimal promotedRgt = new BigDecimal(rgt);
	        return new Boolean(lft.compareTo(promotedRgt) != 0);
	    }

	    Boolean notEquals (BigInteger  lft, BigDecimal  rgt) {
	        logger.warn(getNodeLocationString() + "Performing '" +
	        		TypedHeaderCard.findFITSTypeString(lft) + " != " +
	        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
	        BigDecimal promotedLft = new BigDecimal(lft);
	        return new Boolean(promotedLft.compareTo(rgt) != 0);
	    }

	    Boolean notEquals (BigInteger  lft, BigInteger  rgt) {
	    	return new Boolean(!lft.equals(rgt));
	    }

	    /**
	     * String comparison is case-sensitive, e.g. "ABC" != "abc" gives true.
	     */
	    Boolean notEquals (String  lft, String  rgt) {
	    	return new Boolean(!lft.equals(rgt));
	    }
	    
	    Boolean notEquals (Boolean  lft, Boolean  rgt) {
	    	return new Boolean(!lft.equals(rgt));
	    }

	public void interpret(OCAState s)
		throws InterpretationException {
		logger.trace("interpret() called.");
		
		 jjtGetChild(0).interpret(s);
		 jjtGetChild(1).interpret(s);
		 // After the pre-decrement, stack[top] is the left operand and stack[top+1] the right. The
		 // Boolean overwrites the left slot, leaving top one lower than after both pushes.
		 s.stack[--s.top] = dispatch(getClass(),
			    	"notEquals",
			    	new Object[] {s.stack[s.top], s.stack[s.top + 1]});
	}

}
