/*
 * Evaluates '?=', an equality test that counts an undefined operand as a match. Either side
 * undefined gives true, logged at debug level, while defined operands get the inverse of what '!='
 * returns for the same pair. Numbers compare by value, with BigInteger promoted to BigDecimal on
 * mixed types, and strings and booleans use equals. interpret counts the operation in the state's
 * opCounter, then evaluates both children and replaces them with the result.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

public class ASTPossiblyEquals extends SimpleNode {
	public ASTPossiblyEquals(int id) {
		super(id);
	}
	public ASTPossiblyEquals(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}
	public int precedence() {return COMPARISON_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTPossiblyEquals.class);
	
	
	/**
	 * Most general variant: logs an error naming both FITS types and throws
	 * InterpretationException.
	 */
	Object possiblyEquals (Object lft, Object  rgt)
		throws InterpretationException {
	    String errorMsg= getNodeLocationString() + "Operator '?='" + 
	        " may not be used for \"" +
	        TypedHeaderCard.findFITSTypeString(lft) + " ?= " +
	        TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	    
	    logger.error(errorMsg);
	        
	    throw new InterpretationException(errorMsg);
	}
	 
	/**
	 * Returning true here is the opposite of '!=' and 'like', which both return false for an
	 * undefined operand.
	 */
	Boolean possiblyEquals (UndefinedFITSValue lft, Object  rgt) {
	    String errorMsg= getNodeLocationString() + "Operator '?='" + 
	        " used with undefined operand: \"" +
	        TypedHeaderCard.findFITSTypeString(lft) + " ?= " +
	        TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	    
	    logger.debug(errorMsg);
	        
	    return new Boolean(true);
	}
	 
	Boolean possiblyEquals (Object  lft, UndefinedFITSValue rgt) {
	    String errorMsg= getNodeLocationString() + "Operator '?='" + 
	        " used with undefined operand: \"" +
	        TypedHeaderCard.findFITSTypeString(lft) + " ?= " +
	        TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	    
	    logger.debug(errorMsg);
	        
	    return new Boolean(true);
	}

	 /**
	  * compareTo is zero for 2.5 and 2.50, so they count as equal despite their different scales.
	  */
	 Boolean possiblyEquals (BigDecimal  lft, BigDecimal  rgt) {
	    	return new Boolean(lft.compareTo(rgt) == 0);
	 }

	Boolean possiblyEquals (BigDecimal lft, BigInteger  rgt) {
	        logger.warn(getNodeLocationString() + "Performing '" +
	        		TypedHeaderCard.findFITSTypeString(lft) + " ?= " +
	        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
	        BigDecimal promotedRgt = new BigDecimal(rgt);
	        return new Boolean(lft.compareTo(promotedRgt) == 0);
	}

    Boolean possiblyEquals (BigInteger  lft, BigDecimal  rgt) {
        logger.warn(getNodeLocationString() + "Performing '" +
        		TypedHeaderCard.findFITSTypeString(lft) + " ?= " +
        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
        BigDecimal promotedLft = new BigDecimal(lft);
        return new Boolean(promotedLft.compareTo(rgt) == 0);
    }

    Boolean possiblyEquals (BigInteger  lft, BigInteger  rgt) {
    	return new Boolean(lft.equals(rgt));
    }

    Boolean possiblyEquals (String  lft, String  rgt) {
    	return new Boolean(lft.equals(rgt));
    }
    
    Boolean possiblyEquals (Boolean  lft, Boolean  rgt) {
    	return new Boolean(lft.equals(rgt));
    }

	public void interpret(OCAState s)
		throws InterpretationException {
		logger.trace("interpret() called.");
	
		// Incremented once per evaluation of this node, before the children run, so it also counts
		// evaluations that later throw.
		s.opCounter++;
		
		jjtGetChild(0).interpret(s);
		jjtGetChild(1).interpret(s);
        // --s.top is evaluated first, so the reads fetch the left and then the right operand, and
        // the result replaces the left.
        s.stack[--s.top] = dispatch(getClass(), "possiblyEquals",
		    new Object[] {s.stack[s.top],s.stack[s.top+1]});
	}
}
