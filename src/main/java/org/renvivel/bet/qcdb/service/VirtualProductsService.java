package org.renvivel.bet.qcdb.service;

import java.util.Map;
import java.util.Set;

import org.renvivel.oca.fits.OCAFile;
import org.renvivel.util.dal.DAOException;

/**
 * Keeps the virtual products: the products that the OCA rules would make from raw files, stored
 * as virtual rows of the product IST with their provenance.
 */
public interface VirtualProductsService {

	/**
	 * Stores the products not yet stored.
	 * 
	 * @param products the products, each with its input files
	 * @return the number of products added
	 */
	public int save(Map<OCAFile, Set<OCAFile>> products) throws DAOException;

	/**
	 * Removes the stored virtual products.
	 * 
	 * @param products the products, each with its input files
	 * @return the number of products removed
	 */
	public int delete(Map<OCAFile, Set<OCAFile>> products) throws DAOException;
}
