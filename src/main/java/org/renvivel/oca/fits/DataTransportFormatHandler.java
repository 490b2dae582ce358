package org.renvivel.oca.fits;

/**
 * Defines an interface for handlers that can be used to access header
 * information stored in different types of files or streams.  
 * 
 */
public interface DataTransportFormatHandler {

    
    /**
     * Returns the TypedHeaderCard objects corresponding to the header cards of a
     * specific HDU stored in a FITS file. 
     * 
     * @param hdu
     *            the HDU
     * @return the TypedHeaderCard objects corresponding to the header cards of a
     *         the specified HDU
     * @throws FileHandlerException
     *             if an error occurs while searching for the HDU
     * @throws TypedHeaderCardException
     *             if an error occurs while constructing TypedHeaderCard objects
     *             from general FITS header cards
     */
    public abstract TypedHeaderCard[] getFITSCards(int hdu) throws FileHandlerException,
	TypedHeaderCardException;

    /**
     * Returns the TypedHeaderCard objects corresponding to the requested header
     * cards of a specific HDU stored in a FITS file. If the FITS header does not
     * define any of the requested cards, the cards are still included in the
     * returned array with their type set to UNDEFINED.
     * 
     * @param hdu
     *            the HDU
     * @param requestedCards
     *            the keywords of the requested cards
     * @return the TypedHeaderCard objects corresponding to the requested header
     *         cards of the specified HDU
     * @throws FileHandlerException
     *             if an error occurs while searching for the HDU
     * @throws TypedHeaderCardException
     *             if an error occurs while constructing TypedHeaderCard objects
     *             from general FITS header cards or TypedHeaderCard objects for
     *             undefined keywords
     */
    public abstract TypedHeaderCard[] getFITSCards(int hdu, String[] requestedCards)
	throws FileHandlerException, TypedHeaderCardException;

    /**
     * Returns the number of HDUs stored in the FITS file.
     * 
     * @return the number of HDUs stored in the FITS file
     * @throws FileHandlerException
     *             if an error occurs while reading the number of HDUs from the
     *             FITS file
     * @throws TypedHeaderCardException
     *             never thrown (only for consistency with getFITSCards(int))
     */
    public abstract int getNumberOfHDUs() throws FileHandlerException, TypedHeaderCardException;

    /**
     * Closes the file handlers (if needed), disposes cache objects etc.
     */
    public abstract void dispose();
    
}
