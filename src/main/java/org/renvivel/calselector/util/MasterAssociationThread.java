package org.renvivel.calselector.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.parser.SelectAssociateState;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class is a Callable for performing the step of 
 * finding a list of calibrations for an input file from the archive.     
 */
public class MasterAssociationThread implements Callable<Boolean>{

    private static Logger logger = Logger.getLogger(MasterAssociationThread.class);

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

    /**
     * CalSelector mode: Raw2Master or Raw2Raw
     */
    private final CalSelectorMode mode;

    /**
     * Flag to ignore certification when ordering the selected products
     * in Raw2Raw mode.
     */
    private final boolean ignoreCertification;

    public MasterAssociationThread(AssociationBlock ab, 
            double mjdRef, List<SelectAssociateState> states,
            String requiredColumns, List<ColumnMetadata> colMetadata, JdbcTemplate jdbcTemplate, 
            CalSelectorMode mode, boolean ignoreCertification) {

        this.ab = ab;
        this.mjdRef = mjdRef;
        this.states = states;
        this.requiredColumns = requiredColumns;
        this.colMetadata = colMetadata;
        this.jdbcTemplate = jdbcTemplate;

        this.mode = mode;
        this.ignoreCertification = ignoreCertification;
    }

    /**
     * The actual thread activity
     */
    @Override
    public Boolean call() {

        // States run in list order, and ab is changed after each one; the first exception returns
        // false, leaving blocks from earlier states attached.
        for (SelectAssociateState state : states) {

            SelectionBlock sb  = null;
            int found = 0;
            try {	
                sb = processState(state);

                /* debug */
                found = sb.getSelectedFiles().length;
                String msg = "Found " + found + " products of type '" + state.getAlias() + "': ";
                String[] results = new String[found];
                for (int i=0; i<found; i++) {
                    results[i] = sb.getSelectedFiles()[i].getDpId();
                }
                msg+=Arrays.toString(results);
                logger.debug(msg);

                // A short result warns and clears validity unless the alias is auxiliary; once
                // false, validity is never set back.
                if (found < sb.getMinRet()) {
                    logger.warn("could not find enough products of type '" + 
                            state.getAlias() +
                            "' for ab "+ab.getABName()+"." +
                            " Requested " + sb.getMinRet() + ", found " + found + "."
                            );		    
                    ab.setValid((ab.isValid() && Util.isAuxiliary(state.getAlias()))); 
                }

                ab.addSelectionBlock(sb);

                // The state's add-to-input flag, copied into the block in processState, decides
                // whether the files count as inputs or as associated calibrations.
                if (sb.isAddToInput())
                    ab.addInputFiles(sb.getSelectedFiles());
                else
                    ab.addAssociatedFiles(sb.getSelectedFiles());
            }
            catch (Exception e) {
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

        // Raw2Master only selects non-virtual, certified products
        if (mode == CalSelectorMode.Raw2Master)
            whereClause = "(" + whereClause + ") AND virtual = 0 AND certified = 1"; 

        StringBuffer buf = new StringBuffer();

        buf.append("SELECT TOP ");
        buf.append(maxRet);
        // The column clause is appended directly after requiredColumns with no separator, so it
        // has to bring its own leading comma or space.
        buf.append(" " + requiredColumns + state.getColumnClause() + " FROM " +
                state.getDataSource() + " WHERE " + whereClause);

        // Raw2Raw: order from less virtual, most certified, closest
        if (mode == CalSelectorMode.Raw2Raw && !ignoreCertification)
            buf.append(" ORDER BY " + Constants.VIRTUAL + " ASC, " + Constants.CERTIFIED + " DESC, " + "ABS(mjd_obs - " + mjdRef + ")");
        else 
            buf.append(" ORDER BY ABS(mjd_obs - " + mjdRef + ")");

        long start = System.currentTimeMillis();

        List<?> dbFiles = jdbcTemplate.queryForList(buf.toString());

        logger.debug("Execution time = " + (System.currentTimeMillis()-start) +
                "[ms] for query [" + buf.toString() + "]");

        // The Set may not keep the SQL order, so ocaArray is not guaranteed to be sorted by time
        // distance.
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
