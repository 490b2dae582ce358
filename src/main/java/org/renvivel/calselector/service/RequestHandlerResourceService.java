package org.renvivel.calselector.service;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvivel.calselector.domain.AssociationInformation;

/**
 * This class models the operations needed to operate on the resulting XMLs and
 * log files.
 */
public interface RequestHandlerResourceService {

	/**
	 * <p>
	 * listOfFiles.
	 * </p>
	 * 
	 * @return the list of XML files.
	 * @throws org.renvivel.calselector.service.ServiceException if any.
	 */
	public List<String> listOfFiles() throws ServiceException;

	/**
	 * <p>
	 * addAssociationFilesAndInfo.
	 * </p>
	 * 
	 * @param infos a {@link java.util.Map} object.
	 * @param infoFiles a {@link java.util.Map} object.
	 * @param pipelineScripts a {@link java.util.Map} object.
	 * @throws org.renvivel.calselector.service.ServiceException if any.
	 */
	public void addAssociationFilesAndInfo(Map<String,AssociationInformation> infos, Map<String, File> infoFiles, Map<String, File> pipelineScripts) throws ServiceException;

	/**
	 * <p>
	 * removeCalibrationAndAssociationFiles.
	 * </p>
	 */
	public void removeCalibrationAndAssociationFiles(Set<String> dpIds)
			throws ServiceException;
	
	/**
	 * <p>
	 * removeAllCalibrationAndAssociationFiles.
	 * </p>
	 * @throws ServiceException
	 */
	
	public void removeAllCalibrationAndAssociationFiles()  throws ServiceException;

	/**
	 * <p>
	 * listOfFiles.
	 * </p>
	 * 
	 * @param dpId a {@link java.lang.String} object.
	 * @return the list of XML files for the given dpId.
	 * @throws org.renvivel.calselector.service.ServiceException if any.
	 */
	public List<String> listOfFiles(String dpId) throws ServiceException;
}
