/*
 * Copies the priority held by this node onto the interpreter state, replacing any earlier value;
 * nothing is pushed onto the operand stack.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

public class ASTPriority extends SimpleNode {
	public Integer priority;

	public ASTPriority(int id) {
		super(id);
	}
	public ASTPriority(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTPriority.class);
	
	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");
	
		state.priority = priority;
	}
}
