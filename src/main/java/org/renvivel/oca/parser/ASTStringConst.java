/*
 * Leaf node that pushes its string onto the OCAState stack; OcaUtil also reads value directly when
 * collecting PRO.CATG categories.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * A string constant of the rules.
 */
public class ASTStringConst extends SimpleNode {
	public String value;

	public ASTStringConst(int id) {
		super(id);
	}
	public ASTStringConst(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTStringConst.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Leaves top on the pushed string, so a parent such as ASTMetaKeywordDefinition pops it
		// with stack[top--].
		state.stack[++state.top] = value;
	}
}
