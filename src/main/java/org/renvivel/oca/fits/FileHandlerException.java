/*
 * Checked exception built from a message, a cause, or both; the cause-only constructor takes its
 * message from the cause.
 */
package org.renvivel.oca.fits;

public class FileHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileHandlerException(String message) {
        super(message);
    }

    public FileHandlerException(Throwable cause) {
        super(cause);
    }

    public FileHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
