package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Assigns the value of an expression (the second child) to a product keyword, in the symbol table
 * of the product being defined. The first child is the ASTProductKeyword that names it.
 */
public class ASTProductKeywordDefinition extends SimpleNode {

	public ASTProductKeywordDefinition(int id) {
		super(id);
	}
	public ASTProductKeywordDefinition(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProductKeywordDefinition.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Only the expression is interpreted. The first child is only read for its name.
		jjtGetChild(1).interpret(state);
		// Popped as it is stored, so the stack is balanced. OcaUtil relies on this layout: child 0
		// names the keyword, child 1 holds the value.
		state.symtab.put(((ASTProductKeyword) jjtGetChild(0)).name, state.stack[state.top--]);
	}
}
