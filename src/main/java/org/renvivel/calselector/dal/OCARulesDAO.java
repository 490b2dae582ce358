/*
 * Declares data access operations for RulesObject records keyed by a dpprefix string. It offers
 * lookups by prefix alone, by one timestamp, by a set of timestamps or by a start/stop pair, plus
 * saving one object and deleting over a timestamp range. Every method may throw DAOException.
 */
package org.renvivel.calselector.dal;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.util.dal.DAOException;

public interface OCARulesDAO {
    
    public List<RulesObject> get(String dpprefix) throws DAOException;
    public RulesObject get(String dpprefix, Timestamp date) throws DAOException;
    public List<RulesObject> get(String dpprefix, Set<Timestamp> dates) throws DAOException;
    
    public void save(RulesObject object) throws DAOException;
    
    public void delete (String dpprefix, Timestamp startDate, Timestamp endDate) throws DAOException;
    public RulesObject get(String dpprefix, Timestamp startDate, Timestamp stopDate) throws DAOException;
}
