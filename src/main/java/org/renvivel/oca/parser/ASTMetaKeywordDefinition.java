package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Assigns the value of an expression (the second child) to a meta keyword, in the symbol table of
 * the file being classified. The first child is the ASTMetaKeyword that names it.
 */
public class ASTMetaKeywordDefinition extends SimpleNode {

	public ASTMetaKeywordDefinition(int id) {
		super(id);
	}
	public ASTMetaKeywordDefinition(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMetaKeywordDefinition.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Only the expression is interpreted. The first child is only read for its name.
		jjtGetChild(1).interpret(state);
		// The value is popped as it is stored, so the stack ends at the height it had before this
		// definition.
		state.symtab.put(((ASTMetaKeyword) jjtGetChild(0)).name, state.stack[state.top--]);
	}
}
