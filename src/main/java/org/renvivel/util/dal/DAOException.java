package org.renvivel.util.dal;

/**
 * Failure of a data access object.
 */
public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }

    /**
     * With no message of its own, the message becomes the cause's toString().
     */
    public DAOException(Throwable cause) {
        super(cause);
    }
}
