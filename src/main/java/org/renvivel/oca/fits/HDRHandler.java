package org.renvivel.oca.fits;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import nom.tam.fits.FitsFactory;

import org.apache.log4j.Logger;

/**
 * This class offers tools to handle HDR files. It allows the retrieval of the
 * header cards by specifying the association number.
 * 
 * 
 */
public class HDRHandler implements DataTransportFormatHandler {

	/** The log4j logger */
	static Logger logger = Logger.getLogger(HDRHandler.class);

	/**
	 * The extension of the primary HDU.
	 */
	public static final int PRIMARY_HDU_INDEX = 0;

	/**
	 * The HDR file.
	 */
	private BufferedReader hdrFile;

	/**
	 * The name of the HDR file.
	 */
	private String hdrFilename;

	/**
	 * The flag stating if the headers have been parsed and stored or not.
	 */
	private boolean headersInMemory = false;

	/**
	 * The parsed and stored header cards.
	 */
	private TypedHeaderCard[][] headers;

	/**
	 * Mapped header cards.
	 */
	private Map[] headerMaps;
	
	/**
	 * Whether duplicated keywords should be allowed or not. If set to false, an exception is thrown if duplicates are found.
	 */
	private boolean allowDuplicates;


	/**
	 * Creates a new HDRHandler to access the file specified by a filename without
	 * allowing duplicate keywords.
	 * 
	 * @param filename the name of the file
	 * @throws FileHandlerException if the HDR file is not found.
	 */
	public HDRHandler(String filename) throws FileHandlerException {
		// This constructor leaves allowDuplicates false, so any duplicate keyword makes parsing
		// fail.
		FitsFactory.setUseHierarch(true);
		try {
			hdrFile = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe) {
			String message = "Could not open HDR file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, fnfe);
		}
		this.hdrFilename = filename;
	}

	/**
	 * Creates a new HDRHandler to access the file specified by a filename,
	 * allowing duplicate keywords or not as requested.
	 * 
	 * @param filename        the name of the file
	 * @param allowDuplicates whether duplicate keywords should be allowed
	 * @throws FileHandlerException if the HDR file is not found.
	 */
	public HDRHandler(String filename, boolean allowDuplicates) throws FileHandlerException {
		FitsFactory.setUseHierarch(true);
		try {
			hdrFile = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe) {
			String message = "Could not open HDR file '" + filename + "'.";
			logger.error(message);
			throw new FileHandlerException(message, fnfe);
		}
		this.allowDuplicates = allowDuplicates;
		this.hdrFilename = filename;
	}

	/**
	 * The first time this method is called, parses the headers and store them. The
	 * next calls do not re-parse the headers.
	 * 
	 * @return the parsed and stored headers.
	 * @throws FileHandlerException
	 * @throws TypedHeaderCardException
	 */
	private TypedHeaderCard[][] getFITSCards() throws FileHandlerException, TypedHeaderCardException {
		// Parsing happens once. Later calls return the cached arrays, and the reader is closed and
		// dropped afterwards.
		if (!headersInMemory) {
			String currentLine;
			TypedHeaderCard currentCard;
			LinkedList headerList = new LinkedList();
			LinkedList currentHeader = new LinkedList();
			String message;
			int i;
			TypedHeaderCard[] modelArray = new TypedHeaderCard[0];
			SortedSet<String> uniqueKeywords = new TreeSet<String>();
			try {

				while ((currentLine = hdrFile.readLine()) != null) {
					try {
						// ignores lines longer than 80 characters
						if (currentLine.length() > 80) {
							logger.warn("The following line is longer than 80 chars and will be skipped: ["
									+ currentLine + "]");
							continue;
						}
						currentCard = new TypedHeaderCard(currentLine);
					} catch (Exception e) {
						message = "Could not use FITS header card '" + currentLine
								+ "' to construct a TypedHeaderCard object.";
						logger.error(message);
						throw new TypedHeaderCardException(message, e);
					}
					String key = currentCard.getKey();
					// Duplicate tracking is per header, since the set is cleared at each END.
					// COMMENT, HISTORY and blank keys are never recorded, so they may repeat
					// freely.
					if (uniqueKeywords.contains(key)) {
						if (!allowDuplicates) {
							throw new TypedHeaderCardException("duplicated keyword found: " + key);							
						} else {
							logger.warn("duplicated keyword found: " + key);
						}
					} else if (!(key.equals("COMMENT") || 
						 key.equals("HISTORY") || 
						 key.equals(""))) {
						uniqueKeywords.add(key);
					}

					currentHeader.add(currentCard);
					// A header is closed only by an END card. Cards after the last END never form
					// a header and are dropped.
					if ((currentCard.getKey()).equals("END")) {
						// End of the header detected -> Add the header to the list.
						headerList.add(currentHeader);
						// Create a new header.
						currentHeader = new LinkedList();
						uniqueKeywords.clear();
					}
				}
			} catch (IOException ioe) {
				message = "An IO error occurred whilst reading from HDR file '" + hdrFilename + "'.";
				logger.error(message);
				throw new FileHandlerException(message, ioe);
			}

			int numHeaders = headerList.size();
			headers = new TypedHeaderCard[numHeaders][];

			// Load all headers from headerList to headers.
			i = 0;
			Iterator iterator = headerList.iterator();

			while (iterator.hasNext()) {
				// The zero-length model array makes toArray allocate a correctly typed
				// TypedHeaderCard[].
				headers[i++] = (TypedHeaderCard[]) ((LinkedList) iterator.next()).toArray(modelArray);
			}

			// The slots stay null until getFITSCardMap builds each map on first request.
			headerMaps = new Map[numHeaders];

			// Set the flag.
			headersInMemory = true;

			// Close the file and null the reference to it.
			try {
				hdrFile.close();
			} catch (IOException ioe) {
			}
			hdrFile = null;
		}

		return headers;
	}

	/**
	 * Returns the cards of a header located in the file, parsed and stored.
	 * 
	 * @return
	 * @throws FileHandlerException
	 * @throws TypedHeaderCardException
	 */
	public TypedHeaderCard[] getFITSCards(int header) throws FileHandlerException, TypedHeaderCardException {

		// Valid indexes run from 0 to the number of headers minus one.
		if (header >= getFITSCards().length) {
			String message = "Header " + header + " could not be found in HDR file '" + hdrFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}
		return getFITSCards()[header];
	}

	/**
	 * Returns the TypedHeaderCard objects corresponding to the requested header
	 * cards of a specific header located in the HDR file. The first header of the
	 * file corresponds to header=0 (i.e. HDRHandler.PRIMARY_HDU_INDEX).
	 * 
	 * If the HDR file does not define any of the requested cards, the cards are
	 * still included in the returned array with their type set to
	 * TypedHeaderCard.UNDEFINED.
	 * 
	 * @param header         the HDU
	 * @param requestedCards the keywords of the requested cards
	 * @return the TypedHeaderCard objects corresponding to the requested header
	 *         cards of the specified HDU
	 * @throws FileHandlerException       if an error occurs while searching for the
	 *                                    HDU
	 * @throws TypedHeaderCardException   if an error occurs while constructing
	 *                                    TypedHeaderCard objects from general FITS
	 *                                    header cards or TypedHeaderCard objects
	 *                                    for undefined keywords
	 * @see org.renvivel.oca.fits.HDRHandler#PRIMARY_HDU_INDEX
	 * @see org.renvivel.oca.fits.TypedHeaderCard#UNDEFINED
	 */
	public TypedHeaderCard[] getFITSCards(int header, String[] requestedCards)
			throws FileHandlerException, TypedHeaderCardException {

		// This check lets header == count through. getFITSCardMap repeats it with >=, so that case
		// still ends in FileHandlerException.
		if (header > getNumberOfHDUs()) {
			String message = "Header " + header + " could not be found in HDR file '" + hdrFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		Map headerCards = getFITSCardMap(header);

		TypedHeaderCard[] results = new TypedHeaderCard[requestedCards.length];
		for (int i = 0; i < requestedCards.length; i++) {
			String currentKey = TypedHeaderCard.formatKey(requestedCards[i], TypedHeaderCard.LONG_DOTTED);
			TypedHeaderCard currentCard = (TypedHeaderCard) headerCards.get(currentKey);
			// if card for 'currentKey' is undefined
			if (currentCard == null) {
				try {
					results[i] = new TypedHeaderCard(currentKey, false);
				} catch (Exception e) {
					String message = "Could not use undefined keyword '" + currentKey
							+ "' to construct a TypedHeaderCard object "
							+ "with type set to UNDEFINED.";
					logger.error(message);
					throw new TypedHeaderCardException(message, e);
				}
			} else {
				// The cached card instance is returned, so repeated calls share the same objects.
				results[i] = currentCard;
			}
		}
		return results;
	}

	/**
	 * 
	 * @param header for the getFITSCards method.
	 * @return the map of header cards read from the file either reading the
	 *         corresponding card map or creating it first.
	 * @throws FileHandlerException     See getFITSCards
	 * @throws TypedHeaderCardException See getFITSCards
	 * @see getFITSCards
	 */
	private Map getFITSCardMap(int header) throws FileHandlerException, TypedHeaderCardException {
		if (header >= getFITSCards().length) {
			String message = "Header " + header + " could not be found in HDR file '" + hdrFilename + "'.";
			logger.error(message);
			throw new FileHandlerException(message);
		}

		if (headerMaps[header] == null) {
			// The initial capacity comes from the number of headers, not cards. For example, 3
			// headers give (int)(3 / 0.75) + 1 = 5. The Hashtable grows as needed.
			headerMaps[header] = new Hashtable((int) (getFITSCards().length / 0.75) + 1);

			TypedHeaderCard[] headerCards = getFITSCards(header);

			for (int i = 0; i < headerCards.length; i++) {
				// With repeated keys the later card replaces the earlier one. Lookups therefore
				// return the last occurrence, and COMMENT cards collapse to one.
				headerMaps[header].put(headerCards[i].getKey(), headerCards[i]);
			}
		}

		return headerMaps[header];
	}

	/**
	 * Returns the number of headers stored in the HDR file
	 * 
	 * @return the number of headers stored in the HDR file
	 * @throws FileHandlerException if an error occurs while reading the
	 *                              HDR file
	 * @throws TypedHeaderCardException if a header card can not be parsed
	 */
	public int getNumberOfHDUs() throws FileHandlerException, TypedHeaderCardException {

		return getFITSCards().length;
	}

	/**
	 * Closes the file handler (if needed), disposes cache objects etc.
	 */
	public void dispose() {
		try {
			// This also runs when the reader was dropped after parsing, and the
			// NullPointerException that follows is ignored.
			hdrFile.close();
		} catch (IOException ioe) {
		}
		// handle NullPointerException: nothing to do
		catch (NullPointerException npe) {
		}
	}

}
