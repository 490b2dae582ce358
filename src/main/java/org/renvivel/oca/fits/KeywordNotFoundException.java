/*
 * Checked exception that carries a message and never a cause.
 */
package org.renvivel.oca.fits;

public class KeywordNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeywordNotFoundException(String message) {
        super(message);
    }
}
