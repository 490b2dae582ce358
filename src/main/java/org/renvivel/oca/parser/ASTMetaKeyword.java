/*
 * Pushes the value bound to this node's name in the state's symbol table onto the operand stack.
 * When the name has no entry, it logs a warning and pushes an UndefinedFITSValue, so later
 * operators see an undefined operand rather than null.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**Reference to an entity in the symbol table
 */
public class ASTMetaKeyword extends SimpleNode {

	public String name; 

	public ASTMetaKeyword(int id) {
		super(id);
	}
	public ASTMetaKeyword(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMetaKeyword.class);
	
	public void interpret(OCAState state)
    throws InterpretationException {
		logger.trace("interpret() called.");
		
	    Object obj = state.symtab.get(name);
	    if (obj == null) {
	    	logger.warn(getNodeLocationString() + "Metakeyword '" + name + "' not defined.");
	    	obj = new UndefinedFITSValue();
	    }
	    if (obj.toString().startsWith("DISP_COEFF_STD_PMOS")) {
	    	System.out.println("");
	    }
	    // The pre-increment leaves top pointing at the value just pushed.
	    state.stack[++state.top] = obj;
	}	
}
