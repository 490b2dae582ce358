package org.renvivel.oca.parser;

import org.apache.log4j.Logger;

/** 
 * Selection of rules to be applied to an input file.
 */
public class ASTExecute extends SimpleNode {

    public ASTExecute(int id) {
	super(id);
    }

    public ASTExecute(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

	return visitor.visit(this, data);
    }

    /* Member variables */
    public String name;

    static Logger logger = Logger.getLogger(ASTExecute.class);

    /** 
     * Executes the rule on the input file.
     */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	// The rule table is keyed by name; an unknown name is a hard error rather than a silent no-op,
	// so a misspelt action stops interpretation.
	ASTActionRule action = (ASTActionRule) getAssociationRules().get(name);
	if (action == null) {
	    String message =
		getNodeLocationString() +
		"Action '" + name + "' not defined.";

	    /* Add message to log. */
	    logger.error(message);
	    throw new InterpretationException(message);
	}
        
	// The action runs against the same state, so anything it pushes or assigns stays visible to
	// the caller.
	action.interpret(state);
    }

}
