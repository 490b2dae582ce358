package org.renvivel.oca.fits;

/**
 * The value of a keyword that is not defined, e.g. requested but absent from a header.
 */
public class UndefinedFITSValue {

    /**
     * equals() is not overridden, so two instances are equal only when they are the same object.
     */
    public String toString() {
        return "UNDEFINED";
    }
}
