/*
 * Records the recipe name and its parameter list on the interpreter state, overwriting any recipe
 * stored earlier; nothing is pushed on the stack.
 */
package org.renvivel.oca.parser;

import java.util.Vector;

import org.apache.log4j.Logger;

public class ASTRecipe extends SimpleNode {
	public String name;
	public Vector params = new Vector();

	public ASTRecipe(int id) {
		super(id);
	}
	public ASTRecipe(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTRecipe.class);
	
	public void interpret(OCAState s)
	throws InterpretationException {
		logger.trace("interpret() called.");
	
		logger.debug("recipe " + name + params);
		s.globRecipe = name;
		// Stores a reference to this node's Vector, not a copy, so later changes to params show
		// through the state.
		s.globRecipeParams = params;
	}
}
