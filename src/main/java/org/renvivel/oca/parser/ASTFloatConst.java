/*
 * Leaf node holding a decimal constant as a BigDecimal, so no binary rounding applies;
 * interpreting it pushes the value onto the OCAState stack.
 */
package org.renvivel.oca.parser;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * A floating point constant of the rules.
 */
public class ASTFloatConst extends SimpleNode {
	public BigDecimal value;

	public ASTFloatConst(int id) {
		super(id);
	}
	public ASTFloatConst(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTFloatConst.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// The pre-increment leaves top on this value, ready for the parent node to read or pop.
		state.stack[++state.top] = value;
	}
}
