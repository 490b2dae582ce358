/*
 * Leaf node holding an integer constant as an unbounded BigInteger, so large values never
 * overflow; interpreting it pushes that value onto the OCAState stack.
 */
package org.renvivel.oca.parser;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * A integer constant of the rules.
 */
public class ASTIntConst extends SimpleNode {
	public BigInteger value;

	public ASTIntConst(int id) {
		super(id);
	}
	public ASTIntConst(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTIntConst.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Pushes into the next free slot; top then indexes it for the parent.
		state.stack[++state.top] = value;
	}
}
