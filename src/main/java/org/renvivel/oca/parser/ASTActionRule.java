package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Action rule: the recipe, products, return limits, select associate statements and priority
 * that make up an action, interpreted in the order of the rules file.
 */
public class ASTActionRule extends SimpleNode {
	public String name;

	public ASTActionRule(int id) {
		super(id);
	}
	public ASTActionRule(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTActionRule.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Children run in file order, so a MinRet or MaxRet child sets its limit before the select
		// statement that follows it reads it.
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			jjtGetChild(i).interpret(state);
		}
	}
}
