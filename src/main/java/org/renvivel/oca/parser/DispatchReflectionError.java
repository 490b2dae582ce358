package org.renvivel.oca.parser;

/**
 * Thrown when the reflection behind the dispatch mechanism fails; this indicates a bug rather
 * than a fault in the rules.
 */
public class DispatchReflectionError extends Error {

	/**
	 * An Error, not an Exception, so handlers of InterpretationException let it through.
	 */
	public DispatchReflectionError(String message) {
		super(message);
	}

	public DispatchReflectionError(String message, Throwable cause) {
		super(message, cause);
	}
}
