package org.renvivel.oca.parser;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;

/**
 * Implements the semantics of the <code>selectassociate</code> clause.
 * 
 */
public class ASTSelectAssociateStatement extends SimpleNode {
	/**
	 * Creates a new <code>ASTSelectAssociateStatement</code> instance.
	 * 
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
	public ASTSelectAssociateStatement(int id) {
		super(id);
	}

	/**
	 * Creates a new <code>ASTSelectAssociateStatement</code> instance.
	 * 
	 * @param p Part of JavaCC infrastructure. Do not use.
	 * @param id Part of JavaCC infrastructure. Do not use.
	 * @see SimpleNode
	 */
	public ASTSelectAssociateStatement(OcaParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException{
		return visitor.visit(this, data);
	}

	/** Key under which a selected file's distance from the input file is stored */
	final static String DISTANCE = "DISTANCE";
	/** Name of the input/calibration file list */
	public String dataSource;
	/** Value of the optional <code>AS</code> clause */
	public String alias;
	/** Value of the optional <code>ADD TO INPUT</code> clause */
	public Boolean addToInput;
	/** Value of the optional <code>ORDER BY KEYWORD</code> clause */
	public String orderKeyword = "MJD-OBS";
	
	/** Log4j logger */
	static Logger logger = Logger.getLogger(ASTSelectAssociateStatement.class);
	
	/**
	 *  A <code>Comparator</code> that orders OCA's calibration files
	 *  based on the distance of their <code>ORDER BY</code> key-word from the
	 *  key-word of the input file. 
	 */
	private class CalibFileComparator implements Comparator {
		/**
		 * DISTANCE is set on every selected file before sorting, so both casts hold. Ascending
		 * order puts the file nearest the input first.
		 */
		public int compare(Object o1, Object o2) {
			Object distO1 = ((Hashtable) o1).get(DISTANCE);
			Object distO2 = ((Hashtable) o2).get(DISTANCE);
			return ((BigDecimal) distO1).compareTo((BigDecimal) distO2);
		}		
	}
	
	public void interpret(OCAState state) throws InterpretationException {
		logger.trace("interpret() called.");
		Vector selectedFiles = new Vector();
		Vector associationDatabase = null;
		// Any source other than "calibFiles" searches the input files.
		if (dataSource.equals("calibFiles"))
			associationDatabase = state.globCalibFiles;
		else
			associationDatabase = state.globInputFiles;
		BigDecimal inputFileOrderKeyword = null;
		// For MJD-OBS the exemplar prefers MJD-OBS.MOD, then MJD-OBS. A missing key falls back to
		// zero, so each distance becomes the candidate's own key value.
		if (orderKeyword.equals("MJD-OBS"))	{
			// Prefer the modified MJD-OBS, falling back to the plain MJD-OBS
			inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get("MJD-OBS.MOD");
			if (inputFileOrderKeyword == null) {
				logger.warn("Modified MJD-OBS is not available in exemplar file " +
						state.inputFileSymtab.get("FILENAME"));
				inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get("MJD-OBS");
				if (inputFileOrderKeyword == null) {     
					logger.error("MJD-OBS is not available in exemplar file " +
							state.inputFileSymtab.get("FILENAME"));
					inputFileOrderKeyword = new BigDecimal(0.0);
				}
			}
		}
		else {
			inputFileOrderKeyword = (BigDecimal) state.inputFileSymtab.get(orderKeyword);
			if (inputFileOrderKeyword == null) {
				logger.error(orderKeyword + " is not available in exemplar file " +
						state.inputFileSymtab.get("FILENAME"));
				inputFileOrderKeyword = new BigDecimal(0.0);
			}
		}
		// Select all qualifying files in the search list
		for (Iterator it = associationDatabase.iterator(); it.hasNext(); ) {
			// Each candidate becomes the current symbol table so the condition child reads that
			// file's keywords; the last candidate stays current after the loop.
			state.symtab = (Hashtable) it.next();
			jjtGetChild(0).interpret(state);
			// The condition child leaves one Boolean on the stack, popped here.
			if ((Boolean) state.stack[state.top--]) {
				// A copy, so ALIAS and DISTANCE never alter the database entry. alias must be
				// non-null, since Hashtable rejects null values.
				Hashtable selectedFile = new Hashtable(state.symtab);
				selectedFile.put("ALIAS", alias);
				BigDecimal calibFileOrderKeyword = null;
				// Candidates read orderKeyword itself, never MJD-OBS.MOD; a non-numeric or missing
				// value counts as zero.
				Object orderValue = selectedFile.get(orderKeyword);
				if (orderValue instanceof BigDecimal)
					calibFileOrderKeyword = (BigDecimal) orderValue;
				else {
					calibFileOrderKeyword = new BigDecimal(0.0);	// no usable order key-word
					logger.debug("Null " + orderKeyword + " in calib file " +
							selectedFile.get("FILENAME") );
				}
				logger.debug("inputFileMjdObs=" + inputFileOrderKeyword +
						" calibFileMjdObs=" + calibFileOrderKeyword);
				// For example, exemplar 55000.3 and candidate 54999.8 give a distance of 0.5.
				selectedFile.put(DISTANCE, 
						calibFileOrderKeyword.subtract(inputFileOrderKeyword).abs() );
				selectedFiles.add(selectedFile);
			}
		}
		// Report missing or excess OCA files
		Integer retCount = new Integer(selectedFiles.size());
		// Too few matches invalidates the association, but the files found are still stored.
		if (retCount.compareTo(state.minRet) < 0) {
			StringBuffer msg = new StringBuffer();
			msg.append("Could not find enough products of type " + alias);
			msg.append(" for " + state.inputFileSymtab.get("FILENAME") + ".");
			msg.append(" Requested " + state.minRet + ". Found " + retCount + ".");
			logger.warn(msg);
			state.isABValid = false;
		}
		else 
			if (retCount.compareTo(state.maxRet) > 0) {
				StringBuffer msg = new StringBuffer();
				msg.append("Discarding " + (retCount.intValue() - state.maxRet.intValue()) + 
						" surplus products of type " + alias + " for " +
						state.inputFileSymtab.get("FILENAME") + ".");
				logger.debug(msg);
				// Sorting by distance and then truncating keeps the maxRet nearest files; with 5
				// matches and maxRet 2, three are dropped. The sort is stable, so ties keep
				// database order.
				Collections.sort(selectedFiles, new CalibFileComparator());
				selectedFiles.setSize(state.maxRet.intValue());
			} 
		// Create an OCA file for each required file/product
		OCAFile [] ocaFiles = new OCAFile[selectedFiles.size()];
		// Built after the surplus trim, so the block receives the files that are associated.
		for (int i = 0; i < selectedFiles.size(); i++)
			ocaFiles[i] = new OCAFile((Hashtable) selectedFiles.get(i));
		// Associate the OCA file(s) to the input file
		SelectionBlock sb = new SelectionBlock(alias, state.minRet, state.maxRet, ocaFiles);
		state.getSelectionBlocks().add(sb);
		// Store the selected calibration files in the ocaState's dedicated data structures
		if (addToInput)
			state.extraInputFiles.addAll(selectedFiles);
		else 
			state.associatedFiles.addAll(selectedFiles);
		// Reset the state's minRet and maxRet
		state.minRet = new Integer(1);
		// Limits return to 1 for the next statement unless it sets its own.
		state.maxRet = new Integer(1);
	}

}
