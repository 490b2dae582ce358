package org.renvivel.oca.parser;

/**
 * Implements the semantics of the <code>try <b>e</b> between</code> keywords.
 * 
 */
public class ASTTryeBetween extends SimpleNode {
	/**
	 * Creates a new <code>ASTTryeBetween</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
    public ASTTryeBetween(int id) {
        super(id);
    }

    /**
     * Creates a new <code>ASTTryeBetween</code> instance.
     *
     * @param p Part of JavaCC infrastructure. Do not use.
     * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
     */
    public ASTTryeBetween(OcaParser p, int id) {
        super(p, id);
    }

    /**
     * Only visitor traversal is defined here; unlike ASTTryBetween, this class declares no
     * interpret() or between overloads.
     */
    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException{
        return visitor.visit(this, data);
    }
}
