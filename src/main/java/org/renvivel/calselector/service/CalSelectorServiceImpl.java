package org.renvivel.calselector.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.dal.ColumnMetadataDAO;
import org.renvivel.bet.qcdb.dal.QCFilesDAO;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.domain.AssociationResult;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.calselector.util.Constants;
import org.renvivel.calselector.util.InstrumentSpecificCalSelector;
import org.renvivel.calselector.util.Util;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.util.dal.DAOException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Implementation of CalSelectorService.
 */
public class CalSelectorServiceImpl implements CalSelectorService {

	// log4j logger initialization
	private static Logger logger = Logger
			.getLogger(CalSelectorServiceImpl.class);
	
	// the map containing one instance of instrument specific calselector for each instrument
	private Map<String, InstrumentSpecificCalSelector> instrumentSpecificCalSelectors;
	// dao objects
	private OCARulesDAO rulesDAO;
	private ColumnMetadataDAO columnMetadataDAO;
	private QCFilesDAO qcFilesDAO;
	
	private JdbcTemplate jdbcTemplate;
	
	// parallel or not
	private boolean parallelize;
	
	//flag to set if ignore certills in group
	private boolean ignoreCertification;
	
	/**
	 * Standard constructor. All relevant fields are initialized here.
	 * 
	 * @param rulesDAO
	 *          the DAO to the OCA_RULES and COMBINATION_* tables
	 * @param columnMetadataDAO
	 *          the DAO to get the table descriptor
	 * @param qcFilesDAO
	 *          the DAO needed to retrieve files information from the qc
	 * @param jdbcTemplate
	 *          the template used to query the IST tables
	 * @param parallelize
	 *          whether the evaluation runs in parallel
	 * @param ignoreCertification
	 *          whether certification is ignored
	 * @throws ServiceException
	 *           generic service exception.
	 */

	public CalSelectorServiceImpl(OCARulesDAO rulesDAO,
			ColumnMetadataDAO columnMetadataDAO, QCFilesDAO qcFilesDAO,
			JdbcTemplate jdbcTemplate, boolean parallelize, boolean ignoreCertification)
			throws ServiceException {
		instrumentSpecificCalSelectors = new HashMap<String, InstrumentSpecificCalSelector>();
		this.rulesDAO = rulesDAO;
		this.columnMetadataDAO = columnMetadataDAO;
		this.qcFilesDAO = qcFilesDAO;
		this.jdbcTemplate = jdbcTemplate;
		this.parallelize = parallelize;
		this.ignoreCertification = ignoreCertification;
	}

	/**
	 * Tries to associate a single file on the basis of its content. The
	 * parameter mode states whether only calibration association shall be
	 * performed (Raw2Master) or some associations with the raw data are required
	 * as well (Raw2Raw).
	 * 
	 * @param dpId
	 *          the input file
	 * @param mode
	 *          CalSelectorMode RAW2MASTER or RAW2RAW
	 * 
	 * @return the AssociationInformation of the given file
	 * 
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public AssociationInformation associate(String dpId, CalSelectorMode mode)
			throws ServiceException {

		// Wraps the single id into a sorted set and reuses the batch path, so group completion,
		// the Raw2Raw retry and the group merging apply here too. Returns null when no entry is
		// keyed by this id.
		SortedSet<String> dpIds = new TreeSet<String>();
		dpIds.add(dpId);
		return associate(dpIds, mode).get(dpId);
	}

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
	 *          the input files
	 * @param mode
	 *          CalSelectorMode RAW2MASTER or RAW2RAW
	 * 
	 * @return Map<String, AssociationInformation>
	 * 
	 * @throws ServiceException
	 *           generic service exception.
	 */
	public Map<String, AssociationInformation> associate(SortedSet<String> dpIds,
			CalSelectorMode mode) throws ServiceException {

		// A null or empty input gives an empty mutable map and no DAO access.
		if (dpIds == null || dpIds.size() == 0) {
			return new HashMap<String, AssociationInformation>();
		}

		// the caller's ids are kept as they are; dpIds is the working copy from here on
		SortedSet<String> requestedDpIds = dpIds;
		dpIds = new TreeSet<String>(dpIds);
		SortedSet<String> expandedDpIds = null;
		try {
			// complete the input with all the files of the groups they belong to
			long now = System.currentTimeMillis();
			expandedDpIds = qcFilesDAO.completeGroups(dpIds);
			logger.info("Groups expanded in " + (System.currentTimeMillis() - now)
					+ "[ms]");
			// After this call dpIds only holds the ids that the group completion did not return.
			dpIds.removeAll(expandedDpIds);
			if (dpIds.size() > 0) {
				String msg = "The following dp_ids do not belong to any datasets: "
						+ StringUtils.join(dpIds, ", ");
				logger.warn(msg);
				// add to the final list all the files which do not belong to any dataset.
				expandedDpIds.addAll(dpIds);
			}
		} catch (DAOException e) {

			throw new ServiceException(e);
		}

		// empty selection case
		if (expandedDpIds.size() == 0) {
			return new HashMap<String, AssociationInformation>();
		}

		// drop in the ordered map the files that cannot be associated
		SortedMap<String, String> notAssociatedFiles = new TreeMap<String, String>();
		// and the files whose IST rows could not be read
		SortedMap<String, String> techErrorFiles = new TreeMap<String, String>();
		// create an OCAFile object starting from each fits file
		Map<String, Set<OCAFile>> dpPrefixOCAFilesMap = groupFiles(expandedDpIds,
				notAssociatedFiles, techErrorFiles);

		// for each set of OCAfiles do the relative association
		AssociationResult result = associate(dpPrefixOCAFilesMap, mode);
		// Files that never became OCAFiles (no IST row, or no IST for the prefix) are reported
		// together with the files for which the rules found no association.
		result.getFilesWithAssocNotFound().putAll(notAssociatedFiles);
		result.getFilesWithTechError().putAll(techErrorFiles);

		Map<String, AssociationInformation> infos = null;

		// In Raw2Master mode, files whose association is incomplete are taken out of the result
		// and run once more through the public method in Raw2Raw mode. That call cannot recurse
		// further, because the retry branch only runs for Raw2Master.
		if (mode == CalSelectorMode.Raw2Master) {
			// in case of R2M some files might need to be retried with R2R!!!!
			SortedSet<String> remainingFiles = result.removeFilesWithIncompleteInfo();
			infos = result.getInfos();
			if (remainingFiles.size() > 0) {
				logger.info("Some files have incomplete association: trying with Raw2Raw");
				Map<String, AssociationInformation> remainingInfos = associate(
						remainingFiles, CalSelectorMode.Raw2Raw);
				infos.putAll(remainingInfos);
			}
		} else {
			// in case of R2R every file has already an association (possibly empty, but
			// it has an association).
			infos = result.getInfos();
		}

		// association could not be done for the following list of files.
		for (Entry<String, String> entry : result.getFilesWithAssocNotFound().entrySet()) {
			// if the group association was already produced do not create a new empty XML
			String dpId = entry.getKey();
			// An id already covered by a produced association keeps that association instead of
			// getting an empty one.
			if (infos.containsKey(dpId)) {
				continue;
			}
			// otherwise create an empty info with the exception message.
			AssociationInformation failedInfo = Util.createEmptyInfo(dpId, entry.getValue(),
					Constants.ASSOC_NOT_FOUND_MSG);
			infos.put(dpId, failedInfo);
		}
		
		// Technical errors take priority: they overwrite any info already stored for the same id,
		// without the containsKey check used above.
		for (Entry<String, String> entry : result.getFilesWithTechError().entrySet()) {
			// create an empty info with the exception message.
			String dpId = entry.getKey();
			AssociationInformation failedInfo = Util.createEmptyInfo(dpId, entry.getValue(),
					Constants.TECH_ERROR_MSG);
			infos.put(dpId, failedInfo);
		}

		// finally add the empty information for the files of whom no details were
		// retrieved from the IST
		dpIds.removeAll(expandedDpIds);
		for (String dpId : dpIds) {
			AssociationInformation failedInfo = Util.createEmptyInfo(dpId, Constants.UNKNOWN_CATEGORY,
					Constants.ASSOC_NOT_FOUND_MSG);
			infos.put(dpId, failedInfo);
		}

		// remove the overabundance of output XML in areas where groups have been
		// "completed"
		infos = mergeGroups(expandedDpIds, infos);
		// only the infos that touch a file the caller asked for are kept
		return removeAugmentedGroups(requestedDpIds, infos);
	}

	/**
	 * Walks the input files of each info in iteration order. Once the info's own key is found,
	 * every later id is marked for removal, so each group keeps the info of its earliest member.
	 * If the key does not appear in its own input list, nothing is marked for that entry. Removal
	 * happens after the loop to avoid a ConcurrentModificationException.
	 */
	private Map<String, AssociationInformation> mergeGroups(Set<String> dpIds,
			Map<String, AssociationInformation> infos) {
		Set<String> toBeRemoved = new HashSet<String>();
		for (Entry<String, AssociationInformation> entry : infos.entrySet()) {
			Set<String> currentInputFiles = entry.getValue()
					.getInputFiles().keySet();
			Iterator<String> it = currentInputFiles.iterator();
			// initialize to the first element having same name or to the end
			while (it.hasNext()) {
				if (it.next().equals(entry.getKey())) {
					break;
				}
			}
			// now mark all elements after the initial will be removed
			while (it.hasNext()) {
				String dpId = it.next();
				// adding all the keys except the original used for the XML!!!
				if (!dpId.equals(entry.getKey())) {
					toBeRemoved.add(dpId);
				}
			}
		}
		
		// now actually remove them
		for (String dpId : toBeRemoved) {
			infos.remove(dpId);
		}
		
		return infos;
	}

	/**
	 * Drops every info whose input files share no id with dpIds. An info with an empty input list
	 * is always dropped.
	 */
	private Map<String, AssociationInformation> removeAugmentedGroups(
			SortedSet<String> dpIds, Map<String, AssociationInformation> infos) {
		Set<String> toBeRemoved = new HashSet<String>();
		for (Entry<String, AssociationInformation> entry : infos.entrySet()) {
			Set<String> currentInputFiles = entry.getValue()
					.getInputFiles().keySet();
			Iterator<String> it = currentInputFiles.iterator();
			boolean containsInputFile = false;
			while (it.hasNext()) {
				String dpId = it.next();
				if (dpIds.contains(dpId)) {
					containsInputFile = true;
					break;
				}
			}
			if (!containsInputFile) {
				toBeRemoved.add(entry.getKey());
			}
		}
		for (String dpId : toBeRemoved) {
			logger
					.debug("The following generated XML does not contain any input file and will be removed: "
							+ dpId);
			infos.remove(dpId);
		}
		return infos;
	}

	/**
	 * A DAOException for any prefix aborts the whole batch, and only its message is kept. Results
	 * of prefixes already evaluated are discarded.
	 */
	private AssociationResult associate(
			Map<String, Set<OCAFile>> dpPrefixOCAFilesMap, CalSelectorMode mode)
			throws ServiceException {

		AssociationResult associations = new AssociationResult();
		// for each set of OCAfiles do the relative association
		for (String dpPrefix : dpPrefixOCAFilesMap.keySet()) {

			try {
				// obtain the relative Instrument Specific CalSelector
				AssociationResult res = getISCS(dpPrefix).evaluateOcaRules(
						dpPrefixOCAFilesMap.get(dpPrefix), mode);
				associations.add(res);
				
			} catch (DAOException e) {
				throw new ServiceException(e.getMessage());
			}
		}

		return associations;
	}

	private Map<String, Set<OCAFile>> groupFiles(SortedSet<String> dpIds,
			SortedMap<String, String> notAssociatedFiles, SortedMap<String, String> techErrorFiles) {
		logger.debug("organize input files by instrument");
		// group by instrument
		Map<String, Set<String>> dpPrefixFilesMap = new HashMap<String, Set<String>>();
		for (String dpId : dpIds) {
			String dpPrefix = Util.extractDpPrefix(dpId);
			Set<String> dpPrefixFiles = dpPrefixFilesMap.get(dpPrefix);
			// Files are bucketed by the prefix that Util.extractDpPrefix returns. The bucket is
			// put back on every iteration, which is harmless because it is the same set.
			if (dpPrefixFiles == null) {
				dpPrefixFiles = new HashSet<String>();
			}

			dpPrefixFiles.add(dpId);
			dpPrefixFilesMap.put(dpPrefix, dpPrefixFiles);
		}
		logger.debug("files organized");

		// create an OCAFile object starting from each fits file
		// aggregate them by instrument to do all the needed files at once
		
		Map<String, Set<OCAFile>> dpPrefixOCAFilesMap = new HashMap<String, Set<OCAFile>>();

		for (String dpPrefix : dpPrefixFilesMap.keySet()) {
			Set<String> inFiles = dpPrefixFilesMap.get(dpPrefix);
			try {
				InstrumentSpecificCalSelector iscs = getISCS(dpPrefix);
				
				// If createOCAFiles throws, every file of this prefix is a technical error. The set
				// stays empty, so they are also listed as UNKNOWN_CATEGORY below.
				Set<OCAFile> ocaFiles = Collections.emptySet();
				try {
					int count = 1;
					for (String file : inFiles) {
						logger.debug("Original input file " + count++ + ": "
								+ file);
					}
					ocaFiles = iscs.createOCAFiles(inFiles);
					count = 1;
					for (OCAFile ocaFile : ocaFiles) {
						logger.debug("Extended input file " + count++ + ": "
								+ ocaFile.getDpId());
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					for (String inFile : inFiles) {
						techErrorFiles.put(inFile, Constants.UNKNOWN_CATEGORY);
					}
				}
				SortedSet<String> generatedFiles = new TreeSet<String>();
				for (OCAFile ocaFile : ocaFiles) {
					try{
						generatedFiles.add(ocaFile.getDpId());
					}
					catch(Exception e){
						logger.error(e);
					}
				}
				
				// An input id counts as found only if createOCAFiles returned an OCAFile with the
				// same dp id. Extra files it added are kept but are never reported as missing.
				for (String inFile : inFiles) {
					if (!generatedFiles.contains(inFile)) {
						logger.info("No info found in the IST for dp id "
								+ inFile);
						notAssociatedFiles.put(inFile, Constants.UNKNOWN_CATEGORY);
					}

				}
				// keep only the instruments that produced some files
				if (ocaFiles.size() > 0)
					dpPrefixOCAFilesMap.put(dpPrefix, ocaFiles);
				
			} catch (DAOException e) {
				for (String inFile : inFiles) {
					logger.info("No IST found for dp id " + inFile);
					notAssociatedFiles.put(inFile, Constants.UNKNOWN_CATEGORY);
				}
			}
		}
		return dpPrefixOCAFilesMap;
	}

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
	public Map<OCAFile, Set<OCAFile>> organize(String dpPrefix, List<String> templates)
			throws ServiceException {
		// The TreeMap key order comes from OCAFile.compareTo. Ties are broken by PRO.CATG, then
		// pipefile, then PRO.EXT, so distinct products of the same file are not merged into one
		// key. If a keyword is missing, the tie stays 0 and the later put replaces the earlier
		// one. The loop below sets PRO.CATG and PRO.EXT before any insert.
		Comparator<OCAFile> comparator = new Comparator<OCAFile>() {
		@Override
		public int compare(OCAFile o1, OCAFile o2) {
			int cmp = o1.compareTo(o2);
			if(cmp==0){
			 try{
				if(o1.getProCatg().compareTo(o2.getProCatg())==0) {
						if(o1.getPipefile().compareTo(o2.getPipefile())==0) {
							return o1.getProductExtension().compareTo(o2.getProductExtension());
						}
						else {
							return o1.getPipefile().compareTo(o2.getPipefile());
						}
				}
				else {
					return o1.getProCatg().compareTo(o2.getProCatg());
					}
				}
				catch (KeywordNotFoundException | UndefinedValueException e) {
					// exceptional case in which a PRO.CATG is not defined but this is a product
					// we should not enter here!
					}
			}
			return cmp;
			}
		};
		
		Map<OCAFile, Set<OCAFile>> res = new TreeMap<OCAFile, Set<OCAFile>>(comparator);
		
		try {
			String rawTable = columnMetadataDAO.getISTRawNameByDpPrefix(dpPrefix);
			// The IN list has one placeholder per template. For 3 templates it reads "?,?,?". An
			// empty list yields "?" with no arguments, and the resulting failure surfaces as a
			// ServiceException.
			String query = "SELECT dp_id FROM " + rawTable + " WHERE tpl_start IN ("
					+ StringUtils.repeat("?,", templates.size() - 1) + "?)";
			// Return the list of all files of the template instances so far defined
			List<String> inputDpIds = jdbcTemplate.queryForList(query, templates.toArray(),
					String.class);

			// prepare the OCAFiles to be handed over to the selector
			Set<OCAFile> inputOCAFiles = new HashSet<OCAFile>(getISCS(dpPrefix)
					.createOCAFiles(new HashSet<String>(inputDpIds)));

			// evaluate the rules
			List<AssociationBlock> abs = getISCS(dpPrefix)
					.organize(inputOCAFiles);
			// First collects the extensions already used in the block, so generated names do not
			// collide with them.
			for (AssociationBlock ab : abs) {
				Set<String> productExtensions = new HashSet<String>();
				int extIndex = 0;
				for (OCAFile prod : ab.getProductFiles()) {
					try {
						productExtensions.add(prod.getProductExtension());
					} catch (KeywordNotFoundException | UndefinedValueException e) {
						// this is the case in which the PRO.EXT keyword is not defined,
						// thus we keep iterating over other products 
					}
					
				}
				for (OCAFile prod : ab.getProductFiles()) {
					try {
						prod.getProCatg();
					} catch (KeywordNotFoundException | UndefinedValueException e) {
						prod.setCard(OCAFile.PRO_CATG, "UNDEFINED");
					}
					try {
						prod.getProductExtension();
					} catch (KeywordNotFoundException | UndefinedValueException e) {
						// assign the first free extension name within the block
						while(!productExtensions.add(String.format("%04d.fits",extIndex))){
							extIndex++;
						}
						prod.setCard(OCAFile.PRO_EXT, String.format("%04d.fits",extIndex));
					}
					res.put(prod,
							new HashSet<OCAFile>(Arrays.asList(ab.getInputFiles())));
				}
			}

		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}

		return res;
	}

	/**
	 * One InstrumentSpecificCalSelector is cached per prefix in a plain HashMap with no
	 * synchronization. Its rule cache is cleared on every lookup, so each call starts with fresh
	 * rules.
	 */
	private InstrumentSpecificCalSelector getISCS(String dpPrefix) throws DAOException {
		// get the relative ISCS from the map, create a new one if missing
		InstrumentSpecificCalSelector iscs = instrumentSpecificCalSelectors
				.get(dpPrefix);
		if (iscs == null) {
			// we need to create one
			String rawTable = columnMetadataDAO.getISTRawNameByDpPrefix(dpPrefix);
			String productsTable = columnMetadataDAO.getISTProductNameByDpPrefix(dpPrefix);
			List<ColumnMetadata> rawMetadata = columnMetadataDAO.getISTRawColumnMetadataByDpPrefix(dpPrefix);
			List<ColumnMetadata> productMetadata = columnMetadataDAO.getISTProductColumnMetadataByDpPrefix(dpPrefix);
			iscs = new InstrumentSpecificCalSelector(dpPrefix, rulesDAO,
					qcFilesDAO, rawTable, productsTable, rawMetadata, productMetadata, jdbcTemplate, parallelize, ignoreCertification);
			instrumentSpecificCalSelectors.put(dpPrefix, iscs);
		}
		
		// ensure the cache of the rules is actually clear
		iscs.clearCache();
		
		// return it
		return iscs;
	}
	
	@Override
	public List<String> getTemplates(String dpPrefix, double startMjdObs,
			double stopMjdObs) throws ServiceException {
		try {
			String rawtable = columnMetadataDAO.getISTRawNameByDpPrefix(dpPrefix);
			// The raw table name is put directly into the SQL text. The MJD bounds are bound as
			// parameters, and BETWEEN includes both ends.
			String query = "SELECT DISTINCT tpl_start FROM " + rawtable
					+ " WHERE tpl_start IS NOT NULL AND mjd_obs BETWEEN ? AND ?";
			return jdbcTemplate.queryForList(query, new Object[] { startMjdObs,
					stopMjdObs }, String.class);
		} catch (DAOException e) {
			throw new ServiceException(e);
		}
	}
}
