package org.renvivel.calselector;

/**
 * Failure of one of the programs while setting itself up.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the cause's toString, as Throwable(Throwable) sets it.
	 */
	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
