package org.renvivel.calselector.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.parser.SelectAssociateState;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class is a Callable for performing the step of 
 * finding a list of calibrations for each input file from the archive.     
 */
public class RawAssociationThread implements Callable<Boolean>{

	private static Logger logger = Logger.getLogger(RawAssociationThread.class);

	/**
	 * List of States to be used for Associations
	 */
	private final List<SelectAssociateState> states;

	/**
	 * Reference MJD
	 */
	private final double mjdRef;

	/**
	 * private AssociationBlock class reference
	 */
	private final AssociationBlock ab; 

	private final String requiredColumns;

	private final List<ColumnMetadata> colMetadata;

	private final JdbcTemplate jdbcTemplate;

	public RawAssociationThread(AssociationBlock ab, 
			double mjdRef, List<SelectAssociateState> states,
			String requiredColumns, List<ColumnMetadata> colMetadata, JdbcTemplate jdbcTemplate) {

		this.ab = ab;
		this.mjdRef = mjdRef;
		this.states = states;
		this.requiredColumns = requiredColumns;
		this.colMetadata = colMetadata;
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * The actual thread activity
	 */
	@Override
	public Boolean call() {

		// The first exception stops the loop with false; blocks from earlier states stay in ab.
		for (SelectAssociateState state : states) {

			SelectionBlock sb  = null;
			int found=0;
			try {	
				sb = processState(state);

				/* debug */
				found = sb.getSelectedFiles().length;
				String msg = "Found "+found+" products of type '"+state.getAlias()+"': ";
				String[] results = new String[found];
				for (int i=0; i<found; i++) {
					results[i] = sb.getSelectedFiles()[i].getDpId();
				}
				msg+=Arrays.toString(results);
				logger.debug(msg);


				if (found<sb.getMinRet()) {
					logger.warn("could not find enough products of type '"+ 
							state.getAlias()+
							"' for ab "+ab.getABName()+"."+
							" Requested "+sb.getMinRet()+", found "+found+"."
							);		    
					// Validity only survives a short result for auxiliary aliases, and once
					// cleared it stays cleared.
					ab.setValid((ab.isValid() && Util.isAuxiliary(state.getAlias()))); 
				}

				ab.addSelectionBlock(sb);

				// The block's flag decides the list: inputs when add-to-input is set, associated
				// files otherwise.
				if (sb.isAddToInput())
					ab.addInputFiles(sb.getSelectedFiles());
				else
					ab.addAssociatedFiles(sb.getSelectedFiles());
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				return false;
			}

		} //end for states

		return true;
	}

	/**
	 * Uses the SelectAssociatedState to build a SQL query and 
	 * perform the DB access to find the required calibrations 
	 * for the associated input files.
	 */
	private SelectionBlock processState(SelectAssociateState state) 
			throws Exception {

		int minRet = state.getMinRet();
		int maxRet = state.getMaxRet();
		String whereClause = state.getWhereClause().toString();

		StringBuffer buf = new StringBuffer();

		buf.append("SELECT TOP ");
		buf.append(maxRet);
		// The column clause follows requiredColumns with no separator, so it must carry its own
		// leading delimiter.
		buf.append(" "+requiredColumns+state.getColumnClause()+" FROM "+
				state.getDataSource()+ " WHERE "+whereClause);
		// There is no mode filter here: virtual and uncertified rows are allowed, and only time
		// distance from mjdRef decides which maxRet rows come back.
		buf.append(" ORDER BY ABS(mjd_obs - " + mjdRef + ")");

		long start = System.currentTimeMillis();
        
        List<?> dbFiles = jdbcTemplate.queryForList(buf.toString());
        
		logger.debug("Execution time = "+(System.currentTimeMillis()-start)+
				"[ms] for query ["+buf.toString()+"]");

		Set<OCAFile> result = Util.convertToOCAFiles(dbFiles, colMetadata);

		// Add the alias as a meta-card for later use
		for (OCAFile f : result)
			f.addMetaCard(OCAFile.ALIAS,state.getAlias());

		// Now build a selection block from the result of the query
		OCAFile[] ocaArray = result.toArray(new OCAFile[0]);

		SelectionBlock sb = new SelectionBlock(state.getAlias(), minRet, maxRet, ocaArray);

		sb.setAddToInput(state.getAddToInput());

		// Store the match type
		sb.matchType = Util.getMatchType(dbFiles);

		return sb;
	}
}
