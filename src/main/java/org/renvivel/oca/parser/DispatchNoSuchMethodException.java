package org.renvivel.oca.parser;

/**
 * Thrown by SimpleNode.dispatch() when no method matches the run-time types of the operands.
 */
public class DispatchNoSuchMethodException extends InterpretationException {

	/**
	 * An InterpretationException, so handlers of rule faults catch it too.
	 */
	public DispatchNoSuchMethodException(String message) {
		super(message);
	}
}
