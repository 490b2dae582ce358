/*
 * Checked exception that carries only a message, with no cause.
 */
package org.renvivel.oca.fits;

public class UndefinedValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public UndefinedValueException(String message) {
        super(message);
    }
}
