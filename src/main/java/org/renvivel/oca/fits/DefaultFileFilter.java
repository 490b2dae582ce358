package org.renvivel.oca.fits;

/**
 * The filter used when none is given: every file is kept.
 */
public class DefaultFileFilter implements OCAFileFilter {

    /**
     * Always true, so no file is dropped.
     */
    public boolean filter(OCAFile file) {
        return true;
    }
}
