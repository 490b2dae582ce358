package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Minimum number of files: for the select statement that follows it in an action rule, or for
 * each group of the organisation rule that gives it.
 */
public class ASTMinRet extends SimpleNode {
	public Integer value;

	public ASTMinRet(int id) {
		super(id);
	}
	public ASTMinRet(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTMinRet.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		// Stored in the state, not pushed. The select statement or group check that follows reads
		// it from there.
		state.minRet = value;
	}
}
