package org.renvivel.oca.parser;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Root of the syntax tree of a rules file. It holds the keyword corpora and the rules by kind,
 * which every node of the tree reaches through SimpleNode.
 */
public class ASTStart extends SimpleNode {

	/** Keywords that the rules read from a file */
	private Collection keywordCorpus = new LinkedHashSet();
	/** Meta keywords set by the classification rules */
	private Collection metaKeywordCorpus = new LinkedHashSet();
	/** ASTIfStatement classification rules, in file order */
	private List classificationRules = new Vector();
	/** ASTSelectExecuteStatement organisation rules, in file order */
	private List organisationRules = new Vector();
	/** ASTActionRule action rules by name */
	private Map associationRules = new Hashtable();

	public ASTStart(int id) {
		super(id);
	}
	public ASTStart(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	/**
	 * These return the live collections, not copies, and are package-private, so only the parser
	 * package changes them.
	 */
	Collection getModifiableKeywordCorpus() {
		return keywordCorpus;
	}

	/**
	 * The LinkedHashSet keeps each meta keyword once, in the order it was first added.
	 */
	Collection getModifiableMetaKeywordCorpus() {
		return metaKeywordCorpus;
	}

	/**
	 * The Vector keeps the rules in the order they were added, which is the order they are read
	 * back.
	 */
	List getModifiableClassificationRules() {
		return classificationRules;
	}

	List getModifiableOrganisationRules() {
		return organisationRules;
	}

	/**
	 * Hashtable throws on a null key or value, so an action rule cannot be stored here under a
	 * null name.
	 */
	Map getModifiableAssociationRules() {
		return associationRules;
	}
}
