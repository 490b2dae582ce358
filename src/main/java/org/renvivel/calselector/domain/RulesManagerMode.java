package org.renvivel.calselector.domain;

/**
 * The operations of the RulesManager on the stored OCA rule sets.
 */
public enum RulesManagerMode {
	WRITE, READ, REMOVE, LIST, CHECK
}
