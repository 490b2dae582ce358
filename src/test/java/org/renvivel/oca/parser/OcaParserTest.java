/*
 * Checks that OcaParser builds the expected syntax tree from OCA rule text. The sample resource is
 * parsed, and its classification, organisation and association rules are read child by child
 * through jjtGetChild, node fields and the getters of ASTStart. A one-line condition shows how
 * operators nest by precedence. Two malformed inputs must raise a ParseException whose message
 * names the faulty line. Because most checks go by child index, any change to the order in which
 * the parser attaches children shows up here first.
 */
package org.renvivel.oca.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.renvivel.oca.util.OcaUtil;

public class OcaParserTest {

	/**
	 * OcaRulesTest reuses this to get the same parsed rules. The resource is looked up from the
	 * classpath root, so /sample.oca must be on the test classpath.
	 */
	static ASTStart parseSample() throws ParseException {
		return new OcaParser(OcaParserTest.class.getResourceAsStream("/sample.oca")).Start();
	}

	@Test
	public void parsesTheRulesOfEachKind() throws Exception {
		ASTStart start = parseSample();

		// The sample has exactly three classification rules, kept in source order. The first has
		// an and-condition and sets DO.CATG. The second holds a nested if statement as its third
		// child. The third executes LAMP_CHECK.
		List classification = start.getClassificationRules();
		assertEquals(3, classification.size());
		ASTIfStatement bias = (ASTIfStatement) classification.get(0);
		assertSame(ASTLogicalAnd.class, bias.jjtGetChild(0).getClass());
		assertEquals("DO.CATG", ((ASTMetaKeyword) bias.jjtGetChild(1).jjtGetChild(0)).name);
		ASTIfStatement science = (ASTIfStatement) classification.get(1);
		assertSame(ASTIfStatement.class, science.jjtGetChild(2).getClass());
		assertEquals("LAMP_CHECK", ((ASTExecute) ((Node) classification.get(2)).jjtGetChild(2)).name);

		// The meta keyword corpus is compared as an ordered list, so DO.CATG before RAW.TYPE is
		// part of the check. The keyword corpus is compared as a set, so its order and any repeats
		// do not matter.
		assertEquals(Arrays.asList("DO.CATG", "RAW.TYPE"), Arrays.asList(start.getMetaKeywordCorpus().toArray()));
		assertEquals(new HashSet(Arrays.asList("DPR.CATG", "DPR.TYPE", "EXPTIME", "INS.MODE", "TPL.START",
				"PRO.CATG", "MJD-OBS")), new HashSet(start.getKeywordCorpus()));

		// In a select-execute node, the first child wraps a meta keyword and the second is the
		// minimum count. The keyword list, action and group event are plain fields on the node.
		ASTSelectExecuteStatement organisation = (ASTSelectExecuteStatement) start.getOrganisationRules().get(0);
		assertEquals(Arrays.asList("INS.MODE"), Arrays.asList(organisation.matchKeywords));
		assertEquals("BIAS_ACTION", organisation.action);
		assertEquals("TEMPLATE", organisation.groupEvent);
		assertEquals("B", organisation.groupEventExt);
		assertSame(ASTMetaKeyword.class, organisation.jjtGetChild(0).jjtGetChild(0).getClass());
		assertEquals(Integer.valueOf(3), ((ASTMinRet) organisation.jjtGetChild(1)).value);
		assertEquals(1, ((Node) start.getOrganisationRules().get(1)).jjtGetNumChildren());

		ASTActionRule action = (ASTActionRule) start.getAssociationRules().get("SCIENCE_ACTION");
		// Children of an action rule keep source order. The recipe and product come first. Each
		// associate select is preceded by its own minimum and maximum counts, and the priority
		// comes last.
		Class[] kinds = { ASTRecipe.class, ASTProduct.class, ASTMinRet.class, ASTMaxRet.class,
				ASTSelectAssociateStatement.class, ASTMinRet.class, ASTMaxRet.class,
				ASTSelectAssociateStatement.class, ASTPriority.class };
		assertEquals(kinds.length, action.jjtGetNumChildren());
		for (int i = 0; i < kinds.length; i++) {
			assertSame(kinds[i], action.jjtGetChild(i).getClass());
		}
		// The product's second child starts with the PRO.EXT keyword, followed by a node that
		// wraps a further product keyword.
		Node proExt = action.jjtGetChild(1).jjtGetChild(1);
		assertEquals("PRO.EXT", ((ASTProductKeyword) proExt.jjtGetChild(0)).name);
		assertSame(ASTProductKeyword.class, proExt.jjtGetChild(1).jjtGetChild(0).getClass());
		ASTSelectAssociateStatement calib = (ASTSelectAssociateStatement) action.jjtGetChild(4);
		// Fields are joined so one assertion shows them all. The SKY select further down is
		// checked without an order keyword.
		assertEquals("MASTER_BIAS calibFiles false MJD-OBS",
				calib.alias + " " + calib.dataSource + " " + calib.addToInput + " " + calib.orderKeyword);
		ASTSelectAssociateStatement sky = (ASTSelectAssociateStatement) action.jjtGetChild(7);
		assertEquals("SKY rawFiles true", sky.alias + " " + sky.dataSource + " " + sky.addToInput);
		assertEquals(Integer.valueOf(20), ((ASTPriority) action.jjtGetChild(8)).priority);

		ASTRecipe recipe = (ASTRecipe) ((Node) start.getAssociationRules().get("BIAS_ACTION")).jjtGetChild(0);
		// Recipe parameters are kept as a list in the order they are written.
		assertEquals(Arrays.asList("--stack.method=median", "--stack.kappa=5"), recipe.params);

		// Wrapping both sides in a TreeSet makes the check ignore order and duplicates among the
		// categories found in the tree.
		assertEquals(new TreeSet(Arrays.asList("MASTER_BIAS", "SCI_IMAGE")),
				new TreeSet(OcaUtil.findProductCategories(start)));
	}

	@Test
	public void buildsExpressionsByPrecedence() throws Exception {
		// The expected tree has or at the root. Its left side is not over the whole A == 1, so not
		// covers the comparison rather than A alone. Its right side is an and of the between over
		// B + 2 * C and the try between on D. Inside the between, the multiplication is the second
		// operand of the addition, so * binds tighter than +.
		Node condition = ((Node) new OcaParser(new StringReader(
				"if not A == 1 or B + 2 * C between 1 and 4 and D try between 1 and 2 then { }"))
				.Start().getClassificationRules().get(0)).jjtGetChild(0);
		assertSame(ASTLogicalOr.class, condition.getClass());
		assertSame(ASTEquals.class, condition.jjtGetChild(0).jjtGetChild(0).getClass());
		Node and = condition.jjtGetChild(1);
		assertSame(ASTTryBetween.class, and.jjtGetChild(1).getClass());
		Node between = and.jjtGetChild(0);
		assertSame(ASTBetween.class, between.getClass());
		assertSame(ASTMultiplication.class, between.jjtGetChild(0).jjtGetChild(1).getClass());
	}

	@Test
	public void reportsTheLineOfASyntaxError() {
		// The first input has an assignment with no value on its third line. The second has a
		// stray @ after execute on its second line. line[i] is the fragment that the message for
		// wrong[i] must contain.
		String[] wrong = { "if A == 1 then\n{\n  B = ;\n}", "select [] from A == 1\n\texecute X @" };
		String[] line = { "line 3", "line 2" };
		for (int i = 0; i < wrong.length; i++) {
			try {
				new OcaParser(new StringReader(wrong[i])).Start();
				fail(wrong[i]);
			} catch (ParseException e) {
				// Passing the message as the first argument makes a failing check print the actual
				// error text.
				assertTrue(e.getMessage(), e.getMessage().contains(line[i]));
			}
		}
	}
}
