/*
 * Runs parsed OCA rules against OCAFile objects built in memory. classify sets meta keywords on
 * each file. organize groups the classified files into association blocks per action. associate
 * fills each block with a recipe, products and files chosen from raw and calibration lists, and
 * the tests call these in that order. Other tests check that SqlVisitor turns an action's selects
 * into SQL where and column clauses, and that each operator gives the expected result on typed,
 * undefined and missing values. The last test checks that a type error inside classify reports its
 * source line and column.
 */
package org.renvivel.oca.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.renvivel.oca.backend.AssociationBlock;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedFITSValue;

public class OcaRulesTest {

	/**
	 * Cards come as alternating keyword and value pairs, so an odd count makes cards[i + 1] throw.
	 * The id is stored both as the DP.ID card and through setDpId.
	 */
	static OCAFile file(String dpId, Object... cards) {
		Hashtable table = new Hashtable();
		table.put("DP.ID", dpId);
		for (int i = 0; i < cards.length; i += 2) {
			table.put(cards[i], cards[i + 1]);
		}
		OCAFile file = new OCAFile(table);
		file.setDpId(dpId);
		return file;
	}

	/**
	 * Builds a raw bias frame. MJD is given as a string so that BigDecimal keeps the exact decimal
	 * digits.
	 */
	static OCAFile bias(String dpId, String mode, String mjd) {
		return file(dpId, "DPR.CATG", "CALIB", "DPR.TYPE", "BIAS", "INS.MODE", mode, "MJD-OBS", new BigDecimal(mjd));
	}

	/**
	 * Builds a product file with PRO.CATG MASTER_BIAS, used as a calibration candidate during
	 * association.
	 */
	static OCAFile masterBias(String dpId, String mode, String mjd) {
		return file(dpId, "PRO.CATG", "MASTER_BIAS", "INS.MODE", mode, "MJD-OBS", new BigDecimal(mjd));
	}

	/**
	 * Selected files are told apart by this DP.ID card.
	 */
	static Object dpId(OCAFile file) {
		return file.getCards().get("DP.ID");
	}

	static OCAFile science() {
		return file("S1", "DPR.CATG", "SCIENCE", "DPR.TYPE", "OBJECT", "EXPTIME", new BigDecimal("200.0"),
				"INS.MODE", "A", "TPL.START", "T1", "MJD-OBS", new BigDecimal("55000.0"));
	}

	@Test
	public void classifiesOrganizesAndAssociates() throws Exception {
		ASTStart rules = OcaParserTest.parseSample();
		OCAFile s1 = science();
		// DPR.TYPE here holds a comma-separated value. The file ends up with DO.CATG LAMP and an
		// undefined RAW.TYPE.
		OCAFile lamp = file("L1", "DPR.CATG", "CALIB", "DPR.TYPE", "LAMP,FLAT", "MJD-OBS", new BigDecimal("54990.5"));
		// The input has three mode A biases, one mode B bias, one science frame and one lamp
		// frame. files[0] is B1, and the returned array is what organize receives.
		OCAFile[] files = rules.classify(new OCAFile[] { bias("B1", "A", "54990.1"), bias("B2", "A", "54990.2"),
				bias("B3", "A", "54990.3"), bias("B4", "B", "54990.4"), s1, lamp });
		assertEquals("BIAS", files[0].getMetaCards().get("RAW.TYPE"));
		// s1 and lamp are checked directly, because classify writes the meta keywords into the
		// objects passed in.
		assertEquals("OBJECT LONG", s1.getDoCatg() + " " + s1.getRawType());
		assertEquals("LAMP", lamp.getDoCatg());
		assertTrue(lamp.getMetaCards().get("RAW.TYPE") instanceof UndefinedFITSValue);

		// Three blocks are expected: the mode A biases, the lone mode B bias and the science
		// frame, with none for the lamp. The loop tells the two bias blocks apart by input count,
		// 3 against 1.
		AssociationBlock[] blocks = rules.organize(files);
		assertEquals(3, blocks.length);
		AssociationBlock biasA = null, biasB = null, sci = null;
		for (AssociationBlock block : blocks) {
			if (block.getAction().equals("SCIENCE_ACTION")) {
				sci = block;
			} else if (block.getInputFiles().length == 3) {
				biasA = block;
			} else {
				biasB = block;
			}
		}
		assertTrue(biasA.isValid());
		// The name B1_B joins the first input's id B1 with the rule's group extension B, not with
		// the mode A.
		assertEquals("TEMPLATE B1_B", biasA.getGroupEvent() + " " + biasA.getABName());
		assertEquals(Arrays.asList("INS.MODE"), Arrays.asList(biasA.getMatchKeywords()));
		// The mode B block holds one file, below the rule's minimum of 3, so it is invalid even
		// though it is still returned.
		assertFalse(biasB.isValid());
		assertEquals(3, biasB.getMinRequestedFiles());
		assertTrue(sci.isValid());

		// Both raw files are SKY frames, but only SKY1 shares TPL.START T1 with S1.
		OCAFile[] raws = { file("SKY1", "DPR.TYPE", "SKY", "TPL.START", "T1", "MJD-OBS", new BigDecimal("55000.01")),
				file("SKY2", "DPR.TYPE", "SKY", "TPL.START", "T2", "MJD-OBS", new BigDecimal("55000.02")) };
		// The SQL test below shows this select takes 1 to 2 files of the exemplar's INS.MODE and
		// flags MJD-OBS within one day. MB1 (0.1 day before 55000.0) and MB2 (0.3 after) qualify.
		// MB3 is two days off and MBB is mode B.
		OCAFile[] calibs = { masterBias("MB1", "A", "54999.9"), masterBias("MB2", "A", "55000.3"),
				masterBias("MB3", "A", "54998.0"), masterBias("MBB", "B", "55000.0") };
		// associate fills the blocks in place, so its return value is not needed here.
		rules.associate(blocks, raws, calibs);

		// Recipe, priority and product file name are joined into one string; the bias action has
		// priority 10 and the science action 20.
		assertEquals("xx_mbias 10 r.B1_mbias.fits", biasA.getRecipe() + " " + biasA.getPriority() + " "
				+ biasA.getProductFiles()[0].getPipefile());
		assertEquals(Arrays.asList("--stack.method=median", "--stack.kappa=5"), Arrays.asList(biasA.getRecipeParams()));

		assertTrue(sci.isValid());
		assertEquals("xx_science 20 r.S1_SCI_IMAGE.fits", sci.getRecipe() + " " + sci.getPriority() + " "
				+ sci.getProductFiles()[0].getPipefile());
		// The associated files and the selection block's files come in the same order, MB1 then
		// MB2.
		assertEquals(2, sci.getAssociatedFiles().length);
		assertEquals("MB1", dpId(sci.getAssociatedFiles()[0]));
		assertEquals("MB2", dpId(sci.getAssociatedFiles()[1]));
		OCAFile[] selected = sci.getSelectionBlocks().get(0).getSelectedFiles();
		assertEquals(2, selected.length);
		assertEquals("MB1 MB2", dpId(selected[0]) + " " + dpId(selected[1]));
		// Because the SKY select adds to the input, SKY1 follows S1 as the second input file.
		assertEquals(2, sci.getInputFiles().length);
		assertEquals("SKY1", dpId(sci.getInputFiles()[1]));

		// With only the mode B master bias on offer, the MASTER_BIAS select finds fewer than its
		// minimum of 1, so the block is invalid.
		AssociationBlock[] alone = rules.associate(rules.organize(new OCAFile[] { s1 }), raws,
				new OCAFile[] { calibs[3] });
		assertFalse(alone[0].isValid());

		// each block gets only the extra input files of its own action
		OCAFile s2 = file("S2", "DPR.CATG", "SCIENCE", "EXPTIME", new BigDecimal("200.0"), "INS.MODE", "A",
				"TPL.START", "T2", "MJD-OBS", new BigDecimal("55000.0"));
		// S1 uses template T1 and S2 uses T2, so each block must gain only the sky frame of its
		// own template: two inputs each, not three.
		for (AssociationBlock block : rules.associate(rules.organize(rules.classify(new OCAFile[] { science(), s2 })),
				raws, calibs)) {
			assertEquals(2, block.getInputFiles().length);
		}
	}

	@Test
	public void sqlVisitorWritesTheQueriesOfAnAction() throws Exception {
		// These map header keywords to column names, one map for the raw table and one for the
		// product table. A keyword with no entry cannot be turned into a column.
		Map<String, String> raw = new Hashtable<String, String>();
		raw.put("HIERARCH ESO DPR TYPE", "dpr_type");
		raw.put("HIERARCH ESO TPL START", "tpl_start");
		Map<String, String> calib = new Hashtable<String, String>();
		calib.put("HIERARCH ESO PRO CATG", "pro_catg");
		calib.put("HIERARCH ESO INS MODE", "ins_mode");
		calib.put("MJD-OBS", "mjd_obs");
		// The exemplar supplies the values of inputFile references: INS.MODE A, TPL.START T1 and
		// MJD-OBS 55000.5.
		OcaVisitorState state = new OcaVisitorState();
		state.setExemplar(file("S1", "INS.MODE", "A", "TPL.START", "T1", "MJD-OBS", new BigDecimal("55000.5")));

		((Node) OcaParserTest.parseSample().getAssociationRules().get("SCIENCE_ACTION"))
				.jjtAccept(new SqlVisitor(raw, calib, "raw_ist", "prod_ist"), state);

		// The visitor returns nothing useful; it writes the recipe and the selects into state.
		assertEquals("xx_science", state.getRecipe());
		SelectAssociateState[] selects = state.getSelects();
		assertEquals(2, selects.length);
		assertEquals("prod_ist MASTER_BIAS 1 2", selects[0].getDataSource() + " " + selects[0].getAlias() + " "
				+ selects[0].getMinRet() + " " + selects[0].getMaxRet());
		// The where clause filters only on PRO.CATG and the exemplar's mode, and the trailing
		// spaces and 1=1 are part of the exact text. The try between appears instead as the CASE
		// column checked next, with a window around the exemplar's 55000.5. The flag name ends in
		// a number, matched by \d+.
		assertEquals("pro_catg = 'MASTER_BIAS' and ins_mode = 'A' and  1=1 ", selects[0].getWhereClause().toString());
		String columns = selects[0].getColumnClause().toString();
		assertTrue(columns, columns.matches(Pattern.quote(
				",\nCASE\n  WHEN mjd_obs BETWEEN 55000.5 - 1 AND 55000.5 + 1 THEN 1\n  ELSE 0\nEND AS _match_flag_") + "\\d+"));
		// The SKY select reads the raw table, allows 0 to 5 files and adds them to the input.
		assertEquals("raw_ist SKY 0 5 true", selects[1].getDataSource() + " " + selects[1].getAlias() + " "
				+ selects[1].getMinRet() + " " + selects[1].getMaxRet() + " " + selects[1].getAddToInput());
		assertEquals("dpr_type = 'SKY' and tpl_start = 'T1'", selects[1].getWhereClause().toString());

		// a quote in a value of the input file, and two match flags in one select
		state = new OcaVisitorState();
		// A quote in a value is doubled in SQL, so O'B becomes 'O''B'.
		state.setExemplar(file("S2", "INS.MODE", "O'B", "MJD-OBS", new BigDecimal("55000.5")));
		((Node) new OcaParser(new StringReader("action TWO { select frame as MB from calibFiles where "
				+ "INS.MODE == inputFile.INS.MODE and MJD-OBS try between 1 and 2 and MJD-OBS try between 3 and 4; }"))
				.Start().getAssociationRules().get("TWO")).jjtAccept(new SqlVisitor(raw, calib, "raw_ist", "prod_ist"), state);
		selects = state.getSelects();
		assertTrue(selects[0].getWhereClause().toString().startsWith("ins_mode = 'O''B' and "));
		// Two try between terms in one select must produce differently named flag columns, or the
		// column clause would hold duplicate names.
		Matcher flags = Pattern.compile("_match_flag_\\d+").matcher(selects[0].getColumnClause());
		assertTrue(flags.find());
		String first = flags.group();
		assertTrue(flags.find());
		assertFalse(first.equals(flags.group()));
	}

	/**
	 * Each row pairs a condition with its expected result on the file built below: I = 5, F = 2.5,
	 * S = ABC, B = true, U undefined and M absent. Every comparison on U or M is false, even !=.
	 * ?= holds when its operand is undefined or equal. try between holds outside its range. regexp
	 * must match the whole string, and F == 2.50 holds against 2.5. The arithmetic row gives 10 +
	 * 5 - 2 = 13. and and or stop early, so S > 1 is never evaluated.
	 */
	static final Object[][] OPERATIONS = {
		{ "I == 5 and F == 2.50 and S == \"ABC\" and B == true", true },
		{ "I < F", false },
		{ "F <= 2.5 and I >= 5 and I > 4 and F != 2", true },
		{ "S != \"ABD\" and S like \"A%C\"", true },
		{ "S like \"%B\"", false },
		{ "S regexp \"[A-C]+\"", true },
		{ "S regexp \"B\"", false },
		{ "I is integer and F is float and S is string and B is boolean and U is undefined and M is undefined", true },
		{ "I is float", false },
		{ "F between 2 and 3", true },
		{ "I between 5 and 6", false },
		{ "F try between 10 and 20", true },
		{ "U ?= 3 and S ?= \"ABC\"", true },
		{ "S ?= \"X\"", false },
		{ "I * 2 + F / 0.5 - I % 3 == 13.0 and S + I == \"ABC5\" and I + U is undefined", true },
		{ "U == 1 or U != 1 or U < 1 or M >= 1 or M like \"%\" or U regexp \".*\"", false },
		{ "not U == 1 and not (I > 9)", true },
		{ "false and false or true", true },
		{ "1 + 2 * 3 == 7", true },
		{ "S is integer and S > 1", false },
		{ "true or S > 1", true },
	};

	@Test
	public void operatorsGiveTheirValuesOnTypedAndUndefinedOperands() throws Exception {
		// Each row becomes a rule that sets R<i>, so a single classify evaluates them all. A false
		// row leaves R<i> unset, and Boolean.TRUE.equals counts that as false.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < OPERATIONS.length; i++) {
			text.append("if " + OPERATIONS[i][0] + " then { R" + i + " = true; }\n");
		}
		OCAFile file = file("F1", "I", new BigInteger("5"), "F", new BigDecimal("2.5"), "S", "ABC",
				"B", Boolean.TRUE, "U", new UndefinedFITSValue());
		new OcaParser(new StringReader(text.toString())).Start().classify(new OCAFile[] { file });
		for (int i = 0; i < OPERATIONS.length; i++) {
			assertEquals((String) OPERATIONS[i][0], OPERATIONS[i][1], Boolean.TRUE.equals(file.getMetaCards().get("R" + i)));
		}
	}

	@Test
	public void anOperatorOnWrongTypesFailsNamingItsLine() throws Exception {
		ASTStart rules = new OcaParser(new StringReader("if true then { }\nif S > 1 then { R = 1; }")).Start();
		try {
			rules.classify(new OCAFile[] { file("F1", "S", "ABC") });
			fail();
		} catch (InterpretationException e) {
			// The position is carried by the cause wrapped in the InterpretationException, not by
			// the outer exception.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("(Line 2, Column 6)"));
		}
	}
}
