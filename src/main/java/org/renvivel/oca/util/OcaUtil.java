package org.renvivel.oca.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.parser.ASTActionRule;
import org.renvivel.oca.parser.ASTProduct;
import org.renvivel.oca.parser.ASTProductKeyword;
import org.renvivel.oca.parser.ASTProductKeywordDefinition;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.ASTStringConst;
import org.renvivel.oca.parser.Node;

/**
 * Helpers working on parsed OCA rules.
 */
public class OcaUtil {

	/**
	 * Finds the product categories of the rules: the PRO.CATG values (string constants) of the
	 * products that the action rules define.
	 * 
	 * @param rules the parsed rules
	 * @return the categories, each once
	 */
	public static List<String> findProductCategories(ASTStart rules) {
		// A list, so categories keep the order they are first found in. The contains check drops
		// repeats.
		List<String> categories = new ArrayList<String>();
		for (Iterator it = rules.getAssociationRules().values().iterator(); it.hasNext();) {
			ASTActionRule rule = (ASTActionRule) it.next();
			for (int i = 0; i < rule.jjtGetNumChildren(); i++) {
				Node product = rule.jjtGetChild(i);
				// Only direct ASTProduct children of a rule are searched. Keyword definitions are
				// looked for only as direct children of a product.
				if (!(product instanceof ASTProduct)) {
					continue;
				}
				for (int j = 0; j < product.jjtGetNumChildren(); j++) {
					Node kwdDef = product.jjtGetChild(j);
					// Counts only PRO.CATG definitions whose value is a string constant. A
					// category given by any other expression is skipped.
					if (!(kwdDef instanceof ASTProductKeywordDefinition)
							|| !OCAFile.PRO_CATG.equals(((ASTProductKeyword) kwdDef.jjtGetChild(0)).name)
							|| !(kwdDef.jjtGetChild(1) instanceof ASTStringConst)) {
						continue;
					}
					String category = ((ASTStringConst) kwdDef.jjtGetChild(1)).value;
					if (!categories.contains(category)) {
						categories.add(category);
					}
				}
			}
		}
		return categories;
	}
}
