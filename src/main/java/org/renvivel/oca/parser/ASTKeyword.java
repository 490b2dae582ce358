package org.renvivel.oca.parser;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.UndefinedFITSValue;

/** Returns the value of a keyword from the working symbol table. */
public class ASTKeyword  extends SimpleNode {

    public ASTKeyword(int id) {
	super(id);
    }

    public ASTKeyword(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {

	return visitor.visit(this, data);
    }

    /* Member variables */
    public String name;

    static Logger logger = Logger.getLogger(ASTKeyword.class);

    /* Retrieve the keyword value and push it on the stack. */
    public void interpret(OCAState state) throws InterpretationException {

	logger.trace("interpret() called.");

	// Reads the working symbol table, not the input file's; the input file keywords are looked up
	// by a separate node.
	Object value = state.symtab.get(name);

	if (value == null) {

	    logger.warn(getNodeLocationString() +
			"Keyword '" + name + "' not defined.");
	    // A missing keyword becomes an UndefinedFITSValue, which makes comparisons return false
	    // instead of failing.
	    value = new UndefinedFITSValue();
	}
	state.stack[++state.top] = value;
    }

}
