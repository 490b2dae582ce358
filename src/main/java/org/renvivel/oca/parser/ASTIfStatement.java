package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/** 
 * If-statement. The first child of ASTIfStatement is the condition
 * expression, remaining children (if any) are intepreted only if the 
 * condition expression evaluates as true.
 */
public class ASTIfStatement extends SimpleNode {

    public ASTIfStatement(int id) {
        super(id);
    }

    public ASTIfStatement(OcaParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

        return visitor.visit(this, data);
    }

    static Logger logger = Logger.getLogger(ASTIfStatement.class);

    /** 
     * Evaluates the children of this ASTIfStatement node. If the 
     * first child evaluates true, interpret the remaining children.
     * Note that the value (if any) of the first evaluation is 
     * discarded <i>after</i> it's been tested for truth.
     */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	int numChildren = jjtGetNumChildren();
	
	/* Evaluate expression */
	jjtGetChild(0).interpret(state);

	/* Check if top of stack evaluates as true */
	if ((Boolean) state.stack[state.top--]) {

	    /* Evaluate standard clause. */
	    for (int i = 1 ; i < numChildren ; i++) {
		jjtGetChild(i).interpret(state);
	    }
	}
    }
}
