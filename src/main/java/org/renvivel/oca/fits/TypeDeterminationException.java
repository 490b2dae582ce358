/*
 * Checked exception with a message only; no constructor takes a cause.
 */
package org.renvivel.oca.fits;

public class TypeDeterminationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeDeterminationException(String message) {
        super(message);
    }
}
