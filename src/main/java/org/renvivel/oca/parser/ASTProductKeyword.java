/*
 * Pushes the value stored under this node's name in state.symtab onto the operand stack. When
 * there is no entry, it logs a warning and pushes an UndefinedFITSValue, so operators receive an
 * undefined operand instead of null.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**Reference to an entity in the symbol table
 */
public class ASTProductKeyword extends SimpleNode {

	public String name; 

	public ASTProductKeyword(int id) {
		super(id);
	}
	public ASTProductKeyword(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProductKeyword.class);
	
	public void interpret(OCAState state)
    throws InterpretationException {
		logger.trace("interpret() called.");
        
	    Object obj = state.symtab.get(name);
	    if (obj == null) {
	    	logger.warn(getNodeLocationString() + "Product keyword '" + name + "' not defined.");
	    	obj = new UndefinedFITSValue();
	    }
	    state.stack[++state.top] = obj;
	}	
}
