package org.renvivel.calselector.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.AssociationInformation;
import org.renvivel.calselector.domain.CalSelectorMode;
import org.renvivel.calselector.util.Constants;
import org.renvivel.util.dal.DAOException;
import org.renvivel.util.dal.NgasFile;
import org.renvivel.util.dal.NgasFileDAO;

/**
 * Service which acts as a wrapper of the NGAS Request Handler resource.
 * 
 */
public class RequestHandlerResourceServiceImpl implements
		RequestHandlerResourceService {

	// The logger.
	private static Logger logger = Logger
			.getLogger(RequestHandlerResourceServiceImpl.class);

	// The credentials for accessing the NGAS Request Handler
	private String credentials;

	// The URL of the request handler
	private String requestUrl;

	// The DAO service to get info about ngas files.
	private NgasFileDAO ngasFilesDAO;

	// The list of staging/datasets found on the NGRH
	private List<String> requestDatasets;

	/**
	 * A structure to hold the data to be send to the NGRH about files
	 */
	private class RhData {
		/**
		 * All eight lists are parallel: index i in each list describes the same file. Every add
		 * must push one value into each list except permissions, and files with and without
		 * permissions are kept in separate RhData objects so that, when permissions are present,
		 * they line up with the other lists.
		 */
		public List<String> fileids = new ArrayList<String>();

		public List<String> filenames = new ArrayList<String>();

		public List<String> fileuris = new ArrayList<String>();

		public List<String> filesizes = new ArrayList<String>();

		public List<String> namespaces = new ArrayList<String>();

		public List<String> ranks = new ArrayList<String>();

		public List<String> types = new ArrayList<String>();

		public List<String> permissions = new ArrayList<String>();

		/**
		 * A null argument is ignored, which lets formatFile's null result for a missing info file
		 * be passed straight in.
		 */
		public void add(RhData data) {
			if (data == null)
				return;

			fileids.addAll(data.fileids);
			filenames.addAll(data.filenames);
			filesizes.addAll(data.filesizes);
			fileuris.addAll(data.fileuris);
			namespaces.addAll(data.namespaces);
			ranks.addAll(data.ranks);
			types.addAll(data.types);
			permissions.addAll(data.permissions);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// The result is sent as the form body as is, without URL encoding. Values therefore
			// must not contain ',' or '&'; a comma would split one value into two list entries.
			String data = "fileID=" + listToString(fileids);
			data += "&nameSpace=" + listToString(namespaces);
			data += "&fileName=" + listToString(filenames);
			data += "&fileURI=" + listToString(fileuris);
			data += "&size=" + listToString(filesizes);
			data += "&rank=" + listToString(ranks);
			data += "&type=" + listToString(types);
			// Permissions are optional and only sent when present
			if (permissions.size() > 0) {
				data += "&permission=" + listToString(permissions);
			}

			return data;
		}

		/**
		 * Show list of strings as a single formated string
		 * @param list
		 *        the list of strings
		 * @return
		 *        a single string with the input strings comma-separated
		 */
		private String listToString(List<String> list) {

			// An empty list gives "". For [a, b, c] the result is "a,b,c", with no trailing comma.
			String formattedString = "";

			for (Iterator<String> i = list.iterator(); i.hasNext(); ) {
				String elem = i.next();
				formattedString += elem;
				if (i.hasNext()) {
					formattedString += ",";
				}
			}

			return formattedString;
		}
	};

	/**
	 * Constructor
	 * 
	 * @param credentials
	 *            the credentials for accessing the NGAS Request Handler
	 * @param requestUrl
	 *            the URL of the request handler
	 * @param ngasFileDAO
	 *            the DAO to use to get info about NGAS files
	 */
	public RequestHandlerResourceServiceImpl(String credentials,
			String requestUrl, NgasFileDAO ngasFileDAO) throws ServiceException {
		this.credentials = credentials;
		this.requestUrl = requestUrl;
		this.ngasFilesDAO = ngasFileDAO;
		// The dataset list is read once, here, with an HTTP call, so building this service needs
		// the request handler to be reachable. Later creations and merges do not update this list;
		// mergedDatasets in addAssociationFilesAndInfo tracks merges instead.
		this.requestDatasets = listOfDataEntities();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.renvivel.calselector.service.RequestHandlerResourceService#
	 * addAssociationFilesAndInfo
	 * (java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public void addAssociationFilesAndInfo(
			Map<String, AssociationInformation> infos,
			Map<String, File> infoFiles, Map<String, File> pipelineScripts)
			throws ServiceException {

		// Entries of the form "SAF+<dataset> <file> <category>", comma-separated
		StringBuffer fileTypesData = new StringBuffer();

		// Status of the datasets: SUCCESS, CANCELLED, INPROGRESS or FAILED
		StringBuffer datasetStatusData = new StringBuffer();

		// List of the SAF datasets that have been processed
		StringBuffer datasetNamesData = new StringBuffer();

		// Type of each dataset; same values as the folders
		StringBuffer datasetTypeData = new StringBuffer();
		
		// Folder of each dataset: data_with_processed_calibs, data_with_raw_calibs or NONE
		StringBuffer datasetFolderData = new StringBuffer();

		// List holding the dataset that are successfully merged.
		List<String> mergedDatasets = new ArrayList<String>();

		// Create all datasets
		for (AssociationInformation info : infos.values()) {

			// Get the dataset id. It should always be the first element of the
			// Sorted Map.
			String dpId = info.getInputFiles().firstKey();

			// Every dataset is created before the merge loop below, so a merge request never
			// refers to a dataset that does not exist yet.
			try {
				// Create the dataset if it does not exist yet, before any
				// merge request refers to it
				if (!requestDatasets.contains(dpId)) {
					logger.info("Creating dataset " + dpId);
					sendDataToRequest("/dataEntities", "dataEntityName="
							+ URLEncoder.encode("SAF+" + dpId, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new ServiceException(e);
			}

		}

		// A dataset merged into an earlier one in this loop is skipped. Whether it gets merged
		// depends on the key order of infos.
		for (String dpId : infos.keySet()) {

			// Skip if the dataset has been removed in a previous step.
			if (mergedDatasets.contains(dpId))
				continue;

			// Associated files data.
			RhData rhAssocData = new RhData();

			// Associated files not found.
			RhData rhAssocNotFoundData = new RhData();

			// The association information.
			AssociationInformation info = infos.get(dpId);

			// The files that have been used as input for the recipe.
			SortedMap<String, String> inputFileMap = infos.get(dpId)
					.getInputFiles();
			// The key set of a SortedMap iterates in key order, so merges and file entries are
			// sent in a repeatable order.
			Set<String> inputFiles = inputFileMap.keySet();

			// Merge all input datasets other than dpId into dpId
			for (String dpId2BeDeleted : inputFiles) {
				// Only merge existing datasets that have not been merged yet
				if (!dpId2BeDeleted.equals(dpId)
						&& requestDatasets.contains(dpId2BeDeleted)
						&& !mergedDatasets.contains(dpId2BeDeleted)) {
					try {

						logger.info("Merging dataset " + dpId2BeDeleted
								+ " with dataset " + dpId);
						sendDataToRequest(
								"/dataEntities/SAF+" + dpId + "/merge",
								"dataEntityName="
										+ URLEncoder.encode("SAF+"
												+ dpId2BeDeleted, "UTF-8"));

						// Flag the dataset as removed
						mergedDatasets.add(dpId2BeDeleted);
					} catch (UnsupportedEncodingException e) {
						throw new ServiceException(e);
					}
				}
			}

			// List of files within the namespace
			List<String> scienceFiles = listOfFiles(dpId);

			// Add the other science inputs as associated files with rank 0
			Iterator<Map.Entry<String, String>> it = inputFileMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String additionalScienceDpId = entry.getKey();
				String additionalScienceCatg = entry.getValue();

				// Only process files that are not yet in the dataset
				if (!scienceFiles.contains(additionalScienceDpId)) {
					addAssocFileToData(additionalScienceDpId, additionalScienceCatg,
							"0", rhAssocData, rhAssocNotFoundData);
				}
			}

			// Collect the types of the input files;
			// each input may have its own file type different than SCIENCE
			it = inputFileMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// Every input is listed, including ones that were already in the dataset, so their
				// types are updated as well. Example entry: "SAF+A f1 SCIENCE,".
				fileTypesData.append( "SAF+" + dpId + " " + entry.getKey() + " " + entry.getValue() +",");
			}
			// Status: SUCCESS if complete, FAILED on technical problems,
			// INPROGRESS if no association could be established,
			// CANCELLED otherwise.
			String status;
			// The status depends on exact message text, so any change to these strings changes the
			// status that is sent.
			if (info.isComplete()) {
				status = "SUCCESS";
			} else {
				List<String> messages = info.getMessages();
				if (messages
						.contains(Constants.TECH_ERROR_MSG)) {
					status = "FAILED";
				} else if (messages
						.contains(Constants.ASSOC_NOT_FOUND_MSG)
						|| messages
								.contains(Constants.FILE_NOT_SUPPORTED_MSG)) {
					status = "INPROGRESS";
				} else {
					status = "CANCELLED";
				}
			}

			// Add the calibration files (those not among the inputs) with rank 1
			SortedMap<String, String> associationFiles = info.getAllFiles();
			// When both maps are the same size, no rank 1 calibration files are added.
			if (associationFiles.size() != inputFileMap.size()) {
				for (String assocDpId : associationFiles.keySet()) {

					if (inputFileMap.containsKey(assocDpId))
						continue;

					// Add the file to the data structure
					addAssocFileToData(assocDpId,
							associationFiles.get(assocDpId), "1",
							rhAssocData, rhAssocNotFoundData);
				}
			}

			// Add the association tree file.
			rhAssocData.add(formatFile(infoFiles.get(dpId), "ASSOCIATION_TREE"));

			// Add dataset entries
			datasetNamesData.append("SAF+" + dpId + ",");
			datasetStatusData.append(status + ",");
			String dir="NONE";
			if (CalSelectorMode.Raw2Raw == info.getMode()) {
				dir="data_with_raw_calibs";
			}
			else if (CalSelectorMode.Raw2Master == info.getMode()) {
				dir="data_with_processed_calibs";
			}
			datasetFolderData.append(dir + ",");
			// The type value is set to the same value as the folder.
			datasetTypeData.append(dir + ",");
			

			// Add the files to the NGAS RH
			logger.info("Adding associations and auxiliary files to dataset "
					+ dpId);
			// Found and not-found files go in separate requests, so the optional permission field
			// only appears when every file in the request carries one.
			if (rhAssocData.fileids.size() > 0) {
				// Add the files found.
				sendDataToRequest("/dataEntities/SAF+" + dpId + "/files",
						rhAssocData.toString());
			}
			if (rhAssocNotFoundData.fileids.size() > 0) {
				// Add the files not found.
				sendDataToRequest("/dataEntities/SAF+" + dpId + "/files",
						rhAssocNotFoundData.toString());
			}
		}

		try {
			// Update the types of the files in all datasets
			if (fileTypesData.lastIndexOf(",") != -1) {
				logger.info("Updating file types");
				// Remove the trailing comma and send it to the RH
				fileTypesData = fileTypesData
						.deleteCharAt(fileTypesData.lastIndexOf(","));
				sendDataToRequest("/dataEntities/fileTypes", "type="
						+ URLEncoder.encode(fileTypesData.toString(), "UTF-8"));
			}

			// Update the status of the datasets
			if (datasetStatusData.lastIndexOf(",") != -1) {
				logger.info("Updating dataset statuses");
				StringBuffer data = new StringBuffer();

				// Remove dataset name comma and add the names to the request
				datasetNamesData = datasetNamesData.deleteCharAt(datasetNamesData
						.lastIndexOf(","));
				data.append("dataEntityNames="
						+ URLEncoder
								.encode(datasetNamesData.toString(), "UTF-8"));

				// Remove dataset status comma and send it to the RH
				datasetStatusData = datasetStatusData.deleteCharAt(datasetStatusData
						.lastIndexOf(","));
				data.append("&states="
						+ URLEncoder.encode(datasetStatusData.toString(),
								"UTF-8"));

				// Remove dataset folder comma and send it to the RH
				datasetFolderData = datasetFolderData.deleteCharAt(datasetFolderData
						.lastIndexOf(","));
				data.append("&folders="
						+ URLEncoder.encode(datasetFolderData.toString(),
								"UTF-8"));

				// Remove dataset type comma and send it to the RH
				datasetTypeData = datasetTypeData.deleteCharAt(datasetTypeData
						.lastIndexOf(","));
				data.append("&types="
						+ URLEncoder.encode(datasetTypeData.toString(),
								"UTF-8"));

				sendDataToRequest("/dataEntities", data.toString());
			}
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Add an associate file to the given data structure
	 * 
	 * @param fileid
	 *            the file Id
	 * @param category
	 *            the category of the file
	 * @param rank
	 *            the rank of the file
	 * @param data
	 *            the data structure for associated files (found)
	 * @param dataNotFound
	 *            the data structure for the associted files not found
	 */
	private void addAssocFileToData(String fileid, String category,
			String rank, RhData data, RhData dataNotFound) {
		try {
			// Get the extra information about the file
			NgasFile ngasFile = this.ngasFilesDAO
					.findMostRecentByFileId(fileid);

			// File name is the last path component
			String[] tokens = ngasFile.getFileName().split("/");
			// Keeps the last path component, so "/a/b/f.fits" gives "f.fits".
			String filename = tokens[tokens.length - 1];

			// Add the file to the data structure
			data.fileids.add(fileid);
			data.filenames.add(filename);
			// Found files get a URI inside the SAF namespace, built from the file id and the file
			// name.
			data.fileuris.add("/SAF/" + fileid + "/" + filename);
			data.filesizes.add(ngasFile.getFileSize().toString());
			data.ranks.add(rank);
			data.types.add(category);
			data.namespaces.add("SAF");

		} catch (DAOException e) {
			// Record the file as not found
			String filename = fileid;

			// Add the file to the data structure
			dataNotFound.fileids.add(fileid);
			// Files not found use the file id as both name and URI, with size 0 and permission
			// NOT_FOUND. Any DAOException lands a file here, not only a missing record.
			dataNotFound.filenames.add(filename);
			dataNotFound.fileuris.add(filename);
			dataNotFound.filesizes.add("0");
			dataNotFound.ranks.add(rank);
			dataNotFound.types.add(category);
			dataNotFound.namespaces.add("SAF");
			dataNotFound.permissions.add("NOT_FOUND");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.renvivel.calselector.service.RequestHandlerResourceService#
	 * listOfFiles()
	 */
	@Override
	public List<String> listOfFiles() throws ServiceException {
		List<String> res = new ArrayList<String>();

		// Send the request to get the data
		String data = getDataFromRequest("/dataEntities");

		// Parse the comma-separated entries
		for (String line : data.split(",")) {

			// The first token is the name
			String[] tokens = line.split(" ");

			// The regex drops everything up to and including the last "SAF+", so "x/SAF+ABC 12"
			// gives "ABC".
			res.add(tokens[0].replaceAll(".*SAF\\+", ""));
		}

		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see org.renvivel.calselector.service.RequestHandlerResourceService#listOfFiles(java.lang.String)
	 */
	@Override
	public List<String> listOfFiles(String dataEntity) throws ServiceException {
		List<String> res = new ArrayList<String>();

		// Send the request to get the data
		String data = getDataFromRequest("/dataEntities/SAF+" + dataEntity + "/files");

		// Parse the comma-separated entries
		for (String line : data.split(",")) {

			// The first token is the file id
			String[] tokens = line.split(" ");

			res.add(tokens[0]);
		}

		return res;
	}

	/**
	 * Format the file information as request data
	 * 
	 * @param file
	 *            the file to format
	 * @param type
	 *            the type to insert
	 * @return the formated data, or null if there is no file
	 */
	private RhData formatFile(File file, String type) throws ServiceException {
		if (file == null)
			return null;

		RhData data = new RhData();

		String fileName = file.getName();

		// The id is taken from the file name, so "X.xml" becomes "X.AT". Rank 2 marks these
		// auxiliary files, which the remove methods cancel together with the rank 1 calibrations.
		data.fileids.add(fileName.replace(".xml", ".AT"));
		data.namespaces.add("STAGING");

		data.filenames.add(fileName);
		data.fileuris.add(file.getAbsolutePath());
		data.filesizes.add(String.valueOf(file.length()));

		data.types.add(type);
		data.ranks.add("2");

		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * removeCalibrationAndAssociationFiles(java.util.Set)
	 */
	@Override
	public void removeCalibrationAndAssociationFiles(Set<String> dpIds)
			throws ServiceException {

		// Only ranks 1 and 2 (calibrations and association trees) are cancelled; rank 0 inputs
		// stay in the dataset.
		final String cancelRank1 = "cancel=true&rank=1";
		final String cancelRank2 = "cancel=true&rank=2";

		// Two requests are sent per dataset, and the first failure stops the remaining ones.
		for (String dpId : dpIds) {

			String url = "/dataEntities/SAF+" + dpId + "/files";

			logger.info("Deleting files of rank 1 from dataset " + dpId);
			sendDataToRequest(url, cancelRank1);

			logger.info("Deleting files of rank 2 from dataset " + dpId);
			sendDataToRequest(url, cancelRank2);
		}
	}

	/**
	 * Send the data to one of the given urls
	 * 
	 * @param relativeUrl
	 *            the URL, relative to the request URL, to send the data to
	 * @param data
	 *            the data to send
	 * @throws ServiceException
	 */
	private void sendDataToRequest(String relativeUrl, String data)
			throws ServiceException {

		try {
			logger.debug("Preparing to send data to: " + relativeUrl);
			logger.debug("Data: " + data);

			long start = System.currentTimeMillis();

			// Build the URL
			URL url = new URL(requestUrl + relativeUrl);

			// Open the connection
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The credentials are put after "Basic " as they are, so they must already be in the
			// encoded user:password form that Basic authentication expects.
			conn.setRequestProperty("Authorization", "Basic " + credentials);
			conn.setRequestProperty("Accept", "text/plain");
			// Asking for the output stream below turns this request into a POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// Send the request data
			OutputStreamWriter wr = new OutputStreamWriter(conn
					.getOutputStream());
			wr.write(data);
			wr.flush();

			// Get NGAS Handler response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			// The response body is read before getResponseCode. HttpURLConnection's getInputStream
			// throws an IOException for error status codes, so most failures reach the catch block
			// below instead of the code check.
			for (String line; (line = rd.readLine()) != null;) {
				logger.debug(line);
			}
			wr.close();
			rd.close();

			// Check request response
			int ret = conn.getResponseCode();
			conn.disconnect();

			logger.debug("HTTP call duration: "
					+ (System.currentTimeMillis() - start) + " ms");

			// Only 200, 201 and 202 count as success. Any other status becomes a ServiceException
			// whose message includes the data that was sent.
			if ((ret != HttpURLConnection.HTTP_OK) && (ret != HttpURLConnection.HTTP_ACCEPTED) && (ret != HttpURLConnection.HTTP_CREATED)) {
				throw new Exception("NGRH returned code " + ret
						+ " with message: '" + conn.getResponseMessage() + "'");
			}

		} catch (Exception e) {
			String msg = "Error sending " + data + " to " + relativeUrl + ": "
					+ e.getMessage();
			// Only the message is kept here, not the exception that caused it.
			throw new ServiceException(msg);
		}
	}

	/**
	 * Get the data
	 * 
	 * @param relativeUrl
	 *            the url relative to the absolute url
	 * @return the response data
	 * @throws ServiceException
	 *             if an error occurs
	 */
	private String getDataFromRequest(String relativeUrl)
			throws ServiceException {
		try {
			// Build the URL
			URL url = new URL(requestUrl + relativeUrl);

			// Open the connection
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", "Basic " + credentials);
			conn.setRequestProperty("Accept", "text/plain");
			conn.setDoOutput(true);

			// Get NGAS Handler response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			String data = "";
			for (String line; (line = rd.readLine()) != null;) {
				// Lines are joined without separators, so entries split across lines are glued
				// together before the comma split.
				data += line;
			}
			rd.close();

			// Check request response
			int ret = conn.getResponseCode();
			conn.disconnect();

			// Reads accept only 200, unlike writes, which also accept 201 and 202.
			if (ret != HttpURLConnection.HTTP_OK) {
				throw new Exception("NGRH returned code " + ret
						+ " with message: '" + conn.getResponseMessage() + "'");
			}

			return data;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Get the list of datasets in the SAF namespace
	 * 
	 * @return the list of staging currently existing in ngas rh
	 * @throws ServiceException
	 */
	private List<String> listOfDataEntities() throws ServiceException {
		List<String> res = new ArrayList<String>();

		// Send the request to get the data
		String data = getDataFromRequest("");

		// Drop everything up to the first colon
		data = data.substring(data.indexOf(":") + 1, data.length());

		// Parse the comma-separated entries
		for (String line : data.split(",")) {

			// The first token is the name
			String[] tokens = line.split(" ");

			// Only the literal prefix "SAF+" is removed, so "SAF+ABC 12" gives "ABC". An empty
			// response still yields one entry, "".
			res.add(tokens[0].replace("SAF+", ""));
		}

		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.renvivel.calselector.service.RequestHandlerResourceService#
	 * removeAllCalibrationAndAssociationFiles()
	 */
	public void removeAllCalibrationAndAssociationFiles()
			throws ServiceException {

		final String cancelRank1 = "cancel=true&rank=1";
		final String cancelRank2 = "cancel=true&rank=2";

		// The same rank 1 and rank 2 cancellation is sent to the collection URL rather than once
		// per dataset.
		String url = "/dataEntities";

		logger.info("Deleting files of rank 1 from request");
		sendDataToRequest(url, cancelRank1);

		logger.info("Deleting files of rank 2 from request");
		sendDataToRequest(url, cancelRank2);
	}

}
