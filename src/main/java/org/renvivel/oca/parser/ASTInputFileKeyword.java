package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/** Returns the value of a keyword in the input file. */
public class ASTInputFileKeyword extends SimpleNode {

    public ASTInputFileKeyword(int id) {
	super(id);
    }

    public ASTInputFileKeyword(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

	return visitor.visit(this, data);
    }

    /* Member variables */
    public String name;

    static Logger logger = Logger.getLogger(ASTInputFileKeyword.class);

    /* Retrieve the keyword value and push it on the stack. */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	// A missing keyword is pushed as an UndefinedFITSValue rather than null, so comparison
	// operators can catch it by overload and return false.
	Object value = state.inputFileSymtab.get(name);

	if (value == null) {
	    logger.warn(getNodeLocationString() +
			"Keyword '" + name + "' not defined.");
	    value = new UndefinedFITSValue();
	}
	// Exactly one value is pushed, which the binary operators rely on when they pop two.
	state.stack[++state.top] = value;
    }
}
