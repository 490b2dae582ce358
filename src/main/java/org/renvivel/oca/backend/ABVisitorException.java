/*
 * Checked exception that ABVisitor.visit declares when an operation on an association block fails.
 */
package org.renvivel.oca.backend;

public class ABVisitorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ABVisitorException(String message) {
        super(message);
    }

    public ABVisitorException(Throwable cause) {
        super(cause);
    }
}
