/*
 * Selects calibration files for one instrument's raw input files by applying OCA rules that are
 * looked up per observation date. The public evaluateOcaRules groups inputs by the rules set whose
 * range holds each file's MJD and parses each set. It then classifies the files, organizes them
 * into association blocks and runs each block's action as SQL selects on the raw and products
 * tables through worker tasks. In Raw2Raw mode, associated products of a product category are
 * traced back through provenance and their inputs are associated again, down to MAX_ITERATIONS
 * levels. Three instance caches persist across calls until clearCache, and the column lists and
 * keyword mappings rebuilt per rules set are read later by execAction. organize is a separate
 * entry point that only classifies, organizes and associates with the parser.
 */
package org.renvivel.calselector.util;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.renvivel.bet.qcdb.dal.QCFilesDAO;
import org.renvivel.bet.qcdb.domain.ColumnMetadata;
import org.renvivel.calselector.dal.OCARulesDAO;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.domain.AssociationResult;
import org.renvivel.calselector.domain.AssociationStatistics;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.calselector.service.ServiceException;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.backend.SelectionBlock;
import org.renvivel.oca.backend.SelectionBlock.MatchType;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.TypeDeterminationException;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.Node;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.OcaParserVisitor;
import org.renvivel.oca.parser.OcaVisitorState;
import org.renvivel.oca.parser.SelectAssociateState;
import org.renvivel.oca.parser.SqlVisitor;
import org.renvivel.oca.util.OcaUtil;
import org.springframework.jdbc.core.JdbcTemplate;

public class InstrumentSpecificCalSelector {
	
	/**
	 * Holds classified OCAFile objects keyed by the (DP_ID, alias) pair; a file whose alias cannot
	 * be read uses null as the alias part. Entries stay until clearCache, so later calls get back
	 * the same objects.
	 */
	Map<Map.Entry<String, String>, OCAFile> alreadyClassifiedCache = new HashMap<Map.Entry<String, String>, OCAFile>();
	/**
	 * DP_IDs of associated files that were found to need no further organization;
	 * recursivelyEvaluateOCARules drops inputs listed here before organizing, and the set is
	 * emptied only by clearCache.
	 */
	Set<String> notToBeOrganizedCache = new HashSet<String>();
	
	private static Logger logger = Logger.getLogger(InstrumentSpecificCalSelector.class);
	
	private String instrument;
	private OCARulesDAO rulesDAO;
	private QCFilesDAO qcFilesDAO;
	
	private String istRaw;
	private String istProducts;
	
	private List<ColumnMetadata> rawMetadata;
	private List<ColumnMetadata> productsMetadata;
	
	/**
	 * Comma-separated SELECT column lists, rebuilt for each rules set in the public
	 * evaluateOcaRules and handed to the association tasks by execAction.
	 */
	private StringBuffer requiredRawColumns;
	private StringBuffer requiredProductsColumns;
	
	/**
	 * Map each full keyword to its table column; SqlVisitor uses them to turn rule keywords into
	 * columns. They are also rebuilt per rules set.
	 */
	private Map<String, String> rawFilesMappings;
	private Map<String, String> productsFilesMappings;
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * parallelize decides how execAction runs selects: one task per select statement on a cached
	 * pool, or exactly two tasks (raw and products) on a fixed pool of two threads.
	 */
	private boolean parallelize;
	private boolean ignoreCertification;
	
	/**
	 * Replaced at the start of each public evaluateOcaRules or organize call; the private helpers
	 * only increment its counters, so the logged figures cover one call.
	 */
	private AssociationStatistics statistics = new AssociationStatistics(); 
	
	/**
	 * Depth budget for recursivelyEvaluateOCARules. A call whose levels equals this value is the
	 * top level, where only blocks holding original inputs are kept and only original inputs
	 * choose the result key.
	 */
	private final int MAX_ITERATIONS = 10;
	
	private ExecutorService executor;
	private ExecutorCompletionService<Boolean> completionService;
	
	/**
	 * Key for calibratedFiles: a block's association is reused when the parsed rules (compared
	 * with ASTStart.equals), the exemplar DP_ID, the exemplar's do class and its alias all match.
	 * Equality also requires the same outer selector, so keys from different selectors never
	 * match.
	 */
	private class RulesAndFiles {
		public ASTStart rules;
		public String exemplar;
		public String type;
		public String alias;
		
		public RulesAndFiles(ASTStart rules, String exemplar, String type, String alias) {
			this.rules = rules;
			this.exemplar = exemplar;
			this.type = type;
			this.alias = alias;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((exemplar == null) ? 0 : exemplar.hashCode());
			result = prime * result + ((rules == null) ? 0 : rules.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			result = prime * result + ((alias == null) ? 0 : alias.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RulesAndFiles other = (RulesAndFiles) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (exemplar == null) {
				if (other.exemplar != null)
					return false;
			} else if (!exemplar.equals(other.exemplar))
				return false;
			if (rules == null) {
				if (other.rules != null)
					return false;
			} else if (!rules.equals(other.rules))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			if (alias == null) {
				if (other.alias != null)
					return false;
			} else if (!alias.equals(other.alias))
				return false;
			return true;
		}

		private InstrumentSpecificCalSelector getOuterType() {
			return InstrumentSpecificCalSelector.this;
		}
	}
	
	/**
	 * Keeps insertion order. It is not trimmed entry by entry: the public evaluateOcaRules empties
	 * it completely at the start of a call once it holds more than MAX_CACHED_CALIBS blocks, so it
	 * can grow past the limit within one call.
	 */
	private Map<RulesAndFiles, AssociationBlock> calibratedFiles = new LinkedHashMap<>();
	private int MAX_CACHED_CALIBS = 1000;
	
	/**
	 * Meta card that marks a file as one of the caller's own inputs, with the value "T", as
	 * opposed to files reached through provenance.
	 */
	private static final String CALSEL_INPUT="CALSEL.INPUT";

	public InstrumentSpecificCalSelector(String instrument, OCARulesDAO rulesDAO, QCFilesDAO qcFilesDAO, String istRaw, String istProducts, List<ColumnMetadata> rawMetadata, List<ColumnMetadata> productsMetadata, JdbcTemplate jdbcTemplate, boolean parallelize, boolean ignoreCertification) 
	{
		this.instrument = instrument;
		this.rulesDAO = rulesDAO;
		this.qcFilesDAO = qcFilesDAO;
		this.istRaw = istRaw;
		this.istProducts = istProducts;
		this.rawMetadata = rawMetadata;
		this.productsMetadata = productsMetadata;
		this.jdbcTemplate = jdbcTemplate;
		this.parallelize = parallelize;
		this.ignoreCertification = ignoreCertification;
		if (parallelize)
			executor = Executors.newCachedThreadPool();
		else
			executor = Executors.newFixedThreadPool(2);
		// This completion service is replaced by a fresh one for every block in execAction, so
		// only the executor is really shared.
		completionService = new ExecutorCompletionService<>(executor);
	}
	
	/**
	 * Builds OCAFiles from raw-table rows selected by DP_ID and gives the original-input mark to
	 * each file whose DP_ID was requested. A null or empty set returns an empty immutable set
	 * without querying.
	 */
	public Set<OCAFile> createOCAFiles(Set<String> dpIds) throws SQLException, TypeDeterminationException, KeywordNotFoundException, UndefinedValueException {
		logger.debug("createOCAFiles <<");
		if (dpIds == null || dpIds.size() == 0) return Collections.emptySet();
		final int CHUNK_SIZE = 100;
		List<Map<String, Object>> list = new ArrayList<>();
		Iterator<String> it = dpIds.iterator();
		// The number of chunks is ceil(size / CHUNK_SIZE); for example 250 ids give 3 queries of
		// 100, 100 and 50 placeholders. Null ids are skipped but still count toward that total, so
		// a chunk that finds no id left is not run.
		for (int chunk = 0; chunk < (dpIds.size() - 1) / CHUNK_SIZE + 1; chunk++){
			StringBuffer query = new StringBuffer();
			query.append("SELECT * FROM ").append(istRaw);
			query.append(" WHERE dp_id IN (");
			List<String> parameters = new ArrayList<>();
			int currentChunksize = 0;
			while (it.hasNext()) {
				String dpId = it.next();
				if (dpId == null) continue;
				query.append("?,");
				parameters.add(dpId);
				if (++currentChunksize == CHUNK_SIZE) break;
			}
			if (parameters.isEmpty()) break;
			// Turns the trailing comma into the closing parenthesis, for example "?,?," into
			// "?,?)". The break above guarantees at least one placeholder exists here.
			query.replace(query.length() - 1, query.length(), ")");
			List<Map<String, Object>> tempList = jdbcTemplate.queryForList(query.toString(), parameters.toArray());      
			list.addAll(tempList);
		}

		Set<OCAFile> ocaFiles = Util.convertToOCAFiles(list, rawMetadata);
		// The mark is what lets the top recursion level of evaluateOcaRules keep only the blocks
		// built around these files; the recursive pass also marks the provenance files it loads
		// through this method.
		for (OCAFile f: ocaFiles) {
			if (dpIds.contains(f.getDpId()))
				setOriginalInput(f);
		}

		logger.debug("createOCAFiles >>");
		return ocaFiles; 
	}
	
	/**
	 * Empties all three caches. Later calls would otherwise reuse classifications, associations
	 * and the no-further-organization set, none of which are dropped entry by entry.
	 */
	public void clearCache() {
		alreadyClassifiedCache.clear();
		calibratedFiles.clear();
		notToBeOrganizedCache.clear();
	}
	
	/**
	 * Returns, per rules set, association information keyed by input DP_ID, together with two
	 * sorted maps of DP_ID to category: files with no association and files with technical errors.
	 * Any exception is wrapped in a ServiceException.
	 */
	public AssociationResult evaluateOcaRules(Set<OCAFile> inputFiles, CalSelectorMode mode) throws ServiceException {
		String thisMethod = "evaluateOcaRules()";
		logger.trace(thisMethod);
		if (calibratedFiles.size() > MAX_CACHED_CALIBS) {
			logger.debug("Too many cached calibrations, clearing cache");
			calibratedFiles.clear();
		}
		statistics = new AssociationStatistics();
		SortedMap<String, String> notAssociatedFiles = new TreeMap<String, String>();
		SortedMap<String, String> techErrorFiles = new TreeMap<String, String>();
		
		try {
			// 1. Retrieve the OCA rules that are applicable to the inputFiles
			Set<Timestamp> dates = new HashSet<>();;
			for (OCAFile iFile : inputFiles) {
				dates.add(Util.fromMjd(iFile.getMjdObs().doubleValue()));
			}
			logger.debug("retrieve rules from db");
			List<RulesObject> rulesList = rulesDAO.get(instrument, dates);
			// With no rules, every input is reported as unassociated here. rulesMap then stays
			// empty, so each file is reported again below with the same key and value, which
			// changes nothing.
			if (rulesList.size() == 0) {
				logger.error("No OCA rules found for the given file set for instrument " + instrument);
				for (OCAFile f : inputFiles) {
					notAssociatedFiles.put(f.getDpId(), Constants.UNKNOWN_CATEGORY);
				}
			} else {
				logger.debug("rules retrieved");
			}
			
			Map<RulesObject, Set<OCAFile>> rulesMap = new HashMap<>();
			for (RulesObject ro : rulesList) rulesMap.put(ro, new HashSet<OCAFile>());
			
			// Each file goes to the first rules set whose range contains its MJD. A second match
			// removes the file from every set and reports it as a technical error, so the
			// unspecified HashMap order does not decide where it ends up. A third match takes the
			// same error branch, because rulesFound stays true.
			for (OCAFile iFile : inputFiles) {
				boolean rulesFound = false;

				for (RulesObject ro : rulesMap.keySet()) {
					if (ro.contains(iFile.getMjdObs().doubleValue())) {
						if (rulesFound) {
							logger.error("More than one set of OCA rules match the following file: " + iFile.getDpId());
							techErrorFiles.put(iFile.getDpId(), Constants.UNKNOWN_CATEGORY);
							for (Set<OCAFile> files : rulesMap.values()) {
								files.remove(iFile);
							}
						} else {
							rulesMap.get(ro).add(iFile);
							rulesFound = true;
						}
					}
				}
				if (!rulesFound) {
					logger.error("No OCA rules found for file " + iFile.getDpId());
					notAssociatedFiles.put(iFile.getDpId(), Constants.UNKNOWN_CATEGORY);
				}
			}
			
			Map<String, AssociationInformation> allInfos = new HashMap<>();
			// For each rules set, one pass parses the rule text, derives the product categories
			// and builds columns and mappings. It then evaluates the files, adds empty infos for
			// uncovered files and separates the technical errors.
			for (RulesObject ro : rulesMap.keySet()) {
				OcaParser parser = new OcaParser(new StringReader(ro.getRules().toString()));
				ASTStart parsedRules;
				parsedRules = parser.Start();

				List<String> productCategories = OcaUtil.findProductCategories(parsedRules);

				// Takes raw columns whose short keyword appears in the rules' keyword corpus, plus
				// the DP_ID column. A comma follows a chosen column whenever any metadata follows,
				// even unchosen metadata, so a trailing comma is trimmed afterwards; for example,
				// chosen A then unchosen B gives "A," and then "A". charAt on an empty buffer
				// throws, so at least one column must be chosen.
				requiredRawColumns = new StringBuffer();
				for (Iterator<ColumnMetadata> it = rawMetadata.iterator();it.hasNext();) { 
					ColumnMetadata md = it.next();
					if (parsedRules.getKeywordCorpus().contains(md.getShortKeyword())||md.getColumn().equals(Constants.DP_ID)) {
						requiredRawColumns.append(md.getColumn());
						if (it.hasNext()) requiredRawColumns.append(",");
					}
				}
				if (requiredRawColumns.charAt(requiredRawColumns.length() - 1) == ',') requiredRawColumns.deleteCharAt(requiredRawColumns.length() - 1);

				requiredProductsColumns = new StringBuffer();
				for (Iterator<ColumnMetadata> it = productsMetadata.iterator();it.hasNext();) { 
					ColumnMetadata md = it.next();
					// The product list also always takes the certification keyword column, whose
					// card the certification checks read later.
					if (parsedRules.getKeywordCorpus().contains(md.getShortKeyword()) || md.getShortKeyword().equals(Constants.CERTIFIED_KW)||md.getColumn().equals(Constants.DP_ID)) {
						requiredProductsColumns.append(md.getColumn());
						if (it.hasNext()) requiredProductsColumns.append(",");
					}
				}
				if (requiredProductsColumns.charAt(requiredProductsColumns.length() - 1) == ',') requiredProductsColumns.deleteCharAt(requiredProductsColumns.length() - 1);
				
				// Keyed by the full keyword rather than the short one; if two columns share a
				// keyword, the later one wins.
				rawFilesMappings = new HashMap<>();
				for (ColumnMetadata col : rawMetadata) {
					rawFilesMappings.put(col.getKeyword(), col.getColumn());
				}
				
				productsFilesMappings = new HashMap<>();
				for (ColumnMetadata col : productsMetadata) {
					productsFilesMappings.put(col.getKeyword(), col.getColumn());
				}

				Set<OCAFile> instruInputFiles = rulesMap.get(ro);
				Map<String, AssociationInformation> infos = new HashMap<>();
				// Files are classified first so that the FORCE.RAW2RAW meta card is read from the
				// classified objects. A true card sends the file through Raw2Raw; a false, missing
				// (null unboxing throws) or non-Boolean card sends it through Raw2Master. Both
				// result maps are merged into infos, and on a shared key the Raw2Raw entry
				// overwrites.
				if (mode == CalSelectorMode.Raw2Master) {
					Set<OCAFile> r2mInputfiles = new HashSet<>();
					Set<OCAFile> r2rInputfiles = new HashSet<>();
					instruInputFiles = cachedClassify(parsedRules, instruInputFiles);
					for (OCAFile f : instruInputFiles) {
						try {
							Boolean forceRaw2Raw = (Boolean) f.getMetaCards().get("FORCE.RAW2RAW");
							if (forceRaw2Raw) {
								r2rInputfiles.add(f);
							} else {
								r2mInputfiles.add(f);
							}
						} catch (Exception e) {
							r2mInputfiles.add(f);
						}
					}
					Map<String, AssociationInformation> tempInfos = recursivelyEvaluateOCARules(parsedRules, r2mInputfiles.toArray(new OCAFile[0]), CalSelectorMode.Raw2Master, productCategories, MAX_ITERATIONS);
					for (AssociationInformation info : tempInfos.values()) info.setMode(CalSelectorMode.Raw2Master);
					infos.putAll(tempInfos);
					tempInfos = recursivelyEvaluateOCARules(parsedRules, r2rInputfiles.toArray(new OCAFile[0]), CalSelectorMode.Raw2Raw, productCategories, MAX_ITERATIONS);
					for (AssociationInformation info : tempInfos.values()) info.setMode(CalSelectorMode.Raw2Raw);
					infos.putAll(tempInfos);
				} else {
					// In every mode other than Raw2Master, the results are tagged Raw2Raw whatever
					// mode was passed.
					Map<String, AssociationInformation> tempInfos = recursivelyEvaluateOCARules(parsedRules, instruInputFiles.toArray(new OCAFile[0]), mode, productCategories, MAX_ITERATIONS);
					for (AssociationInformation info : tempInfos.values()) info.setMode(CalSelectorMode.Raw2Raw);
					infos.putAll(tempInfos);
				}
				
				
				// Input files not covered by any association get an empty association information
				List<String> iFiles = new ArrayList<String>();
				for (AssociationInformation info : infos.values()) iFiles.addAll(info.getInputFiles().keySet());			
				
				// An input file that appears in no info is classified and given an empty info with
				// FILE_NOT_SUPPORTED_MSG. Its category is the do class, or else a combination of
				// DPR.CATG and DPR.TYPE: catg X with type Y gives "X_Y", only one gives that one,
				// and neither gives UNKNOWN_CATEGORY.
				for (Iterator<OCAFile> itFile = instruInputFiles.iterator(); itFile.hasNext(); ) {
					OCAFile f = itFile.next();
					String dpId = f.getDpId();
					if (!iFiles.contains(dpId)) {
						// Uses the array overload; on a cache hit, this returns the object
						// classified earlier rather than a new classification of f.
						f = cachedClassify(parsedRules, new OCAFile[]{f})[0];
						
						String category;
						try {
							category = f.getDoClass();
						} catch (Exception eE1) {
							String type = null;
							try {
								type = f.getKeywordValue("DPR.TYPE");
							} catch (Exception eTYPE) {
								type = null;
							}
							String catg = null;
							try {
								catg = f.getDprCatg();
							} catch (Exception eCATG) {
								catg = null;
							}
							if (type == null && catg == null) {
								category = Constants.UNKNOWN_CATEGORY;
							} else if (type == null){
								category = catg;
							} else if (catg == null){
								category = type;
							} else {
								category = catg + "_" + type;
							}
						}
						
						try {
							// If the empty info cannot be built, the file is left out of infos,
							// and the final pass below then reports it as not associated.
							AssociationInformation info = Util.createEmptyInfo(dpId, category, Constants.FILE_NOT_SUPPORTED_MSG);
							infos.put(dpId, info);
						} catch (Exception eE2) {
							// Cannot do anything here other than that.
						}
					}
				}
				
				// Run through the array, find the errors and remove them
				Iterator<Map.Entry<String, AssociationInformation>> infoIt = infos.entrySet().iterator();
				while (infoIt.hasNext()) {
					Map.Entry<String, AssociationInformation> entry = infoIt.next();
					// An entry whose messages hold TECH_ERROR_MSG leaves infos and is reported as
					// a technical error. Its category is the first value of the entry's
					// input-files map.
					if (entry.getValue().getAllMessages().contains(Constants.TECH_ERROR_MSG)) {
						infoIt.remove();
						techErrorFiles.put(entry.getKey(), entry.getValue().getInputFiles().values().iterator().next());
					} else {
						// Otherwise the entry is certified only if every association is auxiliary
						// or certified. For example, an uncertified auxiliary one plus a certified
						// one gives true. This overwrites the certification set during recursion.
						boolean certified = true;
						for (AssociationInformation i : entry.getValue().getAssociations()) {
							 certified &= i.isAuxiliary() || i.getCertified();
						}
						entry.getValue().setCertified(certified);
					}
				}
				allInfos.putAll(infos);
			}

				
			// Check if there are still valid input files that have not been associated
			for (OCAFile inputFile : inputFiles) {
				String inputDpId = inputFile.getDpId();
				boolean found = false;
				for (AssociationInformation info : allInfos.values()) {
					if (info.getMode() == null){
						if (mode == CalSelectorMode.Raw2Master) {
							info.setMode(CalSelectorMode.Raw2Master);
						} else if (mode == CalSelectorMode.Raw2Raw) {
							info.setMode(CalSelectorMode.Raw2Raw);
						}
					}
					if (info.getInputFiles().containsKey(inputDpId)) {
						found = true;
						break;
					}
				}
				// files already reported as technical errors are not reported again
				if (!found && !techErrorFiles.containsKey(inputDpId)) {
					notAssociatedFiles.put(inputDpId, Constants.UNKNOWN_CATEGORY);
				}
			}
			logger.info("Stats for " + instrument + ":" + statistics);
			// We are done: we create a special object containing the associations, the files w/o associations and the files with tech errors
			AssociationResult result = new AssociationResult();
			result.setInfos(allInfos);
			result.setFilesWithAssocNotFound(notAssociatedFiles);
			result.setFilesWithTechError(techErrorFiles);
			return result;
			
		} catch (Exception e) {
			// Wraps every failure, including ServiceExceptions raised by the helpers, in a new
			// ServiceException.
			throw new ServiceException(e);
		}
	}
		

	/**
	 * Classifies the files, organizes them into association blocks and, for each block, either
	 * reuses a cached association or runs its action's selects through SqlVisitor and execAction.
	 * The associated files are then classified and the block is cached. Returns the blocks in
	 * order, with cached blocks in place of new ones.
	 */
	private AssociationBlock[] evaluateOcaRules(ASTStart ocaRules, OCAFile[] inputFiles, boolean checkInputFiles, CalSelectorMode mode) throws ServiceException {
		String thisMethod = "evaluateOcaRules()";
		logger.trace(thisMethod);

		//Classify the input files using those rules
		List<AssociationBlock> assocBlocks;
		try {
			logger.debug("classify input files");
			inputFiles = cachedClassify(ocaRules, inputFiles);


			// Find the Association Blocks
			logger.debug("organize input files");
			// Copied into an ArrayList because Arrays.asList is fixed-size, and the loops below
			// remove and replace elements.
			assocBlocks = new ArrayList<>(Arrays.asList(ocaRules.organize(inputFiles)));

			if (assocBlocks.size() > inputFiles.length) {
				logger.warn("Too many association blocks generated by organization: " + inputFiles.length + " files, " + assocBlocks.size() + " association blocks");
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} 
		
		// Only the top recursion level passes true; deeper levels keep every block, since their
		// inputs come from provenance and carry no requirement to include an original input.
		if (checkInputFiles) {
			// We now remove from this list all ABs that do not contain at least
			// one of the original input files
			for (Iterator<AssociationBlock> it = assocBlocks.iterator(); it.hasNext();) {
				AssociationBlock ab = it.next();
				boolean containsInputFile = false;
				for (OCAFile f : ab.getInputFiles()) {
					if (isOriginalInput(f)) {
						containsInputFile = true;
						break;
					}
				}

				if (!containsInputFile) {
					logger.debug("The following AB does not contain any of the original input files and will be removed: " + ab.getABName());
					it.remove();
				}
			}
		}

		// One visitor serves all blocks. It is built from the mappings and table names that the
		// public evaluateOcaRules set for the current rules set.
		OcaParserVisitor visitor = new SqlVisitor(rawFilesMappings, productsFilesMappings, istRaw, istProducts);

		// For every Association Block, we find the associations
		logger.debug("run association");
		for (int i = 0; i < assocBlocks.size(); i++) {
			AssociationBlock ab = assocBlocks.get(i);
			statistics.totalAssociations++;
			RulesAndFiles raf = null;
			// Try to see if we haven't run the association in the past with the same input
			try {
				OCAFile ex = ab.getExemplar();
				String alias = null;
				try { alias = ex.getAlias(); } catch (Exception e) {};
				// If reading the exemplar's DP_ID or do class throws, raf stays null; the error is
				// only logged, and the block is evaluated but not cached.
				raf = new RulesAndFiles(ocaRules, ex.getDpId(), ex.getDoClass(), alias);

				AssociationBlock cachedAB = calibratedFiles.get(raf);
				if (cachedAB != null) {
					logger.debug("Reusing cached association for " + ab.getExemplar().getDpId());
					// Swapped in at the same index so that positions stay aligned. The cached
					// block object is shared with earlier results, so changes to it show in both.
					assocBlocks.remove(i);
					assocBlocks.add(i, cachedAB);
					statistics.cachedAssociations++;
					continue;
				}
				logger.debug("Not reusing cached association for " + ab.getExemplar().getDpId());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}

			// If this AB has never been associated before, we run the search and cache the results
			OcaVisitorState visitorState = new OcaVisitorState();
			visitorState.setExemplar(ab.getExemplar());
			visitorState.setInstrument(instrument);

			// Now we can execute the action
			Node actionRule = (Node) ocaRules.getAssociationRules().get(ab.getAction());
			// An action name with no rule marks the block invalid, and the block is not cached.
			if (actionRule == null) {
				logger.error(thisMethod + " - undefined action " + ab.getAction());
				ab.setValid(false);
			} else {
				try {
					long start = System.currentTimeMillis();
					// The visitor fills visitorState with select statements; execAction runs them
					// and adds the matching files to the block.
					actionRule.jjtAccept(visitor, visitorState);
					long t1 = System.currentTimeMillis();
					logger.debug("SQLVisitor execution time: " + (t1 - start) + "ms");
					
					execAction(ab, visitorState, mode);
					long t2 = System.currentTimeMillis();
					logger.debug("Action execution time: " + (t2 - t1) + "ms");
					
					ab.setAssociatedFiles(cachedClassify(ocaRules, ab.getAssociatedFiles()));
					long t3 = System.currentTimeMillis();
					logger.debug("Classification execution time: " + (t3 - t2) + "ms");
					
					// Only blocks whose action ran without error are cached. A failed block gets
					// TECH_ERROR_MSG, which later moves its files to the technical-error map.
					if (raf != null) {
						logger.trace("Adding cached calibration for " + raf.exemplar);
						calibratedFiles.put(raf, ab);
					} 

				} catch (Exception e) {
					logger.error("An error occurred while processing AB " + ab.getABName());
					logger.error("Error message follows: " + e.getMessage());
					ab.getMessages().add(Constants.TECH_ERROR_MSG);
					ab.setValid(false);
				}
			}
		}

		return assocBlocks.toArray(new AssociationBlock[0]);
	} 
	
	
	/**
	 * Classifies a new OCAFile constructed from each input, leaving the inputs themselves
	 * untouched, and caches it under (DP_ID, alias). On a hit, the cached object is returned and
	 * the passed file, including any card set on it since, is not used. The result has the same
	 * length and order as the input.
	 */
	private OCAFile[] cachedClassify(ASTStart ocaRules, OCAFile[] inputFiles) throws Exception {
		// The cache is keyed by (DPID, alias); check it first
		OCAFile[] res = new OCAFile[inputFiles.length];
		for (int i = 0; i < inputFiles.length; i++) {
			statistics.totalClassifiedFiles++;
			OCAFile f = inputFiles[i];
			String dpId = f.getDpId();
			String alias = null;
			try {
				alias = f.getAlias();
			} catch (Exception e) {}
			
			
			Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(dpId, alias);
			if (!alreadyClassifiedCache.containsKey(entry)) {
				OCAFile newFile = new OCAFile(f);
				ocaRules.classify(new OCAFile[]{newFile});
				alreadyClassifiedCache.put(entry, newFile);
				res[i] = newFile;
			} else {
				res[i] = alreadyClassifiedCache.get(entry);
				logger.debug(f.getDpId() + " already classified");
				statistics.cachedClassifiedFiles++;
			}
		}
		
		return res;
	}
	
	/**
	 * Equal cache keys map to the same object, so the returned set can be smaller than the input
	 * set.
	 */
	private Set<OCAFile> cachedClassify(ASTStart ocaRules, Set<OCAFile> inputFiles) throws Exception {
		OCAFile[] array = cachedClassify(ocaRules, inputFiles.toArray(new OCAFile[0]));
		return new HashSet<OCAFile>(Arrays.asList(array));
	}
		
	
	/**
	 * Runs a block's select statements, routing each one by comparing its data source with the raw
	 * and products table names. Returns normally only when every task reports true; a timeout, a
	 * false result or an unknown data source throws.
	 */
	protected void execAction(AssociationBlock ab, OcaVisitorState visitorState, CalSelectorMode mode) throws Exception {
		logger.debug("'" + visitorState.getAction() + "', containing " + visitorState.getSelects().length + " select statements");
		
		// mjdRef stays 0 when the exemplar's MJD cannot be read; the tasks receive it as their
		// reference date.
		double mjdRef = 0;
		try {
			mjdRef = visitorState.getExemplar().getMjdObs().doubleValue();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		// Each block takes its results from a completion service of its own, so the tasks that a
		// failed or timed out block leaves behind are never taken as results of the next one.
		completionService = new ExecutorCompletionService<>(executor);

		// Create a thread for each select statements, in order to parallelize the
		// associations.
		List<SelectAssociateState> selects;
		// Parallel path: one task per select statement, then as many results as selects are taken.
		// take() waits with no time limit; a null result counts as a timeout, and any false result
		// fails the block after all results are collected.
		if (parallelize) {
			for (int i = 0; i < visitorState.getSelects().length; i++) {
				SelectAssociateState state = visitorState.getSelects()[i];
				selects = new ArrayList<>();
				if (state.getDataSource().equals(istRaw)) {
					selects.add(state);
					RawAssociationThread associationThread = new RawAssociationThread(ab, mjdRef, selects, requiredRawColumns.toString(), rawMetadata, jdbcTemplate);
					completionService.submit(associationThread);
				} else if (state.getDataSource().equals(istProducts)){
					selects.add(state);
					MasterAssociationThread associationThread = new MasterAssociationThread(ab, mjdRef, selects,requiredProductsColumns.toString(), productsMetadata, jdbcTemplate, mode, ignoreCertification);
					completionService.submit(associationThread);
				}  else {
					throw new Exception("Unsupported data source: " + state.getDataSource());
				} 
			}
			boolean res = true;
			for (int i = 0; i < visitorState.getSelects().length; ++i) {
				Boolean tempRes = completionService.take().get();
				if (tempRes == null) {
					throw new Exception("The association thread timed out, there might be some problems at the db level");
				} else {
					res = res & tempRes;
				}
			}
			if (res) {
				return;
			} else {
				throw new Exception("The association thread did not succeed, check the logs for more informations");
			}


		} else {

			// Sequential path: always exactly two tasks, one per table, even when one of the
			// select lists is empty.
			List<SelectAssociateState> rawSelects = new ArrayList<>();
			List<SelectAssociateState> masterSelects = new ArrayList<>();
			for (int i = 0; i < visitorState.getSelects().length; i++) {
				SelectAssociateState state = visitorState.getSelects()[i];
				if (state.getDataSource().equals(istRaw)) {
					rawSelects.add(state);
				} else if (state.getDataSource().equals(istProducts)){
					masterSelects.add(state);				
				} else {
					throw new Exception("Unsupported data source: " + state.getDataSource());
				}
			}
			RawAssociationThread rawAssociationThread = new RawAssociationThread(ab, mjdRef, rawSelects,requiredRawColumns.toString(), rawMetadata, jdbcTemplate);
			MasterAssociationThread masterAssociationThread = new MasterAssociationThread(ab, mjdRef, masterSelects,requiredProductsColumns.toString(), productsMetadata, jdbcTemplate, mode, ignoreCertification);
			completionService.submit(rawAssociationThread);
			completionService.submit(masterAssociationThread);

			// Each poll waits up to the JDBC query timeout in seconds, so a timeout of 30 allows
			// up to 60 seconds in all. A zero or negative timeout makes poll return only tasks
			// that are already done.
			Future<Boolean> firstFuture = completionService.poll(jdbcTemplate.getQueryTimeout(), TimeUnit.SECONDS);
			Future<Boolean> secondFuture = completionService.poll(jdbcTemplate.getQueryTimeout(), TimeUnit.SECONDS);
			
			if(firstFuture == null || secondFuture == null){
				throw new Exception("The association thread timed out, there might be some problems at the db level");
			} else {
				// && skips the second get when the first task reported false.
				Boolean res = firstFuture.get() && secondFuture.get();
				if(res) return;
				else{
					throw new Exception("The association thread did not succeed, check the logs for more informations");
				}
			}
		}
	}
	
	/**
	 * Returns one AssociationInformation per association block, keyed by the smallest qualifying
	 * input DP_ID. levels drops by one for each provenance step and produces a technical error
	 * when it reaches 0.
	 */
	private SortedMap<String, AssociationInformation> recursivelyEvaluateOCARules(ASTStart parsedRules, OCAFile[] inputFiles, CalSelectorMode mode, List<String> productCategories, int levels) 	throws ServiceException 
	{
		//*************************************
		// This function contains most of the complexity of OCA rules. Be careful when dealing with it
		//*************************************
		
		SortedMap<String, AssociationInformation> retValue = new TreeMap<String, AssociationInformation>();
		
		// No need to investigate any further if there are no OCAFiles in the array
		if (inputFiles.length == 0) return retValue;
		
		// Check if we already organized the current set of files and isolate those aleady organized
		Set<OCAFile> inputSet = new HashSet<>();
		// Files whose DP_ID was recorded in notToBeOrganizedCache by an earlier call are dropped
		// here, so they are counted as cached and not organized again. This filtering runs before
		// the level check, so the array may become empty; then there is nothing to report.
		for (int i = 0; i < inputFiles.length; i++) {
			statistics.totalOrganizedFiles++;
			try {
				if (!notToBeOrganizedCache.contains(inputFiles[i].getDpId())) {	
					inputSet.add(inputFiles[i]);
				} else {
					statistics.cachedOrganizedFiles++;
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
		inputFiles = inputSet.toArray(new OCAFile[0]);
		if (inputFiles.length == 0) return retValue;
		
		// Maximum number of iteration is reached. We leave the function.
		if (levels == 0) {
			String msg = "Maximum recursion level reached for";
			for (OCAFile f : inputFiles) {
				try {
					msg += " " + f.getDpId();
				} catch (Exception e) {
					throw new ServiceException(e);
				}
			}
			logger.error(msg);
			AssociationInformation info = new AssociationInformation();
			info.addMessage(Constants.TECH_ERROR_MSG);
			try {
				// Only the first remaining file is keyed; the others listed in the log message get
				// no entry of their own.
				retValue.put(inputFiles[0].getDpId(), info);
				return retValue;
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
		
		//we call the OCA parser to find the association blocks
		AssociationBlock[] abs = evaluateOcaRules(parsedRules, inputFiles, (levels==MAX_ITERATIONS), mode);
		// We create an Association Information out of it and put it in the resulting array
		for (AssociationBlock ab : abs) {
			AssociationInformation info = new AssociationInformation();
			
			try {
				// We extract informations from the AB
				OCAFile ex = ab.getExemplar();
				String alias = null;
				try {
					alias = ex.getAlias();
				} catch (Exception e) {
					alias = "UNDEFINED";
				}
				
				// When the alias cannot be read, "UNDEFINED" is passed to Util.isAuxiliary
				// instead.
				info.setAuxiliary(Util.isAuxiliary(alias));
				info.setCategory(ex.getRawType());
				info.setMessages(Util.extractMessages(ab));
				info.setComplete(ab.isValid());
				
				// AND of the CERTIFIED_KW cards of the block's inputs. A missing card (null
				// unboxing throws) or a non-Boolean value makes the whole block uncertified.
				boolean certified = true;
				try {
					for (OCAFile f : ab.getInputFiles()) {
						certified &= (Boolean) f.getCards().get(Constants.CERTIFIED_KW);
					}
				} catch (Exception e) {
					certified = false;
				}
				info.setCertified(certified);
				
				info.setInputFiles(toDpIDCategoryMap(cachedClassify(parsedRules, ab.getInputFiles())));
			} catch (Exception e) {
				throw new ServiceException(e);
			} 

			// In Raw2Raw mode, associated products whose category is one of the product categories
			// are traced back through their provenance and their input files are associated
			// recursively. In the other modes the associations are taken as they are.
			
			// First of all we extract the associated OCAFiles
			// We also proceed over to build our initial list of associations
			OCAFile[] allAssocOCAFiles = ab.getAssociatedFiles();
			SortedMap<String, String> assocFiles = toDpIDCategoryMap(allAssocOCAFiles);
			Map<String, MatchType> matchTypes = new HashMap<String, SelectionBlock.MatchType>();
			// We proceed only if there are associations. Otherwise, calibrations over "calibrations" cannot make sense
			if (allAssocOCAFiles.length > 0) {
				if (mode == CalSelectorMode.Raw2Raw) {
					//**********
					// Treating recursive calibrations
					//**********
					SortedMap<String, AssociationInformation> calibs4calibs = null;
						// Collect the input files of the associated products (with the certification
						// of their parent product) for the next recursion level
						Map<String, Boolean> newInputFiles = new HashMap<>();
						Map<String, String> newInputFilesParents = new HashMap<>();
						for (SelectionBlock sb : ab.getSelectionBlocks()) {
							// Selection blocks that add to the input are skipped
							if (sb.isAddToInput()) continue;
							try {
								OCAFile[] assocOCAFiles = cachedClassify(parsedRules, sb.getSelectedFiles());
								for (OCAFile assocOCAFile : assocOCAFiles) {
									try {
										// An associated file whose category is not a product
										// category becomes a direct association and is marked
										// certified. If reading the category throws a keyword
										// exception, the file is treated like a product below.
										if (!productCategories.contains(assocOCAFile.getProCatg())) {
											List<AssociationInformation> associations = createAssociationInformationByType(new OCAFile[]{assocOCAFile}, matchTypes);
											for (AssociationInformation asso : associations)
												asso.setCertified(true);
											info.getAssociations().addAll(associations);
											continue;
										}
									} catch (KeywordNotFoundException | UndefinedValueException e) {}
									// up the calibration chain
									Boolean certified;
									try {
										// A non-Boolean card gives false; a missing card leaves
										// null, which is passed on as it is.
										certified = (Boolean)assocOCAFile.getCards().get(Constants.CERTIFIED_KW);
									} catch (ClassCastException e) {
										certified = false;
									}
									// For a product with provenance, each of its input DP_IDs
									// records this product's certification, its DP_ID as parent
									// and, unless NONE, the selection block's match type. When two
									// products share an input, the later one wins. A product with
									// no provenance becomes a direct association.
									Set<String> productInputFiles = qcFilesDAO.findProvenance(assocOCAFile.getDpId());
									if (productInputFiles.size() > 0) {
										for (String p : productInputFiles) {
											newInputFiles.put(p, certified);
											newInputFilesParents.put(p,  assocOCAFile.getDpId());
											if (sb.matchType != SelectionBlock.MatchType.NONE) matchTypes.put(p, sb.matchType);
										}
									} else {
										List<AssociationInformation> associations= createAssociationInformationByType(new OCAFile[]{assocOCAFile}, matchTypes);
										for (AssociationInformation asso : associations) {
											asso.setCertified(certified);
										}
										info.getAssociations().addAll(associations);
									}
								}
							} catch (Exception e) {
								throw new ServiceException(e);
							}
						}
							
							OCAFile[] productInputOCAFiles;
							try {
								// Loads the provenance inputs; an empty key set gives an empty
								// array, so the recursive call returns at once. If fewer files
								// load than were requested, the missing DP_IDs and the origfiles
								// of their parent products are reported in a ServiceException.
								// Removing from the key-set view also removes from newInputFiles.
								productInputOCAFiles = createOCAFiles(newInputFiles.keySet()).toArray(new OCAFile[0]);
								if (productInputOCAFiles.length < newInputFiles.size()){
									String msg = "The following files contained in the provenance table could not be found in the IST: ";
									Set<String> files = newInputFiles.keySet();
									for(OCAFile f: productInputOCAFiles){
										files.remove(f.getDpId());
									}
									msg += StringUtils.join(files, ",");
									msg += ". They were used in the following products: ";
									Set<String> parentsDpIds = new HashSet<>();
									for(String f: files) {
										parentsDpIds.add(newInputFilesParents.get(f));
									}
									Set<String> parentsOrigfiles = new HashSet<>();
									for(String dpId : parentsDpIds) {
										parentsOrigfiles.add(qcFilesDAO.findByDpId(dpId).origfile);
									}
									msg += StringUtils.join(parentsOrigfiles, ",");
									throw new ServiceException(msg);
								}
								// Propagate the certification of the parent product to its input files
								for (OCAFile p : productInputOCAFiles) {
									p.setCard(Constants.CERTIFIED_KW, newInputFiles.get(p.getDpId()));
								}
							} catch (Exception e) {
								throw new ServiceException(e);
							}
							// We further process this calibs
							calibs4calibs = recursivelyEvaluateOCARules(parsedRules, productInputOCAFiles, mode, productCategories, levels-1);
							
							// The recursive call always returns a map, never null. Each returned
							// info gets a match type folded with tryType over the recorded match
							// types of its input files.
							if (calibs4calibs != null) {
								for (AssociationInformation calibInfo : calibs4calibs.values()) {
									// Fill in last information related to these AIs
									
									// MatchType
									MatchType matchType = SelectionBlock.MatchType.NONE;
							
									for (String f : calibInfo.getInputFiles().keySet()) {
										assocFiles.remove(f);
										matchType = matchType.tryType(matchTypes.get(f));
									}
									
									calibInfo.setMatchType(matchType);
								}
								

								// The remaining associated files need no further organization
								for (String f : assocFiles.keySet()) {
									logger.debug(f + " does not require further organization");
									notToBeOrganizedCache.add(f);
								}
								info.getAssociations().addAll(calibs4calibs.values()); // Reassemble everything in a single structure
							}
				} else {
					//**********
					// Non-recursive calibrations
					//**********
					for (SelectionBlock sb : ab.getSelectionBlocks()) {
						if (sb.matchType != SelectionBlock.MatchType.NONE) {
							for (OCAFile file : sb.getSelectedFiles()) {
								try {
									matchTypes.put(file.getDpId(), sb.matchType);
								} catch (Exception e1) {}
							}
						}
					}
					List<AssociationInformation> associations = createAssociationInformationByType(allAssocOCAFiles, matchTypes);
					info.setAssociations(associations);
				}
			}
			
			
			try {
				// The key is the smallest DP_ID by String order among the inputs, counting only
				// original inputs at the top level. For example, original "B" with non-original
				// "A" gives "B". A later block with the same key overwrites the earlier one.
				OCAFile[] iFiles = ab.getInputFiles();
				String first = null;
				for (int j = 0; j < iFiles.length; j++) {
					if ((levels != MAX_ITERATIONS) || isOriginalInput(iFiles[j])) {
						String current = iFiles[j].getDpId();
						if (first == null || current.compareTo(first) < 0) {
							first = current;
						}
					}
				}
				if (first == null) {
					logger.error("This XML does not contain any of the original input files: this should not happen here");
				} else {
					// now we can add the AssociationInformation object to the array
					retValue.put(first, info);
				}
			} catch (KeywordNotFoundException e) {
				throw new ServiceException(e.getMessage());
			} catch (UndefinedValueException e) {
				throw new ServiceException(e.getMessage());
			}
		}
		return retValue;
	}
	
	/**
	 * Maps each DP_ID to its PRO.CATG, falling back to the do class. A file for which both lookups
	 * fail is only logged and left out.
	 */
	private SortedMap<String, String> toDpIDCategoryMap(OCAFile[] files) throws ServiceException {
		SortedMap<String, String> retVal = new TreeMap<String, String>(); 
		String dpId = null;
		for (OCAFile f : files) {
			try {
				dpId = f.getDpId();
				retVal.put(dpId, f.getProCatg());
			} catch (Exception e){
				try {
					retVal.put(dpId, f.getDoClass());
				} catch (Exception e1) {
					logger.error(dpId + " " + e1);
				}
			} 
		}

		return retVal;
	}
	
	/**
	 * True only when the CALSEL.INPUT meta card holds exactly "T".
	 */
	public static boolean isOriginalInput(OCAFile f) {
		return "T".equals(f.getMetaCards().get(CALSEL_INPUT));
	}
	
	public static void setOriginalInput(OCAFile f) {
		f.addMetaCard(CALSEL_INPUT, "T");
	}
	
	/**
	 * Groups the inputs by rules set as evaluateOcaRules does, but files matching several rules
	 * sets or none are only logged and dropped. Each group is then classified, organized and
	 * associated by the parser itself, and the blocks from all rules sets are returned in one
	 * list. The SQL and recursion paths are not used.
	 */
	public List<AssociationBlock> organize(Set <OCAFile> inputFiles) throws ServiceException {

		String thisMethod = "organize()";
		logger.trace(thisMethod);
		statistics = new AssociationStatistics();
		List<AssociationBlock> assocBlocks = new ArrayList<>();
		try {
			// 1. Retrieve the OCA rules that are applicable to the inputFiles
			Set<Timestamp> dates = new HashSet<>();;
			for (OCAFile iFile : inputFiles) {
				dates.add(Util.fromMjd(iFile.getMjdObs().doubleValue()));
			}
			logger.debug("retrieve rules from db");
			List<RulesObject> rulesList = rulesDAO.get(instrument, dates);
			if (rulesList.size() == 0) {
				logger.error("No OCA rules found for the given file set for instrument " + instrument);
			} else {
				logger.debug("rules retrieved");
			}
			
			Map<RulesObject, Set<OCAFile>> rulesMap = new HashMap<>();
			for (RulesObject ro : rulesList) rulesMap.put(ro, new HashSet<OCAFile>());
			
			for (OCAFile iFile : inputFiles) {
				boolean rulesFound = false;

				for (RulesObject ro : rulesMap.keySet()) {
					if (ro.contains(iFile.getMjdObs().doubleValue())) {
						if (rulesFound) {
							logger.error("More than one set of OCA rules match the following file: " + iFile.getDpId());
							for (Set<OCAFile> files : rulesMap.values()) {
								files.remove(iFile);
							}
						} else {
							rulesMap.get(ro).add(iFile);
							rulesFound = true;
						}
					}
				}
				if (!rulesFound) {
					logger.error("No OCA rules found for file " + iFile.getDpId());
				}
			}
			
			
			for (RulesObject ro : rulesMap.keySet()) {
				OcaParser parser = new OcaParser(new StringReader(ro.getRules().toString()));
				ASTStart parsedRules;
				parsedRules = parser.Start();

				try {
					// Find the Association Blocks
					logger.debug("classify input files");
					OCAFile[] subInputFiles = cachedClassify(parsedRules, rulesMap.get(ro).toArray(new OCAFile[0]));

					logger.debug("organize input files");
					AssociationBlock[] abs = parsedRules.organize(subInputFiles);
					if (abs.length > subInputFiles.length) {
						logger.warn("Too many association blocks generated by organization: " + subInputFiles.length + " files, " + abs.length + " association blocks");
					}
					parsedRules.associate(abs, new OCAFile[0], new OCAFile[0]);
					assocBlocks.addAll(Arrays.asList(abs));
				} catch (Exception e) {
					throw new ServiceException(e);
				}

			}
			
			return assocBlocks;
					
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Groups associated files by alias and builds one complete info per alias, using as category
	 * that of its smallest DP_ID. The info's match type is folded over its files, and it is
	 * certified only if each file's CERTIFIED_KW is true. For example, d1 and d2 with alias A and
	 * d3 with alias B give two infos.
	 */
	List<AssociationInformation> createAssociationInformationByType(OCAFile[] assocOCAFiles, Map<String, MatchType> matchTypes) throws ServiceException {
		SortedMap<String, String> assocFiles = toDpIDCategoryMap(assocOCAFiles);
		SortedMap<String, SortedMap<String,String>> assocTypes = new TreeMap<>();
		for (String dpId : assocFiles.keySet()) {
			String alias = "UNDEFINED";
			
			// Find the alias
			try {
				// The alias comes from the first file with this DP_ID; if the lookup throws, the
				// alias stays "UNDEFINED".
				for (OCAFile f : assocOCAFiles) {
					if (f.getDpId().equals(dpId)) {
						alias = f.getAlias();
						break;
					}
				}
			} catch (Exception e) {}
			
			// find the category
			String type = assocFiles.get(dpId);
			SortedMap<String, String> files = assocTypes.get(alias);
			if (files == null) {
				files = new TreeMap<>();
				assocTypes.put(alias, files);
			}
			files.put(dpId, type);
		}
		
		// Now we go over the associations and insert one association information per type
		List<AssociationInformation> associations = new ArrayList<>();

		// The keys iterated here are aliases, so Util.isAuxiliary is given the alias.
		for (String type : assocTypes.keySet()) {
			AssociationInformation typeInfo = new AssociationInformation();
			typeInfo.setComplete(true);
			typeInfo.setAuxiliary(Util.isAuxiliary(type));
			typeInfo.setCategory(assocTypes.get(type).values().iterator().next());
			typeInfo.setInputFiles(assocTypes.get(type));
			boolean certified = true;
			MatchType matchType = SelectionBlock.MatchType.NONE;
			for (String dpid : typeInfo.getInputFiles().keySet()) {
				matchType = matchType.tryType(matchTypes.get(dpid));
				for (OCAFile ocafile : assocOCAFiles) {
					try {
						if (ocafile.getDpId().equals(dpid)) {
							// A missing card counts as uncertified. A non-Boolean value also does,
							// and the break then stops checking the remaining files for this DP_ID
							// only, since it leaves just the inner loop.
							Boolean certKeyword = (Boolean)ocafile.getCards().get(Constants.CERTIFIED_KW);
							if (certKeyword != null && certKeyword) {
								// OK, do nothing, leave the certification field untouched
							} else {
								certified = false;
							}
						}
					} catch (ClassCastException e) {
						certified = false;
						break;
					} catch (KeywordNotFoundException | UndefinedValueException e) {
						throw new ServiceException(e);
					}
				}
			}
			typeInfo.setMatchType(matchType);
			typeInfo.setCertified(certified);
			associations.add(typeInfo);
		}
		
		return associations;
	}
}
