package org.renvivel.oca.fits;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

import org.apache.log4j.Logger;

/**
 * This class offers tools to handle FITS files. It allows the retrieval of the
 * primary header or the header of an extension as an array of HeaderCard
 * objects.
 * 
 */
public class FITSHandler implements DataTransportFormatHandler {

	/** The log4j logger */
	static Logger logger = Logger.getLogger(FITSHandler.class);

	/**
	 * The extension of the primary HDU.
	 */
	public static final int PRIMARY_HDU_INDEX = 0;

	/**
	 * The Fits File Object.
	 */
	private Fits fitsFile;

	/**
	 * The name of the FITS file.
	 */
	private String fitsFilename;

	/**
	 * A flag reporting whether the handler read all the HDUs in the FITS file
	 * through nom.tam.fits.Fits.getHDU(int) or not. It is set to true at the first
	 * successful call to getNumberOfHDUs.
	 * 
	 * @see getNumberOfHDUs
	 */
	private boolean readAllHDUs = false;

	/**
	 * A flag reporting whether duplicated keywords should be allowed or not. If
	 * set to false, a TypedHeaderCardException is thrown if duplicates are found.
	 */
	private boolean allowduplicates = true;

	/**
	 * Creates a new FITSHandler to access the file specified by a filename and
	 * allowing duplicate keywords.
	 * 
	 * @param filename the name of the file
	 * @throws FileHandlerException if an error occurs while processing the file
	 * @throws NullPointerException if the filename is null
	 */
	public FITSHandler(String filename) throws FileHandlerException {
		// Duplicate keywords are allowed here. HDRHandler(String) does the opposite.
		this(filename, true);
	}

	/**
	 * Creates a new FITSHandler to access the file specified by a filename,
	 * allowing duplicate keywords or not as requested.
	 * 
	 * @param filename        the name of the file
	 * @param allowDuplicates whether duplicate keywords should be allowed
	 * @throws FileHandlerException if an error occurs while processing the file
	 *                              (e.g. it can not find it) or it does not contain
	 *                              a valid FITS hdu.
	 * @throws NullPointerException if the filename is null
	 */
	public FITSHandler(String filename, boolean allowDuplicates) throws FileHandlerException {
		// setUseHierarch is a static FitsFactory setting, so it affects every Fits object in the
		// JVM. It must be set before parsing so HIERARCH keywords are read.
		FitsFactory.setUseHierarch(true);
		try {
			fitsFile = new Fits(filename);
		} catch (FitsException fe) {
			String message = "Could not open FITS file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(fe);
		}
		allowduplicates = allowDuplicates;
		this.fitsFilename = filename;
	}

	/**
	 * Creates a new FITSHandler to access the FITS file stored in a stream.
	 * The parameter 'filename' is used to inform the user about the destination
	 * file of the FITS data stream.
	 * 
	 * @param filename     the name of the file the stream is read from
	 * @param stream       the input stream to read
	 * @param isCompressed set to true if the stream is compressed
	 * @throws FileHandlerException if an error occurs while processing the file
	 *                              (e.g. it can not find it) or it does not contain
	 *                              a valid FITS hdu.
	 * @see {@link java.io.InputStream}
	 * @see {@link nom.tam.util.ArrayDataInput}
	 */
	public FITSHandler(String filename, InputStream stream, boolean isCompressed) throws FileHandlerException {
		FitsFactory.setUseHierarch(true);
		try {
			// This constructor does not touch allowduplicates, so duplicates stay allowed (the
			// field default).
			fitsFile = new Fits(stream, isCompressed);
		} catch (FitsException fe) {
			String message = "Could not open FITS file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(fe);
		}
		this.fitsFilename = filename;
	}

	/**
	 * Returns the TypedHeaderCard objects corresponding to the header cards of a
	 * specific HDU stored in a FITS file. The first HDU of the file corresponds to
	 * hdu=0 (i.e. FITSHandler.PRIMARY_HDU_INDEX).
	 * 
	 * @param hdu the HDU
	 * @return the TypedHeaderCard objects corresponding to the header cards of a
	 *         the specified HDU
	 * @throws FileHandlerException if an error occurs while searching for the HDU
	 * @throws TypedHeaderCardException if an error occurs while constructing TypedHeaderCard objects from general FITS header cards
	 * @see org.renvivel.oca.fits.FITSHandler#PRIMARY_HDU_INDEX
	 */
	public TypedHeaderCard[] getFITSCards(int hdu) throws FileHandlerException, TypedHeaderCardException {
		BasicHDU selectedHDU = null;

		try {
			// Any library failure, including an unreadable stream, is wrapped in
			// FileHandlerException with this HDU index in the message.
			selectedHDU = fitsFile.getHDU(hdu);
		} catch (Exception e) {
			String message = "Could not retrieve HDU " + hdu + " from FITS file '" + fitsFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, e);
		}

		// getHDU returns null when the index lies past the last HDU.
		if (selectedHDU == null) {
			String message = "HDU " + hdu + " could not be found in FITS file '" + fitsFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		Header header = selectedHDU.getHeader();
		Cursor iterator = header.iterator();
		// The array has one slot per card in the header, and cards are kept in header order.
		TypedHeaderCard[] results = new TypedHeaderCard[header.getNumberOfCards()];
		int i = 0;
		while (iterator.hasNext()) {
			HeaderCard currentCard = (HeaderCard) iterator.next();
			try {
				results[i++] = new TypedHeaderCard(currentCard);
			} catch (Exception e) {
				String message = "Could not use FITS header card '" + currentCard
						+ "' to construct a TypedHeaderCard object.";
				logger.error(message);
				throw new TypedHeaderCardException(message, e);
			}
		}

		// Runs after every card has been converted, so a conversion error is reported before any
		// duplicate. With duplicates disallowed, all converted cards are discarded.
		checkDuplicates(header);
		
		return results;
	}
	
    /**
     * Returns the TypedHeaderCard objects corresponding to the requested header
     * cards of a specific HDU stored in a FITS file. The first HDU of the file
     * corresponds to hdu=0 (i.e. FITSHandler.PRIMARY_HDU_INDEX).
     * 
     * If the FITS header does not define any of the requested cards, the cards are
     * still included in the returned array with their type set to
     * TypedHeaderCard.UNDEFINED.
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
     * @see org.renvivel.oca.fits.FITSHandler#PRIMARY_HDU_INDEX
     * @see org.renvivel.oca.fits.TypedHeaderCard#UNDEFINED
     */
	public TypedHeaderCard[] getFITSCards(int hdu, String[] requestedCards)
			throws FileHandlerException, TypedHeaderCardException {
		BasicHDU selectedHDU = null;

		try {
			selectedHDU = fitsFile.getHDU(hdu);
		} catch (Exception e) {
			String message = "Could not retrieve HDU " + hdu + " from FITS file '" + fitsFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, e);
		}

		if (selectedHDU == null) {
			String message = "HDU " + hdu + " could not be found in FITS file '" + fitsFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		Header header = selectedHDU.getHeader();
		// The result follows the order of requestedCards, one entry per requested keyword.
		TypedHeaderCard[] results = new TypedHeaderCard[requestedCards.length];
		for (int i = 0; i < requestedCards.length; i++) {
			// Lookup uses the key normalised by formatKey. An UNDEFINED card carries that
			// normalised key, not the caller's string.
			String currentKey = TypedHeaderCard.formatKey(requestedCards[i], TypedHeaderCard.LONG_DOTTED);
			HeaderCard currentCard = header.findCard(currentKey);
			// if card for 'currentKey' is undefined
			if (currentCard == null) {
				try {
					results[i] = new TypedHeaderCard(currentKey, false);
				} catch (Exception e) {
					String message = "Could not use undefined keyword '" + currentKey
							+ "' to construct a TypedHeaderCard object " + "with type set to UNDEFINED.";
					logger.error(message);
					throw new TypedHeaderCardException(message, e);
				}
			} else {
				try {
					results[i] = new TypedHeaderCard(currentCard);
				} catch (Exception e) {
					String message = "Could not use FITS header card '" + currentCard
							+ "' to construct a TypedHeaderCard object.";
					logger.error(message);
					throw new TypedHeaderCardException(message, e);
				}
			}
		}
		
        // The whole header is checked, not just the requested keywords.
        checkDuplicates(header);

		return results;
	}

	/**
     * Sees if the header has duplicated keywords and throws a TypedHeaderCardException
     * If the class is configured to allow duplicates, only a warning is raised.
     * @param header 
     *                  The header to be checked.
     * @throws TypedHeaderCardException
     *             only if the class is configured to not allow duplicated keywords.
     */
    private void checkDuplicates(Header header) throws TypedHeaderCardException {
        if (header.hadDuplicates()) {
			String msg = "duplicated keywords found: ";
			
			// The message lists every duplicate key, e.g. "duplicated keywords found: DATE,
			// OBJECT".
			Iterator<HeaderCard> it = header.getDuplicates().iterator();
			while (it.hasNext()) {
				msg += it.next().getKey();
				if (it.hasNext()) {
					msg += ", ";
				};	
			}
			if (allowduplicates) {
				logger.warn(msg);
			} else {
				throw new TypedHeaderCardException(msg);
			}
		}
    }

    /**
     * Returns the number of HDUs stored in the FITS file.
     * On the first call, the FITS file is actually read to count the number of
     * HDUs, which are then stored in memory for further accesses.
     * Further calls access the stored number of HDUs.
     * 
     * @return the number of HDUs stored in the FITS file
     * @throws FileHandlerException
     *             if an error occurs while reading the number of HDUs from the
     *             FITS file
     * @throws TypedHeaderCardException
     *             never thrown (only for consistency with getFITSCards(int))
     */
    public int getNumberOfHDUs() throws FileHandlerException, TypedHeaderCardException {

    	// Reads every HDU once so that Fits.getNumberOfHDUs() counts all of them
		if (!readAllHDUs) {
			try {
				// The loop stops at the first null HDU. readAllHDUs is set only after it finishes,
				// so a failed scan is retried on the next call.
				for (int i = 0; fitsFile.getHDU(i) != null; i++)
					;
				readAllHDUs = true;
			} catch (Exception e) {
				throw new FileHandlerException(e.getMessage());
			}
		}
		// Fits counts only the HDUs read so far, which is why the full scan above must come first.
		return fitsFile.getNumberOfHDUs();
	}

	/**
	 * Closes the file handler (if needed), disposes cache objects etc.
	 */
	public void dispose() {
		try {
			// dispose never throws. Close errors and a missing stream are both swallowed.
			fitsFile.getStream().close();
		} catch (IOException ioe) {
		}
		// handle NullPointerException: nothing to do
		catch (NullPointerException npe) {
		}
	}

}
