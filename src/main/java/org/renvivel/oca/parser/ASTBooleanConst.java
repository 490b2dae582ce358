/*
 * Leaf node of the rules tree that pushes its Boolean value onto the OCAState stack when
 * interpreted.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * A boolean constant of the rules.
 */
public class ASTBooleanConst extends SimpleNode {
	public Boolean value;

	public ASTBooleanConst(int id) {
		super(id);
	}
	public ASTBooleanConst(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTBooleanConst.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Increments top before storing, so top then indexes this value, where ASTLogicalAnd and
		// ASTLogicalOr read it.
		state.stack[++state.top] = value;
	}
}
