package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Implements the semantics of the FITS/OCTL types &quot;undefined&quot;, 
 * &quot;integer&quot;, &quot;float&quot;, &quot;string&quot;, and 
 * &quot;boolean&quot;.
 * 
 */
public class ASTTypeConst extends SimpleNode {
	/**
	 * Creates a new <code>ASTTypeConst</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTTypeConst(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTTypeConst</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
     */
    public ASTTypeConst(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException{
        return visitor.visit(this, data);
    }
    
   /** Value of the <code>FITS_type</code> constant */
    public int value;
    /** Zero represents the FITS_undefined type as described in the OCTL specifications. */
    public static final int UNDEFINED = 0;
    /** One represents the FITS_integer type as described in the OCTL specifications. */
    public static final int INTEGER = 1;
    /** Two represents the FITS_float type as described in the OCTL specifications. */
    public static final int FLOAT = 2;
    /** Three represents the FITS_boolean type as described in the OCTL specifications. */
    public static final int BOOLEAN = 3;
    /** Four represents the FITS_string type as described in the OCTL specifications. */
    public static final int STRING = 4;
    
	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTTypeConst.class);
    
    /**
     * Pushes a new object of the Java class used for the constant's FITS type (UndefinedFITSValue,
     * BigInteger, BigDecimal, Boolean or String), so operators dispatch on that class.
     */
    public void interpret(OCAState state) throws InterpretationException {
    	logger.trace("interpret() called.");
        // value must be one of the five constants; anything else throws before pushing, leaving
        // the stack untouched.
        switch (value) {
		case UNDEFINED:
			// Pre-increment, because top always indexes the last occupied slot.
			state.stack[++state.top] = new UndefinedFITSValue();
			break;
		case INTEGER:
			state.stack[++state.top] = new BigInteger("0");
			break;
		case FLOAT:
			state.stack[++state.top] = new BigDecimal(0);
			break;
		case BOOLEAN:
			state.stack[++state.top] = new Boolean(true);
			break;
		case STRING:
			state.stack[++state.top] = new String();
			break;
		default:
			throw new InterpretationException("Type constant [" + value + "] not recognised."); 
		}
    }
}
