package org.renvivel.oca.fits;

/**
 * Decides which of the OCAFiles created by OCAFileFactory are kept.
 */
public interface OCAFileFilter {

    /**
     * @return true to keep the file
     */
    public boolean filter(OCAFile file);
}
