/*
 * Checked exception built from a message, optionally keeping the underlying cause for its stack
 * trace.
 */
package org.renvivel.oca.fits;

public class TypedHeaderCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypedHeaderCardException(String message) {
        super(message);
    }

    public TypedHeaderCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
