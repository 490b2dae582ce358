package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/**
 * Organisation rule: selects the files for which its condition (the first child) holds. They are
 * grouped by the match keywords and each group gets an association block for the action. An
 * optional ASTMinRet child gives the minimum size of a group.
 */
public class ASTSelectExecuteStatement extends SimpleNode {
	/** Keywords whose values the files of a group share; empty to group all selected files */
	public String[] matchKeywords = new String[0];
	/** Name of the action rule to execute */
	public String action;
	/** Value of the optional <code>EVENT</code> clause */
	public String groupEvent;
	/** Value of the optional <code>EXT</code> clause */
	public String groupEventExt;

	public ASTSelectExecuteStatement(int id) {
		super(id);
	}
	public ASTSelectExecuteStatement(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTSelectExecuteStatement.class);

	public void interpret(OCAState state)
	throws InterpretationException {
		logger.trace("interpret() called.");

		jjtGetChild(0).interpret(state);
		// The condition is converted and popped, so the stack is balanced. The cast needs
		// getBoolean to return a Boolean.
		state.isSelected = ((Boolean) getBoolean(state.stack[state.top--])).booleanValue();
		// The remaining children, such as an optional MinRet, run after isSelected is set, whether
		// or not the file was selected.
		for (int i = 1; i < jjtGetNumChildren(); i++) {
			jjtGetChild(i).interpret(state);
		}
	}
}
