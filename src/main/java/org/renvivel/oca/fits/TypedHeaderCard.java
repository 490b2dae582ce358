package org.renvivel.oca.fits;

import java.math.BigDecimal;
import java.math.BigInteger;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.apache.log4j.Logger;

/**
 * An extension to FITS header card implementation that adds the fields
 * 'valueType' and 'valueObject', together with accessors such as
 * 'getType()', to the original <code>HeaderCard</code>, in order to augment
 * FITS header cards with the type information retrieved from the value field
 * of a card. The following rules are employed in type determination:
 * <dl>
 * <dt>Undefined</dt>
 * <dd>Only HeaderCards that are explicitly constructed as undefined carry an
 * Undefined value type.</dd>
 * <dt>Untyped</dt>
 * <dd>HeaderCards without a value, HeaderCards with the value <code>nan</code>
 * (in any case) and HeaderCards explicitly constructed as defined are marked
 * as defined but untyped;</dd>
 * <dt>String</dt>
 * <dd>Values recognised as string values by the underlying card form STRING
 * types;</dd>
 * <dt>Boolean</dt>
 * <dd>Only values T or F represent the BOOLEAN type;</dd>
 * <dt>Integer</dt>
 * <dd>All strings of digits, optionally preceded by a sign, form INTEGER
 * types;</dd>
 * <dt>Float</dt>
 * <dd>Strings of digits separated by decimal point as well as expressions in
 * scientific notation, such as <code>1.2E-11</code> or <code>1.2D-11</code>,
 * form FLOAT types.</dd>
 * <dt>When Everything Else Fails</dt>
 * <dd>If the value string does not match any of the rules above, the constructor
 * gives up and throws an exception.</dd>
 * </dl>
 * 
 * Together with these data type handling changes, the class offers a means to
 * represent FITS HIERARCH keywords either with dots or with spaces as
 * separators, with or without the <tt>HIERARCH ESO</tt> prefix.
 * 
 */
public class TypedHeaderCard extends HeaderCard {

    static Logger logger = Logger.getLogger(TypedHeaderCard.class);

    /** FITS type representing a non-specified type */
    public static final int UNKNOWN = 0;

    /** FITS type representing an undefined value */
    public static final int UNDEFINED = 1;

    /** FITS type representing a value that is of unspecified type but defined. */
    public static final int UNTYPED = 2;

    /** FITS type representing a string value */
    public static final int STRING = 3;

    /** FITS type representing a BOOLEAN value */
    public static final int BOOLEAN = 4;

    /** FITS type representing a potentially large integer value */
    public static final int INTEGER = 5;

    /** FITS type representing a potentially high precision rational number */
    public static final int FLOAT = 6;

    /** The prefix with dots in place of spaces. */
    public static final String KEY_PREFIX_DOTTED = new String("HIERARCH.ESO.");

    /** The prefix with spaces in place of dots. */
    public static final String KEY_PREFIX_SPACED = new String("HIERARCH ESO ");

    /** Request to return a key in its shortest form with dots. */
    public static final int SHORT_DOTTED = 0;

    /** Request to return a key in its shortest form with spaces. */
    public static final int SHORT_SPACED = 1;

    /** Request to return a key in its longest form with dots. */
    public static final int LONG_DOTTED = 2;

    /** Request to return a key in its longest form with spaces. */
    public static final int LONG_SPACED = 3;

    // Data members:

    /**
     * Field to hold the inferred type of the FITS data value, is set by the
     * constructor that executes type deduction rules.
     */
    private int valueType;

    /**
     * This field holds an object of the corresponding object type, e.g.
     * 'java.math.BigInteger'.
     * 
     * @see java.math.BigInteger
     * @see java.math.BigDecimal
     * @see java.lang.String
     * @see java.lang.Boolean
     */
    private Object valueObject;

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String)</code> to enable
     * populating HeaderCard data type fields.
     */
    public TypedHeaderCard(HeaderCard card) throws HeaderCardException, TypeDeterminationException {
	// The copied card is rebuilt from its string image so that parsing and type deduction run on
	// the same text as for a card read from a file.
	super(card.toString());
	establishType();
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String)</code> to enable
     * populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String cardImage) throws HeaderCardException, TypeDeterminationException {
	super(cardImage);
	establishType();
    }

    /**
     * A constructor to make undefined- or untyped-only HeaderCards.
     * 
     * @param key
     *            the name of the header card.
     * @param isDefined
     *            a value of <code>false</code> requests the creation of an
     *            undefined value; <code>true</code> requests the creation of a
     *            defined but untyped value.
     */
    public TypedHeaderCard(String key, boolean isDefined) throws HeaderCardException, TypeDeterminationException {
	// Key only; the value is null and establishType is not called, so this is the only way to get
	// an UNDEFINED card.
	super(key, null, null);
	if (isDefined) {
	    valueType = UNTYPED;
	    valueObject = new UntypedFITSValue();
	} else {
	    valueType = UNDEFINED;
	    valueObject = new UndefinedFITSValue();
	}
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String, boolean, String)</code>
     * to enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, boolean value, String comment) throws HeaderCardException,
	    TypeDeterminationException {
	super(key, value, comment);
	establishType();
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String, double, String)</code>
     * to enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, double value, String comment) throws HeaderCardException,
	    TypeDeterminationException {
	super(key, value, comment);
	establishType();
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String, int, String)</code> to
     * enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, int value, String comment) throws HeaderCardException, TypeDeterminationException {
	super(key, value, comment);
	establishType();
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String, long, String)</code> to
     * enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, long value, String comment) throws HeaderCardException,
	    TypeDeterminationException {
	super(key, value, comment);
	establishType();
    }

    /**
     * A wrapper around <code>HeaderCard.HeaderCard(String, String, String)</code>
     * to enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, String value, String comment) throws HeaderCardException,
	    TypeDeterminationException {
	super(key, value, comment);
	establishType();
    }

    /**
     * A wrapper around
     * <code>HeaderCard.HeaderCard(String, String, String, boolean)</code> to
     * enable populating HeaderCard data type fields.
     */
    public TypedHeaderCard(String key, String value, String comment, boolean nullable) throws HeaderCardException,
	    TypeDeterminationException {
	super(key, value, comment, nullable);
	establishType();
    }

    /**
     * Takes a key string and formats it according to given formatting directive.
     * 
     * @param key
     *            the HIERARCH key to be formatted.
     * @param format
     *            the formatting directive:
     *            <ul>
     *            <li><code>SHORT_DOTTED</code> to return the shortest possible
     *            representation with dots;</li>
     *            <li><code>SHORT_SPACED</code> to return the shortest possible
     *            representation with spaces;</li>
     *            <li><code>LONG_DOTTED</code> to return the longest possible
     *            representation with dots;</li>
     *            <li><code>LONG_SPACED</code> to return the longest possible
     *            representation with spaces;</li>
     *            </ul>
     */
    public static String formatKey(String key, int format) {
	// An unrecognised format leaves the key unchanged apart from the dotted prefix being used
	// below, which none of the second switch cases reach.
	String prefix = KEY_PREFIX_DOTTED;
	String result = key;

	// Separators are converted first, so the prefix tests below compare against text that already
	// uses the requested separator.
	switch (format) {
	case SHORT_DOTTED:
	case LONG_DOTTED:
	    result = key.replace(' ', '.');
	    break;
	case SHORT_SPACED:
	case LONG_SPACED:
	    result = key.replace('.', ' ');
	    prefix = KEY_PREFIX_SPACED;
	    break;
	}

	switch (format) {
	case SHORT_DOTTED:
	case SHORT_SPACED:
	    // The prefix is stripped only when it starts the key; "A.HIERARCH.ESO.B" is left alone.
	    if (result.indexOf(prefix) == 0) {
		result = result.substring(prefix.length());
	    }
	    break;
	case LONG_DOTTED:
	    // A prefix is added only to keys that already contain a separator after the first
	    // character, so a plain key such as "NAXIS" stays short; "DET.WIN" becomes
	    // "HIERARCH.ESO.DET.WIN".
	    if (result.indexOf('.') > 0 && result.indexOf(prefix) < 0) {
		result = prefix + result;
	    }
	    break;
	case LONG_SPACED:
	    if (result.indexOf(' ') > 0 && result.indexOf(prefix) < 0) {
		result = prefix + result;
	    }
	    break;
	}

	return result;
    } /* formatKey() */

    public String getKey(int format) {
	return formatKey(getKey(), format);
    }

    /**
     * Determines if the string value in this card may represent a FITS integer
     * without losing its original value.
     */
    private boolean tryAsFITSInteger() {
	try {
	    String value = getValue();
	    // A leading '+' is dropped before parsing, so "+12" is accepted and gives 12.
	    if (value.length() > 0 && value.charAt(0) == '+') {
		value = value.substring(1);
	    }
	    // BigInteger holds any length of digits, so no integer value loses precision or overflows
	    // here.
	    valueObject = new BigInteger(value);
	    valueType = INTEGER;
	    return true;
	} catch (NumberFormatException e) {
	    /* Value may not be interpreted as a BigInteger: */
	    return false;
	}
    } /* tryAsFITSInteger() */

    /**
     * Determines if the string value in this card may represent a FITS float
     * without losing its original value.
     */
    private boolean tryAsFITSFloat() {
	try {
	    String value = getValue();
	    // matches() must cover the whole string, so this rejects only a one-character value that
	    // is neither a digit nor a dot.
	    if (value.matches("[^\\d\\.]\\z")) {
		throw new NumberFormatException();
	    }
	    // FITS may write the exponent with 'D'; BigDecimal understands only 'E', so "1.2D-11" is
	    // read as "1.2E-11".
	    valueObject = new BigDecimal(value.replace('D', 'E'));
	    valueType = FLOAT;
	    return true;
	} catch (NumberFormatException e) {
	    /* Value may not be interpreted as a BigDecimal: */
	    return false;
	}
    } /* tryAsFITSFloat() */

    /**
     * Establishes the data type of this card after having parsed its contents.
     * 
     * @see java.lang.String
     * @see java.math.BigInteger
     * @see java.math.BigDecimal
     */
    private void establishType() throws TypeDeterminationException {
	String value = getValue();

	// A card without a value field is treated as defined but untyped, not as undefined.
	if (value == null) {
	    valueType = UNTYPED;
	    valueObject = new UntypedFITSValue();
	    return;
	}
	// "nan" in any case is checked before the numeric attempts and is never typed as FLOAT.
	if (value.equalsIgnoreCase("nan")) {
	    valueType = UNTYPED;
	    valueObject = new UntypedFITSValue();
	    return;
	}
	// String values are taken before the T/F test, so a quoted 'T' stays a STRING rather than a
	// BOOLEAN.
	if (isStringValue()) {
	    valueType = STRING;
	    // Surrounding blanks are removed from string values before they are stored.
	    valueObject = value.trim();
	    return;
	}
	if (value.equals("T")) {
	    valueType = BOOLEAN;
	    valueObject = new Boolean(true);
	    return;
	}
	if (value.equals("F")) {
	    valueType = BOOLEAN;
	    valueObject = new Boolean(false);
	    return;
	}
	// The integer attempt must come before the float attempt, because BigDecimal would also accept
	// "42" and the card would be typed FLOAT.
	if (tryAsFITSInteger()) {
	    return;
	}
	/* value may not be interpreted as java.math.BigInteger, try BigDecimal */
	if (tryAsFITSFloat()) {
	    return;
	}
	// Reached only when every rule has failed; the whole card is put into the message to make the
	// failing input visible.
	String message = new String("No value type could be deduced for '" + getKey() + " = " + getValue() + " / "
		+ getComment() + "'.");
	logger.error(message);
	throw new TypeDeterminationException(message);
    } /* establishType() */

    /** A means for other classes to access the inferred type of this card's value. */
    public int getType() {
	return valueType;
    }

    /**
     * Returns this card's FITS type as a string representation, mostly for
     * debugging and human interfaces.
     */
    public String getTypeString() {
	String result;

	switch (valueType) {
	case UNDEFINED:
	    result = new String("UNDEFINED");
	    break;
	case UNTYPED:
	    result = new String("UNTYPED");
	    break;
	case STRING:
	    result = new String("STRING");
	    break;
	case BOOLEAN:
	    result = new String("BOOLEAN");
	    break;
	case INTEGER:
	    result = new String("INTEGER");
	    break;
	case FLOAT:
	    result = new String("FLOAT");
	    break;
	default:
	    result = new String("UNKNOWN(" + valueType + ")");
	    break;
	}

	return result;
    } /* getTypeString() */

    /**
     * Maps a value object to its type code by exact class, so subclasses of the listed classes
     * give UNKNOWN. A null candidate throws NullPointerException.
     */
    public static int findFITSType(Object candidate) {
	Class type = candidate.getClass();
	int result;

	if (type.equals(UndefinedFITSValue.class)) {
	    result = UNDEFINED;
	} else if (type.equals(UntypedFITSValue.class)) {
	    result = UNTYPED;
	} else if (type.equals(String.class)) {
	    result = STRING;
	} else if (type.equals(Boolean.class)) {
	    result = BOOLEAN;
	} else if (type.equals(BigInteger.class)) {
	    result = INTEGER;
	} else if (type.equals(BigDecimal.class)) {
	    result = FLOAT;
	} else {
	    result = UNKNOWN;
	}

	return result;
    } /* findFITSType() */

    /**
     * Same exact-class mapping as findFITSType, but returns the name; an unknown class is reported
     * by its class name.
     */
    public static String findFITSTypeString(Object candidate) {
	Class type = candidate.getClass();
	String result;

	if (type.equals(UndefinedFITSValue.class)) {
	    result = new String("UNDEFINED");
	} else if (type.equals(UntypedFITSValue.class)) {
	    result = new String("UNTYPED");
	} else if (type.equals(String.class)) {
	    result = new String("STRING");
	} else if (type.equals(Boolean.class)) {
	    result = new String("BOOLEAN");
	} else if (type.equals(BigInteger.class)) {
	    result = new String("INTEGER");
	} else if (type.equals(BigDecimal.class)) {
	    result = new String("FLOAT");
	} else {
	    result = new String("UNKNOWN(" + type.getName() + ")");
	}

	return result;
    } /* findFITSTypeString() */

    public Object getValueObject() {
	return valueObject;
    }

    public boolean isUndefined() {
	if (valueType == UNDEFINED) {
	    return true;
	}
	return false;
    }

    public boolean isDefined() {
	if (valueType != UNDEFINED) {
	    return true;
	}
	return false;
    }

    public boolean isUntyped() {
	if (valueType == UNTYPED) {
	    return true;
	}
	return false;
    }

    public boolean isString() {
	if (valueType == STRING) {
	    return true;
	}
	return false;
    }

    public boolean isBoolean() {
	if (valueType == BOOLEAN) {
	    return true;
	}
	return false;
    }

    public boolean isInteger() {
	if (valueType == INTEGER) {
	    return true;
	}
	return false;
    }

    public boolean isFloat() {
	if (valueType == FLOAT) {
	    return true;
	}
	return false;
    }

} /* class TypedHeaderCard */
