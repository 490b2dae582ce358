package org.renvivel.oca.parser;

/**
 * All the nodes of the syntax tree built by OcaParser implement this interface. It provides the
 * operations that the parser uses to build the tree, visitor support, and the interpretation
 * entry point.
 */
public interface Node {

	/** Called after the node has been made current. */
	public void jjtOpen();

	/** Called after all the child nodes have been added. */
	public void jjtClose();

	/** Sets the parent of this node. */
	public void jjtSetParent(Node n);

	/**
	 * Returns the node given to jjtSetParent. Following parents leads up toward the ASTStart root.
	 */
	public Node jjtGetParent();

	/** Adds a child to this node at index i (0 is the leftmost child). */
	public void jjtAddChild(Node n, int i);

	/** Returns the child of this node at index i. */
	public Node jjtGetChild(int i);

	/** Returns the number of children of this node. */
	public int jjtGetNumChildren();

	/** Accepts the visitor. */
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException;

	/**
	 * Interprets this node in the given state, leaving the value of an expression on the state's
	 * stack.
	 */
	public void interpret(OCAState state) throws InterpretationException;
}
