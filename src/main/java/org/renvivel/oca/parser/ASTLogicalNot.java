/*
 * Interprets logical negation: the single child pushes one value onto the operand stack, and that
 * value is replaced in place by its negation.
 */
package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

public class ASTLogicalNot extends SimpleNode {
	public ASTLogicalNot(int id) {
		super(id);
	}
	public ASTLogicalNot(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	public int precedence() {return LOGICAL_NOT_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTLogicalNot.class);
	
	public void interpret(OCAState s)
    throws InterpretationException {
		logger.trace("interpret() called.");
		
		jjtGetChild(0).interpret(s);
		// Anything getBoolean returns other than TRUE becomes TRUE, and the stack depth is
		// unchanged.
		s.stack[s.top] = getBoolean(s.stack[s.top]).equals(Boolean.TRUE) ? Boolean.FALSE : Boolean.TRUE;
	}	
}
