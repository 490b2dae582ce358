package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Logical 'or' of its two children. An undefined operand counts as false. The right child is
 * not evaluated when the left one alone gives the result.
 */
public class ASTLogicalOr extends SimpleNode {
	public ASTLogicalOr(int id) {
		super(id);
	}
	public ASTLogicalOr(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	public int precedence() {return LOGICAL_OR_PRECEDENCE;}

	static Logger logger = Logger.getLogger(ASTLogicalOr.class);

	public void interpret(OCAState s)
	throws InterpretationException {
		logger.trace("interpret() called.");

		jjtGetChild(0).interpret(s);
		// The left value is replaced by its Boolean, so the node leaves a Boolean even when it
		// stops after the left child.
		s.stack[s.top] = getBoolean(s.stack[s.top]);
		if (!s.stack[s.top].equals(Boolean.TRUE)) {
			// The left value was not true and is popped: the right child's value alone becomes the
			// result.
			s.top--;
			jjtGetChild(1).interpret(s);
			s.stack[s.top] = getBoolean(s.stack[s.top]);
		}
	}
}
