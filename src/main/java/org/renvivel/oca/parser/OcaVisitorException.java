package org.renvivel.oca.parser;

/**
 * Thrown by the visitors of the syntax tree to stop the traversal.
 */
public class OcaVisitorException extends Exception {

	/**
	 * Checked, and kept apart from InterpretationException, so failures while visiting and while
	 * interpreting are reported separately.
	 */
	public OcaVisitorException(String message) {
		super(message);
	}
}
