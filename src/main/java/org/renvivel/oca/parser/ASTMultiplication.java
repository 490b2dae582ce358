/*
 * Evaluates '*' on the operand stack. interpret evaluates both children, then passes the top two
 * values to dispatch under the name "multiply", and the result replaces them in one slot.
 * Arithmetic uses BigDecimal and BigInteger; mixing the two promotes the integer to BigDecimal and
 * logs a warning. An undefined operand on either side propagates as a new UndefinedFITSValue with
 * a warning.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

public class ASTMultiplication extends SimpleNode {
	public ASTMultiplication(int id) {
		super(id);
	}
	public ASTMultiplication(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}
	public int precedence() {return MULTIPLICATION_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTMultiplication.class);
	    
	    /**
	     * Most general variant: logs both FITS type names at error level and throws
	     * InterpretationException.
	     */
	    Object multiply (Object lft, Object  rgt)
	    throws InterpretationException {
	        String errorMsg= getNodeLocationString() + "Operator '*'" + 
	            " may not be used for \"" +
	            TypedHeaderCard.findFITSTypeString(lft) + " * " +
	            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	        
	        logger.error(errorMsg);
	            
	        throw new InterpretationException(errorMsg);
	    }
	   
	    UndefinedFITSValue multiply (UndefinedFITSValue  lft, Object  rgt) {
	        String errorMsg= getNodeLocationString() + "Operator '*'" + 
	            " used with undefined operand: \"" +
	            TypedHeaderCard.findFITSTypeString(lft) + " * " +
	            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	        
	        logger.warn(errorMsg);
	            
	        return new UndefinedFITSValue();
	    }
	 
	    UndefinedFITSValue multiply (Object  lft, UndefinedFITSValue  rgt) {
	        String errorMsg= getNodeLocationString() + "Operator '*'" + 
	            " used with undefined operand: \"" +
	            TypedHeaderCard.findFITSTypeString(lft) + " * " +
	            TypedHeaderCard.findFITSTypeString(rgt) + "\".";
	        
	        logger.warn(errorMsg);
	            
	        return new UndefinedFITSValue();
	    }

	    /**
	     * BigDecimal.multiply gives a scale equal to the sum of the operand scales, e.g. 1.5 *
	     * 2.00 = 3.000.
	     */
	    BigDecimal multiply (BigDecimal  lft, BigDecimal  rgt) {
	        return lft.multiply(rgt);
	    }

	    BigDecimal multiply (BigDecimal lft, BigInteger  rgt) {
	        logger.warn(getNodeLocationString() + "Performing '" +
	        		TypedHeaderCard.findFITSTypeString(lft) + " * " +
	        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
	        // new BigDecimal(BigInteger) has scale 0, so 1.5 * 3 gives 4.5 with scale 1.
	        BigDecimal promotedRgt = new BigDecimal(rgt);
	        return lft.multiply(promotedRgt);
	    }

	    BigDecimal multiply (BigInteger  lft, BigDecimal  rgt) {
	        logger.warn(getNodeLocationString() + "Performing '" +
	        		TypedHeaderCard.findFITSTypeString(lft) + " * " +
	        		TypedHeaderCard.findFITSTypeString(rgt) + "'.");
	        BigDecimal promotedLft = new BigDecimal(lft);
	        return promotedLft.multiply(rgt);
	    }

	    /**
	     * BigInteger products do not overflow; they grow as needed.
	     */
	    BigInteger multiply (BigInteger  lft, BigInteger  rgt) {
	        return lft.multiply(rgt);
	    }
	 
	public void interpret(OCAState s)
	throws InterpretationException {
		logger.trace("interpret() called.");
		
		jjtGetChild(0).interpret(s);
		jjtGetChild(1).interpret(s);
	    // --s.top runs before the reads, so they fetch the left and then the right operand, and
	    // the product overwrites the left slot.
	    s.stack[--s.top] = dispatch(getClass(),
	    		"multiply",
	    		new Object[] {s.stack[s.top], s.stack[s.top + 1]});
	}
}
