package org.renvivel.calselector;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.renvivel.calselector.domain.AssociationInformation;

public class XMLFormatter {
	private static Logger logger = Logger.getLogger(XMLFormatter.class);
	
	/**
	 * Returns one tab-separated line per input file, then recurses into the child associations
	 * with info as their parent. Top-level rows are SCIENCE and get an empty Parent column. Child
	 * rows are CALIB and take the parent's first input-file key as Parent, or an empty one if the
	 * parent has no input files.
	 */
	public static String format(AssociationInformation info, AssociationInformation parent) throws Exception {
		StringBuffer buf = new StringBuffer();
		for (Map.Entry<?, ?> entry : info.getInputFiles().entrySet()) {
			if (parent == null) {
				buf.append("SCIENCE\t");
			} else {
				buf.append("CALIB\t");
			}
			buf.append(entry.getKey() + "\t" + entry.getValue() + "\t");
			if (parent == null) {
				buf.append("\t");
			} else if (parent.getInputFiles().size() > 0) {
				buf.append(parent.getInputFiles().firstKey() + "\t");
			} else {
				buf.append("\t");
			}
			buf.append(info.isComplete() + "\t");
			buf.append(info.getCategory() + "\t");
			buf.append((info.isAuxiliary() ? "auxiliary" : "main") + "\t");
			buf.append(info.getCertified() + "\t");
			buf.append(info.getMatchType().toString() + "\n");
		}
		for (AssociationInformation association : info.getAssociations()) {
			buf.append(format(association, info));
		}
		return buf.toString();
	}

	public static void main(String[] args) {
		int exitCode = 0;
		try {
			if (args.length != 1) {
				System.err.println("Usage: XMLFormatter <filename>");
				// The process exits here, and the finally block then calls exit again with code 0.
				System.exit(1);
			}
			AssociationInformation info = AssociationInformation.fromXML(FileUtils.readFileToString(new File(args[0])));
			System.out.println("DprType\tdpId\tfileCategory\tParent\tComplete\tassocCategory\tType\tCertified\tmatchType");
			System.out.println("----------------------------------------------------------------------------------");
			System.out.println(format(info, null));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			exitCode = -1;
		} catch (Throwable e) {
			e.printStackTrace();
			exitCode = -1;
		} finally {
			System.exit(exitCode);
		}
	}

}
