package org.renvivel.oca.fits;

/**
 * The value of a keyword that is defined but has no type, e.g. a card without a value or NaN.
 */
public class UntypedFITSValue {

    /**
     * Prints as UNTYPED, so it stays apart from UndefinedFITSValue's UNDEFINED in output.
     */
    public String toString() {
        return "UNTYPED";
    }
}
