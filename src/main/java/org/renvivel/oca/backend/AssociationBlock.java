package org.renvivel.oca.backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;

/**
 * <p> Container for all information related to one association block.
 * It is in practice a data structure containing all attributes of an association block, together with methods
 * to set or retrieve them (input and generated files, exemplar, selection blocks....).
 */
public class AssociationBlock
{

	/** Instrument name; if not set it is taken from the exemplar */
	private String instrument = null;

    /** Files in input to the association block. */
    private OCAFile[] inputFiles = new OCAFile[0];

    /** Files associated to the current association block */
    private OCAFile[] associatedFiles = new OCAFile[0];

    /** Files associated to any product in the active association block */
    private Vector<SelectionBlock>selectionBlocks = new Vector<SelectionBlock>();

    /** Products of the association block */
    private OCAFile[] productFiles = new OCAFile[0];

    /** Recipe name */
    private String recipe;

    /** Recipe parameters input files. */
    private Vector recipeParams = new Vector();

    /**Action commands configured for the current AB */
    private String action;

    /** Group event keyword */
    private String groupEvent ;

    /** Group event extension keyword */
    private String groupEventExt;

    /** List of match keywords */
    private String[] matchKeywords = new String[0];

    /** Modified MJD-OBS keyword */
    private BigDecimal modifiedMjdObs = null;

    /** Exemplar among the input files */
    private OCAFile exemplar = null;

    /** status of the AB */
    private boolean isValid = true;

    private String abName;

    static Logger logger = Logger.getLogger(AssociationBlock.class);

    /** Product directory for the files linked to this AB */
    private String productDir = "/default/product/dir";

    /** Minimum requested files */
    private int minRequestedfiles = 1;

    private List<String> messages = new ArrayList<String>();

    private Integer priority;

    /**
     * Mutator function to set the AB as valid or invalid
     * @param flag
     */
    public void setValid(boolean flag)
    {
        isValid=flag;
    }

    /**
     * Accessor function to check if the AB is valid
     * @return flag
     */
    public boolean isValid( )
    {
        return isValid;
    }

    public String getAction()
    {
        return action;
    }

    /**
     * This mutator method can be used to change the action of an AB
     * @param action string configured for the current AB
     */
    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * Accessor function to get the files associated to this AB.
     * NB : it does not include the association block exemplar.
     * @return associatedFiles, OCAFile[]
     */
    public OCAFile[] getAssociatedFiles()
    {
        return associatedFiles;
    }

    /**
     * Mutator method to set the associated files. The files must be instances of the OCAFile class.
     * @param aFiles
     */
    public void setAssociatedFiles(OCAFile[] aFiles)
    {
        associatedFiles = aFiles;
    }

    public synchronized void addAssociatedFiles(OCAFile[] aFiles)
    {

        // Appends after the existing files and keeps their order; a null argument throws
        // NullPointerException.
        int prevLen = associatedFiles.length;

        // When the current array is empty the given array is stored as-is rather than copied, so
        // later changes to it by the caller show through.
        if (prevLen != 0)
        {
            /// where there were already associatedFiles, add the new ones to the list
            OCAFile[] aFilesNew = new OCAFile[prevLen+aFiles.length];
            for (int i =0; i<associatedFiles.length;i++)
            {
                aFilesNew[i]  = associatedFiles[i];
            }

            for (int i = 0; i < aFiles.length; i++)
            {
                aFilesNew[i+prevLen] = aFiles[i];
            }
            associatedFiles = aFilesNew;
        }
        else
        {
            /// otherwise create a new list of associated files
            setAssociatedFiles(aFiles);
        }
    }

    /**
     * Same append rule as addAssociatedFiles, applied to the input files.
     */
    public synchronized void addInputFiles(OCAFile[] aFiles)
    {
        int prevLen = inputFiles.length;
        if (prevLen != 0)
        {
            OCAFile[] aFilesNew = new OCAFile[prevLen+aFiles.length];
            for (int i =0; i<inputFiles.length;i++)
            {
                aFilesNew[i]  = inputFiles[i];
            }
            for (int i = 0; i < aFiles.length; i++)
            {
                aFilesNew[i+prevLen] = aFiles[i];
            }
            inputFiles = aFilesNew;
        }
        else
        {
            setInputFiles(aFiles);
        }
    }

    public void addSelectionBlock(SelectionBlock selectionBlock)
    {
        if (selectionBlock == null) throw new IllegalArgumentException("selectionBlock must not be null");
        selectionBlocks.add(selectionBlock);
    }

    /**
     * Accessor method to get input files. It returns the list of OCAFile objects which are checked against the
     * selection criteria of the current AB dynamic associations.
     * @return InpufFiles, OCAFile[]
     */
    public OCAFile[] getInputFiles()
    {
        return inputFiles;
    }

    /**
     * Mutator function to set the input files.
     * @param iFiles
     */
    public void setInputFiles(OCAFile[] iFiles)
    {
        inputFiles = iFiles;
    }

    /**
     * Accessor method to fetch the list of products in the active AB.
     * @return productFiles, OCAFile[]
     */
    public OCAFile[] getProductFiles()
    {
        return productFiles;
    }

    public void setABName(String aName)
    {
        abName = aName;
    }

    public String getABName( )
    {
        String tmpName;
        try
        {
            // Any failure, including an empty input list or a missing DP id, falls back to the
            // current time in milliseconds, so two calls can return different names.
            tmpName = getExemplar().getDpId();
        }
        catch (Exception e)
        {
            // If exemplar's dp_id can't be used use timestamp
            tmpName = new Long(Calendar.getInstance().getTimeInMillis()).toString();
            logger.error("Can't use exemplar dp_id to build AB name. Using timestamp : "+tmpName);
        }
        String abExt = getGroupEventExt();
        if (abExt == null)
        {
            abExt = "";
        }
        else
        {
            abExt = "_"+abExt;
        }
        // The name is rebuilt on every call, so a value passed to setABName is overwritten here.
        // With a group event extension "X", an exemplar DP id "D" gives "D_X"; without one it
        // gives just "D".
        abName = tmpName+abExt;

        return abName;
    }

    /**
     * Mutator method to set products.
     * @param pFiles
     */
    public void setProductFiles(OCAFile[] pFiles)
    {
        productFiles = pFiles;

        // The AB name is computed after productFiles is assigned but before the loop, so every
        // product gets the same "<name>.ab" card. This depends on the exemplar already being
        // resolvable from the input files.
        String abName = getABName()+".ab";

        String dfoDate = System.getProperty("DFO_DATE");

        for (int i = 0; i < productFiles.length; i++)
        {
            productFiles[i].addMetaCard("AB.NAME", abName);
            // The DATE card is written only when the DFO_DATE system property is set.
            if (dfoDate != null)
            {
            	productFiles[i].addMetaCard("DATE", dfoDate);
            }
        }
    }

    /**
     * Accessor method to get the recipe name.
     * @return recipe, String
     */
    public String getRecipe()
    {
        return recipe;
    }

    /**
     * Mutator method to set the recipe name.
     * @param recipeName
     */
    public void setRecipe(String recipeName)
    {
        recipe = recipeName;
    }

    /**
     * Accessor method to get recipe parameters.
     * @return recipeParams, String[]
     */
    public String[] getRecipeParams()
    {
        // Throws ArrayStoreException if the vector holds anything other than String.
        return (String[]) recipeParams.toArray(new String[0]);
    }

    /**
     * Mutator method to set the recipe parameters.
     * @param params
     */
    public void setRecipeParams(Vector params)
    {
        recipeParams = params;
    }

    /**
     * Accessor method to get the exemplar among the input files.
     * @return exemplar, the input file with the earliest MJD-OBS
     */
    public OCAFile getExemplar()
    {
        // The result is cached, so input files added after the first call are never considered
        // unless setExemplar resets it.
        if(exemplar != null)
        {
            // We know it already
            return exemplar;
        }

        // First, find an input file with a valid MJD-OBS
        for (int i = 0 ;i < inputFiles.length; i++)
        {
            try
            {
                inputFiles[i].getMjdObs();
            }
            catch (Exception e)
            {
                // This file cannot be used as exemplar
                // Try next
                continue ;
            }

            // At this point, inputFiles[i] can be used as exemplar
            exemplar = inputFiles[i];
            break ;
        }

        if(exemplar == null)
        {
            // None of the input files has a valid MJD-OBS
            // This AB will be INVALID
            logger.error("None of the input files has a valid MJD-OBS. Invalid AB.");
            // Throws ArrayIndexOutOfBoundsException when there are no input files. Otherwise the
            // first file becomes the exemplar even without a valid MJD-OBS, and the AB is marked
            // invalid.
            exemplar = inputFiles[0] ;
            setValid(false);
            return exemplar;
        }

        // Now that we have an exemplar with a valid MJD-OBS,
        // find exemplar among currently selected files
        for (int i = 0; i<inputFiles.length; i++)
        {
            try
            {
                if (inputFiles[i].getMjdObs().compareTo(exemplar.getMjdObs()) < 0)
                {
                    exemplar = inputFiles[i];
                }
            }
            catch (Exception e)
            {
                // File has no usable MJD-OBS
                try
                {
                    logger.info(inputFiles[i].getFilename() + ". Can't compare MJD-OBS with exemplar.");
                }
                catch (Exception e2)
                {
                    // Ignored
                }
            }
        }

        return exemplar;
    }

    /**
     * Method to set the file exemplar
     * @param exemplarVal
     */
    protected void setExemplar(OCAFile exemplarVal)
    {
        exemplar = exemplarVal;
    }

    /**
     * Accessor method to get the instrument name.
     * @return instrument, String
     */
    public String getInstrument()
    throws KeywordNotFoundException, UndefinedValueException
    {
        if (instrument != null)
        {
            return instrument;
        }
        else
        {
            return getExemplar().getInstrument();
        }
    }

    /**
     * Sets the instrument name.
     */
    public void setInstrument(String inst)
    {
        if (inst == null) throw new IllegalArgumentException("null instrument");
        instrument = inst;
    }

    /**
     * Visitor to act on a association block.
     * @param visitor
     */
    public void accept(ABVisitor visitor) throws ABVisitorException
    {
        visitor.visit(this);
    }

    /**
     * Returns a String representation for this AB. Use for debugging only
     */
    @Override
    public String toString() {

        StringBuffer out = new StringBuffer();

        out.append((isValid ? "GOOD" : "BAD") + " AB\n");

        out.append("recipe : " + recipe);
        out.append("\n");

        out.append("input files {\n");
        for (int i = 0; i < inputFiles.length; i++) {
            try {
                out.append(inputFiles[i].getFilename() + "\t");
            } catch (Exception e) {
                // FIXME: LOG PROBLEM
            }
            try {
                out.append(inputFiles[i].getDoClass());
            } catch (Exception e) {
                e.printStackTrace();
            }
            out.append("\n");
        }
        out.append("}\n");

        out.append("associated files {\n");
        for (int i = 0; i < associatedFiles.length; i++) {
            try {
                out.append(associatedFiles[i].getFilename() + "\t");
            } catch (Exception e) {
                // FIXME: LOG PROBLEM
                e.printStackTrace();
            }
            try {
                out.append(associatedFiles[i].getAlias() + "\t");
            } catch (Exception e) {
                // FIXME: LOG PROBLEM
                e.printStackTrace();
            }
            out.append(associatedFiles[i].isVirtual() ? "VIRTUAL" : "REAL");
            out.append("\n");
        }
        out.append("}\n");

        out.append("product files {\n");
        for (int i = 0; i < productFiles.length; i++) {

            try {
                out.append(productFiles[i].getFilename() + "\t");
            } catch (Exception e) {
                // FIXME: LOG PROBLEM
                e.printStackTrace();
            }
            try {
                out.append(productFiles[i].getProCatg());
            } catch (Exception e) {
                // FIXME: LOG PROBLEM
                e.printStackTrace();
            }
            out.append("\n");
        }
        out.append("}\n");

        return out.toString();
    }

    /**
     * Sets the given keywords as match keywords for this AB.
     * @param mKeywords the keywords to set.
     */
    public void setMatchKeywords(String[] mKeywords)
    {
        if (mKeywords == null) throw new IllegalArgumentException("null match keywords");
        matchKeywords = mKeywords;
    }

    /**
     * Returns the match keywords.
     */
    public String[] getMatchKeywords()
    {
        return matchKeywords;
    }

    /**
     * Set modified MJD-OBS.
     * @param modifiedMjdObsVal
     */
    protected void setModifiedMjdObs(BigDecimal modifiedMjdObsVal)
    {
        modifiedMjdObs = modifiedMjdObsVal;
    }

    /**
     * Returns the modified MJD-OBS of this AB.
     */
    public BigDecimal getModifiedMjdObs( )
        throws NumberFormatException, KeywordNotFoundException, UndefinedValueException
    {
        // Computed once and cached; later changes to the input files do not update it unless
        // setModifiedMjdObs is called.
        if (modifiedMjdObs == null)
        {
            // Compute modifiedMjdObs
            double mjdStart = getExemplar().getMjdObs().doubleValue();

            double totExptime = 0;

            for (int i = 0; i< inputFiles.length; i++)
            {
                double exptime = 0;

                try
                {
                    // A missing or unparsable EXPTIME adds 0 to the total, so that file does not
                    // shift the result.
                    exptime = new Float(inputFiles[i].getKeywordValue("EXPTIME")).doubleValue();
                }
                catch (Exception e)
                {
                    // Reading FILENAME here is outside the try, so a failure there propagates out
                    // of the method.
                    logger.warn("Can't use EXPTIME of file " + inputFiles[i].getKeywordValue("FILENAME")
                            + " to compute MODIFIED MJD-OBS");
                }

                totExptime += exptime;
            }

            // Half the summed exposure time in days is added to the exemplar's start. For example,
            // start 55000.0 with two 43.2 s exposures gives 55000.0 + 86.4 / 86400 / 2 =
            // 55000.0005.
            modifiedMjdObs = new BigDecimal(mjdStart + totExptime / 86400.0 / 2.0);
        }

        return modifiedMjdObs;
    }

    /**
     * Sets the product dir.
     * @param dir
     */
    public void setProductDir( String dir )
    {
        if (dir == null) throw new IllegalArgumentException("null product dir");
        productDir = dir ;
    }

    /**
     * Returns the product dir.
     */
    public String getProductDir()
    {
        return productDir;
    }

    public void setGroupEvent(String event)
    {
        groupEvent = event;
    }

    public String getGroupEvent()
    {
        return groupEvent;
    }

    public void setGroupEventExt(String ext)
    {
        groupEventExt = ext;
    }

    public String getGroupEventExt()
    {
        return groupEventExt;
    }

    /**
     * Retrieval method to get the list of association types for the current AB.
     * @return list of aliases
     */
    public String[] getAssociationTypes( )
    {
        String[] types = new String[selectionBlocks.size()];
        for (int i = 0; i < selectionBlocks.size(); i++) {
            types[i] = selectionBlocks.elementAt(i).getAlias();
        }
        return types;
    }

	public SelectionBlock getSelectionBlockForType(String type) {

        if (type == null)
            throw new IllegalArgumentException("type must not be null");
        for (int i = 0; i < selectionBlocks.size(); i++) {
            // The first block whose alias matches wins, so duplicate aliases hide the later ones.
            if (selectionBlocks.elementAt(i).getAlias().equals(type))
                return selectionBlocks.elementAt(i);
        }
        logger.error("No selection block found for type " + type);

		// An unknown type returns an empty placeholder block with zero limits instead of null; the
		// block is not added to this AB.
		return new SelectionBlock(type, 0, 0, new OCAFile[0]);
	}

    /**
     * Retrieval method to fetch a list of OCAFile objects (the files associated to the current AB)
     * for a given association type.
     * @param type an association alias as returned by getAssociationTypes()
     * @return list of associated files for the given type
     */
    public OCAFile[] getAssociatedFilesForType(String type)
    {
        if (type == null) throw new IllegalArgumentException("type must not be null");
        for (int i = 0; i< selectionBlocks.size(); i++)
        {
            if (selectionBlocks.elementAt(i).getAlias().equals(type))
                return selectionBlocks.elementAt(i).getSelectedFiles();
        }
        logger.error("No associations found for type " + type);
        return new OCAFile[0];
    }

    public Vector<SelectionBlock> getSelectionBlocks()
    {
        return this.selectionBlocks;
    }

    public void setSelectionBlocks(Vector<SelectionBlock> selections)
    {
        this.selectionBlocks = selections;
    }

    public void setMinRequestedFiles(int minFiles)
    {
        this.minRequestedfiles= minFiles;
    }

    public int getMinRequestedFiles()
    {
        return this.minRequestedfiles;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
