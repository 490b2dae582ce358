/*
 * Interprets a product block. It starts a fresh symbol table, runs every child in order, then adds
 * to the state's list a virtual product built from the input file's keywords. Entries the product
 * set override input keywords under the same key.
 */
package org.renvivel.oca.parser;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ASTProduct extends SimpleNode {
	public String name;

	public ASTProduct(int id) {
		super(id);
	}
	public ASTProduct(OcaParser p, int id) {
		super(p, id);
	}
	public Object jjtAccept(OcaParserVisitor visitor, Object data) throws OcaVisitorException {
		return visitor.visit(this, data);
	}

	static Logger logger = Logger.getLogger(ASTProduct.class);
	
	public void interpret(OCAState s)
	throws InterpretationException {
		logger.debug("interpret() called.");
	
		s.symtab = new Hashtable();
		int k = jjtGetNumChildren();
		for (int i = 0; i < k; i++) {
			jjtGetChild(i).interpret(s);
		}
		
		// The map is copied before the PRO.CATG and PRO.EXT defaults below are set, so those
		// defaults go into s.symtab but not into this map.
		Hashtable virtualProduct = new Hashtable(s.inputFileSymtab);
		virtualProduct.putAll(s.symtab);
		virtualProduct.put("VIRTUAL", "");
		
		String dpId = (String)s.inputFileSymtab.get("DP.ID");
		String proCatg = (String)s.symtab.get("PRO.CATG");
		if (proCatg == null) 
			s.symtab.put("PRO.CATG", "UNDEFINED");
		String proExt = (String)s.symtab.get("PRO.EXT");
		if (proExt == null) {
			proExt = "0000.fits";
			s.symtab.put("PRO.EXT", proExt);
		}
		
		// For example, DP.ID "X" with no PRO.EXT gives "r.X_0000.fits".
		String pipefile = "r." + dpId + "_" + proExt;
		virtualProduct.put("PIPEFILE", pipefile);
		
		s.globVirtualProducts.add(virtualProduct);
	}
}
