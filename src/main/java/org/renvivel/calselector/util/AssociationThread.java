package org.renvivel.calselector.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
public class AssociationThread implements Callable<Boolean>{

    private static Logger logger = Logger.getLogger(AssociationThread.class);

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
     * Search factor
     */
    private int searchFactor=2;

    /**
     * CalSelector mode: Raw2Master or Raw2Raw
     */
    private CalSelectorMode mode;

    public AssociationThread(AssociationBlock ab, 
            double mjdRef, List<SelectAssociateState> states,
            String requiredColumns, List<ColumnMetadata> colMetadata, JdbcTemplate jdbcTemplate, CalSelectorMode mode) {

        this.ab = ab;
        this.mjdRef = mjdRef;
        this.states = states;
        this.requiredColumns = requiredColumns;
        this.colMetadata = colMetadata;
        this.jdbcTemplate = jdbcTemplate;

        this.mode = mode;
    }

    /**
     * The actual thread activity
     */
    @Override
    public Boolean call() {

        // Each state is queried in list order and its block is added to ab before the next one
        // runs; the first exception aborts the loop with false, leaving blocks from earlier states
        // already attached to ab.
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

                // A short result does not abort the loop: the block is still added below, and only
                // the validity flag of ab changes.
                if (found<sb.getMinRet()) {
                    logger.warn("could not find enough products of type '"+ 
                            state.getAlias()+
                            "' for ab "+ab.getABName()+"."+
                            " Requested "+sb.getMinRet()+", found "+found+"."
                            );		    
                    // Validity can only be cleared here, never restored: ab stays valid only if it
                    // was valid already and the short alias is auxiliary, so one missing
                    // non-auxiliary product invalidates ab for good.
                    ab.setValid((ab.isValid() && Util.isAuxiliary(state.getAlias()))); 
                }

                ab.addSelectionBlock(sb);
                // Every selected file goes to the associated list; this class never adds to the
                // input files, unlike the other association threads.
                ab.addAssociatedFiles(sb.getSelectedFiles());
            }
            catch (Exception e) {
                // Only the message is logged, and it may be null; the cause and the failing alias
                // are not recorded.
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
            whereClause += " AND virtual = 0 AND certified = 1"; 

        StringBuffer buf = new StringBuffer();

        // TOP caps the row count at maxRet, so the block can never hold more than maxRet files;
        // minRet is only checked afterwards in call().
        buf.append("SELECT TOP ");
        buf.append(maxRet);
        buf.append(" "+requiredColumns+" FROM "+
                state.getDataSource()+ " WHERE "+whereClause);

        // Raw2Raw: order from less virtual, most certified, closest
        if (mode == CalSelectorMode.Raw2Raw) {
            // Virtual rows sort after non-virtual ones and certified before uncertified; mjd
            // distance only breaks ties. For example, with mjdRef 100.0 a certified row at 103
            // comes before an uncertified row at 100.5.
            buf.append(" ORDER BY " + Constants.VIRTUAL + " ASC, " + Constants.CERTIFIED + " DESC, " + "ABS(mjd_obs - " + mjdRef + ")");     
        }
        else { // closest
            // Raw2Master rows already passed the virtual and certified filter, so time distance
            // alone decides which rows fit under TOP.
            buf.append(" ORDER BY ABS(mjd_obs - " + mjdRef + ")");
        }

        long start = System.currentTimeMillis();

        List<?> dbFiles = jdbcTemplate.queryForList(buf.toString());

        logger.debug("Execution time = "+(System.currentTimeMillis()-start)+
                "[ms] for query ["+buf.toString()+"]");

        // The rows become a Set, so the SQL order is not necessarily kept in ocaArray, and rows
        // that compare equal collapse into one entry.
        Set<OCAFile> result = Util.convertToOCAFiles(dbFiles, colMetadata);

        // Add the alias as a meta-card for later use
        for (OCAFile f : result)
            f.addMetaCard(OCAFile.ALIAS,state.getAlias());

        // Now build a selection block from the result of the query
        OCAFile[] ocaArray = result.toArray(new OCAFile[0]);

        return new SelectionBlock(state.getAlias(),minRet,maxRet,ocaArray);
    }

    /**
     * Looks for a complete group of templates.
     * Optionally checks it is not at the beginning or the end of the 
     * search range (so there might be other complete template groups).
     */

    private Set<OCAFile> findClosestCompleteTemplate(
            List<String> templates, Map<String, Set<OCAFile>> templateGroups, 
            int minRet, boolean checkLimits) {

        // sorted copy of the template list
        List<String> orderedTemplates = new ArrayList<String>(templates);

        // Sorting helps below
        Collections.sort(orderedTemplates);

        // Loop over templates and return the contents of the first complete one.
        // If checkLimits, a template at the beginning or the end gives null.

        for (String template : templates) {
            // Any exception, such as a null set for a template with no group, skips that template
            // silently.
            try {
                Set<OCAFile> templateFiles = templateGroups.get(template);
                if (templateFiles.size() < minRet) 
                    continue;
                // Iteration follows the caller's order in templates, while the limit check uses
                // the sorted copy.
                if (!checkLimits) 
                    return templateFiles;

                // (checkLimits is true)
                int pos = orderedTemplates.indexOf(template);

                // if in a limit then result will be null
                if ((pos==0)||(pos==(orderedTemplates.size()-1)))  
                    return null; 

                return templateFiles;
            }
            catch (Exception e) {
            }
        }

        // no complete templates available
        return null;
    }

    /**
     * Organizes a group of files by template
     */
    private Map<String, Set<OCAFile>> organizeByTemplate(Set<OCAFile> result) {

        // Group the OCAFiles by tpl start
        Map<String, Set<OCAFile>> templateGroups = new HashMap<String, Set<OCAFile>>();
        for (OCAFile f : result)  {
            String template;
            try {
                template = f.getKeywordValue(OCAFile.TPL_START);
            } catch (Exception e) {
                // Keyword read failures are rethrown unchecked and end the grouping; files whose
                // TPL.START is null are left out of every group.
                throw new RuntimeException(e);
            }

            if (template!=null) {
                if (templateGroups.get(template)==null) 
                    templateGroups.put(template, new HashSet<OCAFile>());
                templateGroups.get(template).add(f);
            }
        }
        return templateGroups;
    }

    /**
     * searchFactor defaults to 2 and is not read anywhere in this class.
     */
    public int getSearchFactor() {
        return searchFactor;
    }

    public void setSearchFactor(Integer searchFactor) {
        this.searchFactor = searchFactor;
    }

}
