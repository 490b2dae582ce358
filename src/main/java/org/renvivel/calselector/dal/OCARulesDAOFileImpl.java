/*
 * Serves one rule set read from a file in place of the database: the constructor loads the whole
 * file as the rules text, valid from the epoch to construction time. Every get stamps the
 * requested prefix on that one shared object and returns it, ignoring dates, while save and delete
 * always throw.
 */
package org.renvivel.calselector.dal;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.renvivel.calselector.domain.RulesObject;
import org.renvivel.util.dal.DAOException;

public class OCARulesDAOFileImpl implements OCARulesDAO {

    /**
     * Shared by all callers, so the dp prefix set by the latest get is what every holder of this
     * object sees.
     */
    private RulesObject rules = new RulesObject();

    private List<RulesObject> rulesList;

    public OCARulesDAOFileImpl(String ocaRulesFile) throws IOException {
        rules.setStart(new Timestamp(0l));
        rules.setStop(new Timestamp(System.currentTimeMillis()));
        // Read in the platform default charset; a missing or unreadable file makes the constructor
        // throw IOException.
        rules.setRules(new StringBuffer(FileUtils.readFileToString(new File(ocaRulesFile))));
        rulesList = Arrays.asList(rules);
    }

    @Override
    public void delete(String instrument, Timestamp start, Timestamp stop) throws DAOException {
        throw new DAOException("Method not supported");
    }

    @Override
    public List<RulesObject> get(String dpPrefix) throws DAOException {
        rules.setDpPrefix(dpPrefix);
        return rulesList;
    }

    @Override
    public RulesObject get(String dpPrefix, Timestamp date) throws DAOException {
        rules.setDpPrefix(dpPrefix);
        return rules;
    }

    @Override
    public List<RulesObject> get(String dpPrefix, Set<Timestamp> dates) throws DAOException {
        rules.setDpPrefix(dpPrefix);
        return rulesList;
    }

    @Override
    public void save(RulesObject rules) throws DAOException {
        throw new DAOException("Method not supported");
    }

    @Override
    public RulesObject get(String dpPrefix, Timestamp start, Timestamp stop) throws DAOException {
        rules.setDpPrefix(dpPrefix);
        return rules;
    }

}
