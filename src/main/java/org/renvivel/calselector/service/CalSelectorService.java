package org.renvivel.calselector.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.oca.fits.OCAFile;

/**
 * This interface models how to use CalSelector.
 */
public interface CalSelectorService {

	/**
	 * AssociationMode:
	 * <ul>
	 * <li>STATIC_ONLY
	 * <li>DYNAMIC_ONLY
	 * <li>STATIC_THEN_DYNAMIC
	 * </ul>
	 * This enumeration defines how the evaluation workflow is structured:
	 * <ol>
	 * <li><i>STATIC_ONLY</i>: only the OCA rules are executed;
	 * <li><i>DYNAMIC_ONLY</i>: only the Dynamic Executable Sequence is executed;
	 * <li><i>STATIC_THEN_DYNAMIC</i>: OCA rules are executed first (Static
	 * execution). If for any set of files no association is produced, then an
	 * iteration of the Dynamic execution is performed.
	 * </ol>
	 *
	 */

	public enum AssociationMode {
		STATIC_ONLY, DYNAMIC_ONLY, STATIC_THEN_DYNAMIC
	}

	/**
	 * Tries to associate a single file on the basis of its content. The
	 * parameter mode states whether only calibration association shall be
	 * performed (Raw2Master) or some associations with the raw data are required
	 * as well (Raw2Raw).
	 * 
	 * @param dpIds
	 *          the DP.ID of the input file
	 * 
	 * @param mode
	 *          CalSelectorMode RAW2MASTER or RAW2RAW
	 * 
	 * @return the AssociationInformation of the given file
	 * 
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public AssociationInformation associate(String dpIds, CalSelectorMode mode)
			throws ServiceException;

	/**
	 * Tries to associate a set of files on the basis of their content. The
	 * parameter mode states whether only calibration association shall be
	 * performed (Raw2Master) or some associations with the raw data are required
	 * as well (Raw2Raw). In the latter case, <b>all</b>the raw files shall be
	 * provided and associations will be created. In the first case it is
	 * sufficient for certain input files to be provided to get the calibration
	 * association and also data products will be created.
	 * 
	 * @param dpIds
	 *          the DP.IDs of the input files
	 * 
	 * @param mode
	 *          CalSelectorMode RAW2MASTER or RAW2RAW
	 * 
	 * @return Map<String, AssociationInformation>
	 * 
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public Map<String, AssociationInformation> associate(SortedSet<String> dpIds,
			CalSelectorMode mode) throws ServiceException;

	/**
	 * Returns the template instances of an instrument starting between the two
	 * given dates.
	 * 
	 * @param dpPrefix
	 *          the instrument to which the dpIds belong
	 * @param startMjdObs
	 *          initial date of interest
	 * @param stopMjdObs
	 *          final date of interest
	 * @return the list of all template instances starting between the two dates
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public List<String> getTemplates(String dpPrefix, double startMjdObs,
			double stopMjdObs) throws ServiceException;

	/**
	 * Collects all the raw files of the given template instances and groups
	 * them into association blocks by a static association. Each product file
	 * of a block is mapped to the set of input files of that block.
	 * 
	 * @param dpPrefix
	 *          the instrument to which the templates belong
	 * @param templates
	 *          the template instances whose files shall be organized
	 * @return Map<OCAFile,Set<OCAFile>> each entry maps a product file to the
	 *         set of input files of its association block
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public Map<OCAFile, Set<OCAFile>> organize(String dpPrefix,
			List<String> templates) throws ServiceException;

}
