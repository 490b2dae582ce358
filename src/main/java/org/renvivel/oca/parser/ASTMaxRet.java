package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Maximum number of files to return, for the select statement that follows.
 */
public class ASTMaxRet extends SimpleNode {
	public Integer value;

	public ASTMaxRet(int id) {
		super(id);
	}
	public ASTMaxRet(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMaxRet.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Stored in the state, not pushed; the select statement that follows reads it from there.
		state.maxRet = value;
	}
}
