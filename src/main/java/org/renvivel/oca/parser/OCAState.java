package org.renvivel.oca.parser;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;

/**
 * This class stores the current state of the OCA interpretation process: the
 * variable symbol table and a few other values.
 * 
 * The metadata selected as a result of interpretation is also stored here.
 * 
 * 
 */
public class OCAState {
    static Logger logger = Logger.getLogger(OCAState.class);
    Hashtable symtab = new Hashtable(); // The main symbol table
    Hashtable inputFileSymtab = new Hashtable(); // The symbol table for input
    // files
    Vector globCalibFiles = new Vector();
    Vector globInputFiles = new Vector();
    boolean isSelected = false;
    boolean isABValid = true; // True when current action block is valid
    Integer minRet = new Integer(1);
    Integer maxRet = new Integer(1);
    String globRecipe = "";
    Vector globRecipeParams = new Vector();
    Vector extraInputFiles = new Vector();
    Vector associatedFiles = new Vector();
    Vector globVirtualProducts = new Vector();
    /**
     * Fixed capacity of 1024 slots; an index past 1023 throws ArrayIndexOutOfBoundsException
     * instead of growing the stack.
     */
    Object stack[] = new Object[1024]; // The main operator stack (for
    // interpreting expressions)
    int top = -1;
    long opCounter = 0;
    Vector<SelectionBlock> selectionBlocks = new Vector<SelectionBlock>();
    Integer priority = 50; // Recipe priority

    /**
     * Prints to standard output, not the logger, in the Hashtable's enumeration order, which has
     * no set order.
     */
    public void dumpSymtab() {
        Enumeration keys = symtab.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            System.out.println(key + " = " + symtab.get(key));
        }
    }

    /**
     * Converts and stores the provided symbols array into a symbol table
     * 
     * @param requestedData
     * @throws TypedHeaderCardException
     */
    public void updateSymtab(TypedHeaderCard[] requestedData) throws TypedHeaderCardException {
        // Replaces the whole table rather than merging into it, so symbols stored earlier are
        // dropped.
        symtab = OCAFileFactory.convertArrayOfCardsToHashtable(requestedData);

    }

    /**
     * This method interprets the corpus of meta keywords found in the specified
     * node. It constructs the meta keywords and values from the symbol table
     * and returns them.
     * 
     * @param node
     * @return
     * @throws TypedHeaderCardException
     */
    public TypedHeaderCard[] getMetaKeywords(final SimpleNode node) throws TypedHeaderCardException {

        // Get the meta keyword corpus
        final Collection<String> metaKeywordCorpus = node.getMetaKeywordCorpus();
        // One card per corpus entry, so the array is full once the loop ends normally.
        final TypedHeaderCard[] ret = new TypedHeaderCard[metaKeywordCorpus.size()];
        int i = 0;
        final Iterator<String> it = metaKeywordCorpus.iterator();
        while (it.hasNext()) {
            String metaKey = it.next();
            final Object metaVal = this.symtab.get(metaKey);

            String metaValString;
            // A keyword absent from the symbol table still produces a card, with the empty quoted
            // value '' instead of being skipped.
            if (metaVal == null) {
                metaValString = "''";
            } else {
                // The value is wrapped in single quotes; for example 42 becomes '42'.
                metaValString = "'" + metaVal.toString() + "'";
            }
            // The key is reformatted before the card is built, so the error message below shows
            // the formatted key.
            metaKey = TypedHeaderCard.formatKey(metaKey, TypedHeaderCard.LONG_DOTTED);
            // Any failure aborts the whole call. It is logged and rethrown with the cause
            // attached, and the partly filled array is discarded.
            try {
                ret[i++] = new TypedHeaderCard(metaKey, metaValString, null);
            } catch (final Exception e) {
                final String message = "Could not use metakeyword '" + metaKey + " = " + metaValString
                        + "' to construct a TypedHeaderCard object.";
                logger.error(message);
                throw new TypedHeaderCardException(message, e);
            }
        }
        return ret;
    }

    /**
     * @return the selectionBlocks
     */
    public Vector<SelectionBlock> getSelectionBlocks() {
        // Returns the live vector, not a copy.
        return selectionBlocks;
    }

    /**
     * @param selectionBlocks the selectionBlocks to set
     */
    public void setSelectionBlocks(final Vector<SelectionBlock> selectionBlocks) {
        // Stores the caller's vector itself; later changes made through either reference are
        // shared.
        this.selectionBlocks = selectionBlocks;
    }
}
