package org.renvivel.oca.parser;

/**
 * Thrown when a rule cannot be interpreted, for example when an operator is applied to operands
 * of types it does not accept.
 */
public class InterpretationException extends Exception {

	/**
	 * Checked, so every interpret() declares it. The second form keeps the cause.
	 */
	public InterpretationException(String message) {
		super(message);
	}

	public InterpretationException(String message, Throwable cause) {
		super(message, cause);
	}
}
