package org.renvivel.oca.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.UndefinedFITSValue;

/**
 * Base class for the nodes, in the parse tree, required to implement the
 * "interpret" method. Provides the dispatch method required to do type-sensitive
 * calculations.
 */
public class SimpleNode implements Node 
{
    protected Node parent;
    protected Node children[];
    protected int id;
    /**
     * The parser to which this expression node is attached.
     */
    protected OcaParser parser;
    /**
     * The Token (from the parser) that starts this particular expression node.
     */
    protected Token first;
    /**
     * The last Token (from the parser) that this particular expression node.
     */
    protected Token last;
 static Logger logger = Logger.getLogger(SimpleNode.class);

/** Expression precedence for logical "or" operations. If you are familiar with C or
 * Java programming, this can be considered to be assigned to "||". */
public final int LOGICAL_OR_PRECEDENCE  = 10;

/** Expression precedence for logical "and" operations. If you are familiar with C or
 * Java programming, this can be considered to be assigned to "&&". */
public final int LOGICAL_AND_PRECEDENCE = 20;

/** Expression precedence for logical "not" operations. If you are familiar with C or
 * Java programming, this can be considered to be assigned to "!". Note that this is higher
 * ("later") than the precedence for binary "&&". */
public final int LOGICAL_NOT_PRECEDENCE = 25;

/** Expression precedence for ordinal and lexical operations, including equality. If you are familiar with 
 * C or Java programming, this can be considered to be assigned to "<,<=,==,!=,>,>=". */
public final int COMPARISON_PRECEDENCE  = 30;

/** Expression precedence for addition and subtraction operations. If you are familiar with 
 * C or Java programming, this can be considered to be assigned to "+,-". */
public final int ADDITION_PRECEDENCE    = 40;

/** Expression precedence for multiplication, division, and modulus operations. If you are familiar with 
 * C or Java programming, this can be considered to be assigned to "/,*,%". */
public final int MULTIPLICATION_PRECEDENCE = 50;

/** 
 * If a node doesn't provide a specific expression precedence, then this value
 * is assigned by default. This value has a very *high* precedence -- typically unary
 * expressions.
 */
public final int DEFAULT_PRECEDENCE = 100;
    
    public SimpleNode(int i) {
        id = i;
    }
    
    public SimpleNode(OcaParser p, int i) {
        this(i);
        parser = p;
    }
    
    public static Node jjtCreate(OcaParser p, int id) {
        return new SimpleNode(p, id);
    }
    
    public void jjtOpen() {
       // Token 1 is the next token to be consumed, which becomes this node's first token; token 0
       // in jjtClose is the last token consumed.
       first = parser.getToken(1);
    }
    
    public void jjtClose() {
        last = parser.getToken(0);
    }

    /**
     * Retrieves the first Token for this Node.
     * @return The first (at-lowest-index) Token for the portion of the expression
     * which this Node represents.
     */
    public Token getFirstToken() {
        return first;
    }

    /**
     * Retrieves the last Token for this Node.
     * @return The last (at-highest-index) Token for the portion of the expression
     * which this Node represents.
     */
    public Token getLastToken() {
        return last;
    }
    
    public void jjtSetParent(Node n) { 
        parent = n; 
    }
    
    public Node jjtGetParent() { 
        return parent;
    }
    
    /**
     * The array grows to exactly i + 1 slots, so adding children out of order can leave null slots
     * below i; jjtGetNumChildren counts those slots too.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }
    
    public Node jjtGetChild(int i) {
        return children[i]; 
    }
    
    public int jjtGetNumChildren() { 
        return (children == null) ? 0 : children.length; 
    }
    
    /** 
     * Accept the visitor. 
     */
    public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException 
    {
        return visitor.visit(this, data);
    }

    /** 
     * Accept the visitor. 
     */
    public Object childrenAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException 
    {
        if (children != null) 
        {
            for (int i = 0; i < children.length; i++) 
            {
                // Children are visited in index order, and their return values are discarded; data
                // is returned unchanged.
                children[i].jjtAccept(visitor, data);
            }
        }
        
        return data;
    }
    
    public int precedence()
    {
       // Subclasses override this with one of the constants above; higher values bind tighter.
       return DEFAULT_PRECEDENCE;
    }
    
    /** 
     * Returns the name of this node's type.
     */
    public String toString() {
        return OcaParserTreeConstants.jjtNodeName[id];
    }
    
    public String toString(String prefix) {
        return prefix + toString();
    }
    
    public void dump(String prefix) {
        System.out.println(toString(prefix));
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode)children[i];
                // Null slots left by out-of-order jjtAddChild calls are skipped here.
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }

    /**
     * Get the array of keywords used in the rules. Calls the getKeywordCorpus
     * method to provide the array.
     */
    public String[] getRequestedData() {
        // The corpus is read twice, so its size must not change between the two calls.
        String[] data = new String[getKeywordCorpus().size()];
        int count = 0;
        Iterator iterator = getKeywordCorpus().iterator();
        while (iterator.hasNext()) {
            data[count++] = (String)iterator.next();
        }
        return data;
    }
    
   /**
     * Creates a heading for error reporting that includes the line and column
     * of the first token within the node.
     */
protected String getNodeLocationString()
{
   // Assumes jjtOpen has already run; otherwise the first token is null and this throws.
   return "Rule file (Line " + getFirstToken().beginLine + ", Column " + getFirstToken().beginColumn + "): ";
}


	/**
	 * The main execution mode for the OCA system.
	 * 
	 * @param state
	 *            An instance of OCAState containing the current values of the
	 *            execution environment.
	 */
	public void interpret(OCAState state) throws InterpretationException {
		// Concrete node types must override interpret(); reaching this method means the node has
		// no interpretation of its own.
		String msg = "SimpleNode interpret() method should never be called.";
		logger.debug(msg);
		throw new RuntimeException(msg);
	}

	/**
	 * Provides "method guts dispatch" functionality, commonly found only in
	 * languages with multimethods. Operands must be Objects so that primitive
	 * types get boxed.
	 */
	protected Object dispatch(Class callingClass, String methodName,
			Object[] operands) throws InterpretationException {
		// The overload is picked by the runtime types of the operands, not the static types. If no
		// overload matches, the call fails with DispatchNoSuchMethodException.
		Method methodToCall = DispatchHelper.getNearestMethod(callingClass,
				methodName, operands);

		if (methodToCall == null) {
			String errMessage = "dispatch() unable to find method.";
			logger.debug(errMessage);
			throw new DispatchNoSuchMethodException(errMessage);
		}
		logger.trace("dispatch() found method, calling now.");
		try {
			// The method is invoked on this node, so callingClass must be this node's class or one
			// of its superclasses.
			return methodToCall.invoke(this, operands);
		} catch (InvocationTargetException ite) {
			String errMessage = "The method called by dispatch() threw an exception.";
			logger.error(errMessage);
			// The cause is unwrapped so the caller sees the exception the target threw, not the
			// reflection wrapper.
			throw new InterpretationException(errMessage, ite.getCause());
		} catch (Exception e) {
			String errMessage = "An irretrievable error occurred during the reflection and dispatching process. "
					+ "This may indicate a bug. Please report it to an OCA maintainer.";
			logger.error(errMessage);
			throw new DispatchReflectionError(errMessage, e);
		}
	}
	
	/*
	 * Used by getBoolean(). Handles types that can't be converted: logs an
	 * error and throws.
	 */
	private Object makeBoolean(Object value) throws InterpretationException {
		String errMessage = this.getNodeLocationString() + "Type '"
				+ TypedHeaderCard.findFITSTypeString(value)
				+ "' may not be converted to 'BOOLEAN'.";
		logger.error(errMessage);
		throw new InterpretationException(errMessage);
	}
	
	/*
	 * Used by getBoolean(). Handles UndefinedFITSValue values by logging a warning
	 * and returning a false value.
	 */
	private Boolean makeBoolean(UndefinedFITSValue value) {
		String warnMessage = getNodeLocationString() + "Converting '"
				+ TypedHeaderCard.findFITSTypeString(value)
				+ "' to 'BOOLEAN'.";
		logger.warn(warnMessage);
		// An undefined FITS value is treated as false instead of being an error, so a condition on
		// a missing keyword fails quietly.
		return new Boolean(false);
	}

	/*
	 * Used by getBoolean(). Handles Boolean values.
	 */
	private Boolean makeBoolean(Boolean value) {
		return value;
	}

	/**
	 * Converts a value to a Boolean by dispatching to the matching makeBoolean
	 * overload.
	 * 
	 * @throws InterpretationException
	 *             If a conversion was requested from a type that can't be boolean'd.
	 */
	protected Object getBoolean(Object value) throws InterpretationException {
		// With dispatch, a Boolean goes to the identity overload, an UndefinedFITSValue becomes
		// false with a warning, and any other type reaches the Object overload, which throws.
		return dispatch(SimpleNode.class, "makeBoolean",
					new Object[] { value });
	}

	/**
	 * Climbs up the syntax tree from this node to find the root.
	 * @return The ASTStart node at the root of the syntax tree of which this Node is a part.
	 */
	private ASTStart getTreeRoot()
	{
		// The loop walks parent links until a null parent is reached. The topmost node must be an
		// ASTStart, or the cast throws ClassCastException.
		Node prev = this;
		Node next = this;
		while (next != null)
		{
			prev = next;
			next = prev.jjtGetParent();
		}

		return (ASTStart) prev;
	}

	/**
	 * Provides access to the keyword corpus: a collection of strings containing all the
	 * FITS keywords used by the various rules stored in the syntax tree.
	 * @return An unmodifiable view of the keyword corpus.
	 */
	public Collection getKeywordCorpus()
	{
		// All corpora and rule lists live on the tree root, so every node in one tree sees the
		// same collections.
		return Collections.unmodifiableCollection(getTreeRoot().getModifiableKeywordCorpus());
	}

	/**
	 * Provides read-write access to the keyword corpus for OCA scanners and parsers.
	 * @return The modifiable keyword corpus.
	 */
	Collection getModifiableKeywordCorpus()
	{
		return getTreeRoot().getModifiableKeywordCorpus();
	}

	/**
	 * Provides access to the meta keyword corpus: a collection of strings containing all the
	 * keywords set by the various classify rules stored in the syntax tree.
	 * @return An unmodifiable view of the meta keyword corpus.
	 */
	public Collection getMetaKeywordCorpus()
	{
		return Collections.unmodifiableCollection(getTreeRoot().getModifiableMetaKeywordCorpus());
	}

	/**
	 * Provides read-write access to the meta keyword corpus for OCA scanners and parsers.
	 * @return The modifiable meta keyword corpus.
	 */
	Collection getModifiableMetaKeywordCorpus()
	{
		return getTreeRoot().getModifiableMetaKeywordCorpus();
	}

	
	/**
	 * Provides access to the classification rules: a list of ASTIfStatement objects.
	 * Each of these objects is run in order through the classify() method on a file
	 * in the readable file corpus.
	 * @return An unmodifiable List of ASTIfStatement classification rules from the
	 * rules file.
	 */
	public List getClassificationRules()
	{
		return Collections.unmodifiableList(getTreeRoot().getModifiableClassificationRules());
	}

	/**
	 * Provides read-write access to the classify rules for OCA scanners and parsers.
	 * @return A modifiable List of ASTIfStatements.
	 */
	List getModifiableClassificationRules()
	{
		return getTreeRoot().getModifiableClassificationRules();
	}

	/**
	 * Provides access to the organisation rules: a list of ASTSelectExecuteStatement objects.
	 * Each of these objects is run in order through the organize() method, and may construct
	 * AssociationBlocks from files in the readable file corpus.
	 * @return An unmodifiable List of ASTSelectExecuteStatement organisation rules from the
	 * rules file.
	 */
	public List getOrganisationRules()
	{
		return Collections.unmodifiableList(getTreeRoot().getModifiableOrganisationRules());
	}

	/**
	 * Provides read-write access to the select execute rules for OCA scanners and parsers.
	 * @return A modifiable List of ASTSelectExecuteStatements.
	 */
	List getModifiableOrganisationRules()
	{
		return getTreeRoot().getModifiableOrganisationRules();
	}

	/**
	 * Provides access to the association rules: a map from action names to ASTActionRule
	 * objects, used by the associate() method.
	 * @return An unmodifiable Map of ASTActionRule association rules from the
	 * rules file.
	 */
	public Map getAssociationRules()
	{
		return Collections.unmodifiableMap(getTreeRoot().getModifiableAssociationRules());
	}

	/**
	 * Provides read-write access to the action rules for OCA scanners and parsers.
	 * @return A modifiable Map of ASTActionRules.
	 */
	Map getModifiableAssociationRules()
	{
		return getTreeRoot().getModifiableAssociationRules();
	}

	/**
	 * Implements the classification function on the given list of OCAFiles. Each
	 * classification rule (ASTIfStatement) is interpreted in order on the cards of
	 * each file, and the resulting values for the meta keyword corpus are stored as
	 * meta cards of that file.
	 * @param files The files to classify.
	 * @throws InterpretationException
	 * @return The given files, with their meta cards set.
	 */
	public OCAFile[] classify(OCAFile[] files) throws InterpretationException {

		OCAState state = new OCAState(); // Ensure global state is set to 0
		state.opCounter = 0;
		
		for (int i = 0; i < files.length; i++)
		{
			// Fill symbol table with the file's cards
			state.symtab = new Hashtable(files[i].getCards());
			
			// step through each file with the different if statements

			List classificationRules = getClassificationRules();
			// Rules run in list order against one shared symbol table, so a later rule can read
			// meta keywords that an earlier rule set for the same file.
			for (int j=0; j< classificationRules.size() ; j++) {
				// This calls the interpret method on the ifStatement.
				// updates the state with a symtab of meta data
				((ASTIfStatement) classificationRules.get(j)).interpret(state);
				
			}

			// Each meta keyword in the corpus becomes a meta card. A keyword that no rule set, or
			// that an action removed, is stored as UndefinedFITSValue, so every classified file
			// carries the full set of meta cards.
			Iterator it = getMetaKeywordCorpus().iterator();
			while (it.hasNext()) {
				String metaKey = (String) it.next();
				Object metaVal = null;
				if (( metaVal = state.symtab.get(metaKey)) != null){
					files[i].setMetaCard(metaKey, metaVal);
				} else {
					// a Metakeyword which has been missing or has been removed by an action on it.
					// make a new UndefinedFITSValue and insert it.
					files[i].setMetaCard(metaKey, new UndefinedFITSValue());
				}
				
			}
			// Building the log message may throw; any failure is ignored so that logging never
			// stops classification.
			try {
				String msg = files[i].getFilename() + " : "
						+ files[i].getMetaCards().toString();
				logger.info(msg);
			} catch (Exception e) {
			}
		}
		
		logger.debug("operation count : " + state.opCounter);

		return files;
	}
	
	// This method implements organisation rules
	// (SELECT matchkeywords FROM expression EXECUTE action [;])
	// The selection mechanism uses the 'expression' in the rule.
	// The expression can be an 'extended' regexp that may include symtab variables.
	// In the definition above, if matchkeywords is empty "[]", then grouping occurs
	// over all selected files. Otherwise, group all files together with equality
	// of values for all matchkeywords. 
	public AssociationBlock[] organize(OCAFile[] files) throws InterpretationException {

		OCAState state = new OCAState(); // Ensure global state and counters are set to 0
		state.opCounter = 0;

		Vector assocBlocks = new Vector();
		
		// Loop over organisation rules
		List organisationRules = getOrganisationRules();
		for (int i=0;i<organisationRules.size();i++){
			// Selected files for output
			Vector selectedFiles = new Vector();
			// Current rule
			ASTSelectExecuteStatement organisationRule = (ASTSelectExecuteStatement)organisationRules.get(i);
			for (int j=0; j < files.length; j++) {
				// Fill symbol table
				state.symtab = new Hashtable(files[j].getCards());
				// Add Meta Cards as well
				state.symtab.putAll(files[j].getMetaCards());
				// Check WHERE clause
				organisationRule.interpret(state);
				// isSelected is read straight after interpret(); the rule is expected to set it
				// for every file, because the state object is shared across files and rules.
				if (state.isSelected){
					// Copy the OCAFile object ref
					selectedFiles.add(files[j]);
				}
			}
			String msg = selectedFiles.size() + " files selected by organization rule #"+i;
			if (selectedFiles.size() == 0) logger.debug(msg);
			else logger.info(msg);
			// First, create groups of files sharing the same values
			// for the match keywords.
			if (selectedFiles.size() == 0) {
				// The reset is repeated here because the continue skips the reset at the end of
				// the loop body.
				state.minRet = 1; // Reset minRet to default value (1)
				continue;
			}
			String[] matchKeywords = organisationRule.matchKeywords;
			// Files are grouped only after the WHERE clause has been checked for every file, so
			// grouping sees the complete selection for this rule.
			OCAFile[] setOfFiles = (OCAFile[]) selectedFiles.toArray(new OCAFile[] {});
			Vector groups = makeGroups(setOfFiles, matchKeywords);
			msg = groups.size() + " groups selected by organization rule #"+i;
			logger.info(msg);
			// Then, create an association block for each group.
			String action = organisationRule.action;
			String groupEvent = organisationRule.groupEvent;
			String groupEventExt = organisationRule.groupEventExt;
			Iterator it = groups.iterator();
			while (it.hasNext()) {
				OCAFile[] rawFiles = (OCAFile[]) it.next();
				AssociationBlock ab = new AssociationBlock();
				if (rawFiles.length < state.minRet.intValue()) {
					String errmsg = "Not enough associated files for organisation rule #"
							+ i 
							+ ": requested "
							+ state.minRet 
							+ ", found "
							+ rawFiles.length;
					// A group smaller than the MIN_RET value set while interpreting this rule is
					// still emitted, but marked invalid with the requested count recorded, so the
					// shortfall reaches the caller instead of the group being dropped.
					logger.error(errmsg);
					ab.getMessages().add(errmsg);
					ab.setMinRequestedFiles(state.minRet);
					ab.setValid(false);
				}
				// set all associated files as raw files
				ab.setInputFiles(rawFiles);
				// The other attributes
				ab.setAction(action);
				ab.setGroupEvent(groupEvent);
				ab.setGroupEventExt(groupEventExt);
				ab.setMatchKeywords(matchKeywords);
				assocBlocks.add(ab);
			}
			// minRet is set while interpreting a rule and persists in the shared state, so it is
			// reset to 1 after each rule; otherwise a later rule without its own minimum would
			// inherit the previous one.
			state.minRet = 1; // Reset minRet to default value
		}
		
		logger.debug("operation count : " + state.opCounter);

		return (AssociationBlock[]) assocBlocks.toArray(new AssociationBlock[]{});
	}
	
 	/*
	 * Group files by the values of the match keywords.
	 */
	private Vector makeGroups(OCAFile[] files, String[] matchKeywords){
		Vector ret = new Vector();
		// Trivial cases
		if (matchKeywords.length == 0){
			ret.add(files);
			return ret;
		}
		Hashtable groups = new Hashtable();
		for (int i=0;i<files.length;i++){
			StringBuffer buf = new StringBuffer();
			String matchVal;
			for (int j=0;j<matchKeywords.length;j++){
					String matchKey = matchKeywords[j];
					try{
						matchVal=files[i].getKeywordValue(matchKey);
					}catch (Exception e){ matchVal="NULL";}
				buf.append(matchKey + "=" + matchVal + ";" );
			}
			// This is the key to structure the group
			String groupKey = buf.toString();
			if (groups.containsKey(groupKey)){
				((Vector)groups.get(groupKey)).add(files[i]);
				try{
					logger.info("added " + files[i].getFilename() + " to current group");
				}catch (Exception e){/* Nothing */}
			}else{
				Vector tmp = new Vector();
				tmp.add(files[i]);
				groups.put(groupKey,tmp);
				logger.info("created new group with match values : " + groupKey);
				try{
					logger.info("added " + files[i].getFilename() + " to current group");
				}catch (Exception e){/* Nothing */}
			}
		}
		// Groups come out in Hashtable key order, not in the order files arrived, so the order of
		// association blocks within one rule is not defined. Files inside a group keep their input
		// order.
		Iterator it = groups.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			logger.debug("group key \"" +  key);
			Vector v = (Vector)groups.get(key);
			ret.add(v.toArray(new OCAFile[] {}));
		}
		return ret;
	}	

	
public AssociationBlock[] associate(AssociationBlock[] assocBlocks, OCAFile[] rawFiles, OCAFile[] calibFiles) throws InterpretationException {

		OCAState state = new OCAState(); // Ensure global state is set to 0
		state.opCounter = 0;
		state.globCalibFiles = new Vector(); // These are Hashtable
		state.globInputFiles = new Vector(); // These are Hashtable
		// Every calibration and raw file is given an entry for each meta keyword in the corpus,
		// with UndefinedFITSValue filling the gaps, so a rule can look up any meta keyword without
		// a missing key.
		for (int i=0;i<calibFiles.length;i++){
			Hashtable ctab = new Hashtable(calibFiles[i].getCards());
			ctab.putAll(calibFiles[i].getMetaCards());
			// Add all missing metacards with an "UndefinedFITSValue"
			// loop over meta keyword corpus
			Iterator it = getMetaKeywordCorpus().iterator();
			while (it.hasNext()){
				String metaKeyword = (String) it.next();
				// a Metakeyword which has been missing
				if (! ctab.containsKey(metaKeyword)) {
					ctab.put(metaKeyword,new UndefinedFITSValue());
				}
			}
			state.globCalibFiles.add(ctab);
		}
		for (int i=0;i<rawFiles.length;i++){
			Hashtable rtab = new Hashtable(rawFiles[i].getCards());
			rtab.putAll(rawFiles[i].getMetaCards());
			// Add all missing metacards with an "UndefinedFITSValue"
			// loop over meta keyword corpus
			Iterator it = getMetaKeywordCorpus().iterator();
			while (it.hasNext()){
				String metaKeyword = (String) it.next();
				// a Metakeyword which has been missing
				if (! rtab.containsKey(metaKeyword)) {
					rtab.put(metaKeyword,new UndefinedFITSValue());
				}
			}
			state.globInputFiles.add(rtab);
		}
		
		// Loop over action rules
		Map associationRules = getAssociationRules();
		for (int i=0;i<assocBlocks.length;i++){
			// Blocks whose action has no association rule are logged and returned unchanged.
			ASTActionRule actionRule = (ASTActionRule) associationRules.get(assocBlocks[i].getAction());
			if (actionRule != null){
				logger.info("invoking action "+actionRule.name+" for group "+i);
				// Fill the symbol table with the exemplar's cards
				state.inputFileSymtab = new Hashtable(assocBlocks[i].getExemplar().getCards());
				// Add Meta Cards as well
				state.inputFileSymtab.putAll(assocBlocks[i].getExemplar().getMetaCards());
				// Add special symtab entry for exemplar
				try{
					// Store inputFile's MJD-OBS, possibly modified by an eventual
					// offset with a previous time based match.
					state.inputFileSymtab.put("MJD-OBS.MOD",assocBlocks[i].getModifiedMjdObs());
				}catch (Exception e){
					logger.debug("Can't add modified MJD-OBS to inputFileSymtab");
				}
				// Execute the association rule
				state.associatedFiles = new Vector(); // These are Hashtable
				state.selectionBlocks = new Vector(); // These are SelectionBlock 
				state.globVirtualProducts = new Vector(); // These are Hashtable
				state.extraInputFiles = new Vector(); // These are Hashtable
				// Reset before each action so that invalidity found while interpreting one block
				// does not mark the following blocks invalid.
				state.isABValid = true; // Resets the value to TRUE each time we execute an action
				actionRule.interpret(state);
				OCAFile[] assoc = new OCAFile[state.associatedFiles.size()];
				for (int j=0;j<state.associatedFiles.size();j++){
					assoc[j] = new OCAFile((Hashtable)state.associatedFiles.elementAt(j));
				}
				// Products
				OCAFile[] prods = new OCAFile[state.globVirtualProducts.size()];
				for (int j=0;j<state.globVirtualProducts.size();j++){
					prods[j] = new OCAFile((Hashtable)state.globVirtualProducts.elementAt(j));
				}
				AssociationBlock ab = assocBlocks[i];
				// Append the extra input files collected by the action to the input files list.
 				List<OCAFile> l= new ArrayList<OCAFile>(Arrays.asList(ab.getInputFiles()));
 				// Files gathered in extraInputFiles by the action are appended after the block's
 				// existing inputs, keeping the original input order first.
 				for (int j=0;j<state.extraInputFiles.size();j++){
 					l.add(new OCAFile((Hashtable)state.extraInputFiles.elementAt(j)));
 				}
 				ab.setInputFiles(l.toArray(new OCAFile[]{}));
				ab.setAssociatedFiles(assoc);
				ab.setSelectionBlocks(state.getSelectionBlocks());
				ab.setProductFiles(prods);
				ab.setRecipe(state.globRecipe);
				ab.setRecipeParams(state.globRecipeParams);
				ab.setPriority(state.priority);
				// Validity is ANDed with the block's existing flag so that a block already marked
				// invalid by organize() for too few files stays invalid even when the action
				// succeeds.
				ab.setValid(state.isABValid && ab.isValid());
				// Add newly created virtual files to the calibration file list
				OCAFile[] modifiedProducts = assocBlocks[i].getProductFiles();
				for (int j=0;j<modifiedProducts.length;j++){
					Hashtable t = new Hashtable(modifiedProducts[j].getCards());
					t.putAll(modifiedProducts[j].getMetaCards());
					state.globCalibFiles.add(t);
				}
				// Reset priority for next ABs
				state.priority = 50;
			}else{
				logger.error("undefined action "+assocBlocks[i].getAction());
			}
		}
		logger.debug("operation count : " + state.opCounter);
		return assocBlocks;
	}
	
}
