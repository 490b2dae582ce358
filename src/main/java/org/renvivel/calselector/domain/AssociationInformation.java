/*
 * Holds one association as a tree: its own input files, category, flags and messages, plus nested
 * associations of the same type. getAllMessages and getAllFiles flatten the tree depth first.
 * toXML and fromXML map it to and from XML by walking the same tree recursively through toElement
 * and fromElement. The getters hand out the live collections, which fromElement fills in place.
 */
package org.renvivel.calselector.domain;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.renvivel.oca.backend.SelectionBlock.MatchType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One association: a set of input files (DP.ID to category) with its calibrations, which are
 * nested associations, one per type, possibly with calibrations of their own.
 * 
 * In XML an association is an <code>association</code> element with its fields as attributes,
 * a <code>file</code> element per input file, a <code>message</code> element per message and
 * an <code>association</code> element per nested association. DP.IDs are attribute values,
 * since they hold ':' and cannot be element names.
 */
public class AssociationInformation {

	/**
	 * Keyed by DP.ID, so file elements are written in DP.ID order and a file appears at most once
	 * per association.
	 */
	private SortedMap<String, String> inputFiles = new TreeMap<String, String>();

	private List<AssociationInformation> associations = new ArrayList<AssociationInformation>();

	private String category;

	private boolean complete;

	private boolean auxiliary;

	/**
	 * Boxed so that unknown is distinct from false. Null is written as a missing attribute and
	 * read back as null.
	 */
	private Boolean certified;

	/**
	 * Defaults to NONE for a new instance, but fromElement sets null when the attribute is
	 * missing.
	 */
	private MatchType matchType = MatchType.NONE;

	private List<String> messages = new ArrayList<String>();

	private CalSelectorMode mode;

	/**
	 * @return the messages of this association followed by those of the nested associations
	 */
	public List<String> getAllMessages() {
		// Depth first, so the messages of a nested association are followed by those of its own
		// nested ones before its next sibling's.
		List<String> allMessages = new ArrayList<String>(messages);
		for (AssociationInformation association : associations) {
			allMessages.addAll(association.getAllMessages());
		}
		return allMessages;
	}

	/**
	 * @return the input files of this association and of the nested associations
	 */
	public SortedMap<String, String> getAllFiles() {
		SortedMap<String, String> allFiles = new TreeMap<String, String>(inputFiles);
		for (AssociationInformation association : associations) {
			// putAll lets later entries win. If the parent lists X as FLAT and a nested
			// association lists X as BIAS, the result maps X to BIAS.
			allFiles.putAll(association.getAllFiles());
		}
		return allFiles;
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	public String toXML() throws ParserConfigurationException, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toElement(doc));

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The transformer's own declaration is switched off, and a fixed UTF-8 declaration with a
		// newline is prepended, so the output always starts with that exact line.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets an indent width of two spaces, read by transformers that support this Xalan
		// property.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + writer.toString();
	}

	private Element toElement(Document doc) {
		Element element = doc.createElement("association");
		setAttribute(element, "category", category);
		// The two primitive flags are always written, while the nullable fields go through
		// setAttribute and may be omitted.
		element.setAttribute("complete", String.valueOf(complete));
		element.setAttribute("auxiliary", String.valueOf(auxiliary));
		setAttribute(element, "certified", certified);
		setAttribute(element, "matchType", matchType);
		setAttribute(element, "mode", mode);
		for (Map.Entry<String, String> file : inputFiles.entrySet()) {
			Element fileElement = doc.createElement("file");
			fileElement.setAttribute("dpId", file.getKey());
			setAttribute(fileElement, "category", file.getValue());
			element.appendChild(fileElement);
		}
		for (String message : messages) {
			Element messageElement = doc.createElement("message");
			messageElement.setTextContent(message);
			element.appendChild(messageElement);
		}
		// Nested associations become child elements after the files and messages, recursing to any
		// depth.
		for (AssociationInformation association : associations) {
			element.appendChild(association.toElement(doc));
		}
		return element;
	}

	/**
	 * A null value is written as a missing attribute.
	 */
	private static void setAttribute(Element element, String name, Object value) {
		if (value != null) {
			element.setAttribute(name, value.toString());
		}
	}

	private static String getAttribute(Element element, String name) {
		// hasAttribute lets a missing attribute map to null, matching setAttribute, which omits
		// nulls.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Reads an association written by toXML.
	 */
	public static AssociationInformation fromXML(String xml) throws ParserConfigurationException, SAXException,
			IOException {
		// Parses the whole string in memory and converts the document element, which toXML writes
		// as the root association.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		return fromElement(doc.getDocumentElement());
	}

	private static AssociationInformation fromElement(Element element) {
		AssociationInformation info = new AssociationInformation();
		info.setCategory(getAttribute(element, "category"));
		// parseBoolean gives true only for "true" in any case, so a missing complete or auxiliary
		// attribute reads as false.
		info.setComplete(Boolean.parseBoolean(element.getAttribute("complete")));
		info.setAuxiliary(Boolean.parseBoolean(element.getAttribute("auxiliary")));
		String certified = getAttribute(element, "certified");
		info.setCertified(certified == null ? null : Boolean.valueOf(certified));
		String matchType = getAttribute(element, "matchType");
		info.setMatchType(matchType == null ? null : MatchType.getEnum(matchType));
		String mode = getAttribute(element, "mode");
		// valueOf matches the enum names that toElement writes through toString, and throws
		// IllegalArgumentException on any other text.
		info.setMode(mode == null ? null : CalSelectorMode.valueOf(mode));
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Skips the whitespace text nodes that indented output puts between child elements,
			// and any comment nodes.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			if (child.getTagName().equals("file")) {
				// Writes into the map returned by getInputFiles, which is the field itself. Child
				// elements with other tags are ignored.
				info.getInputFiles().put(child.getAttribute("dpId"), getAttribute(child, "category"));
			} else if (child.getTagName().equals("message")) {
				info.addMessage(child.getTextContent());
			} else if (child.getTagName().equals("association")) {
				info.getAssociations().add(fromElement(child));
			}
		}
		return info;
	}

	public SortedMap<String, String> getInputFiles() {
		return inputFiles;
	}

	public void setInputFiles(SortedMap<String, String> inputFiles) {
		this.inputFiles = inputFiles;
	}

	public List<AssociationInformation> getAssociations() {
		return associations;
	}

	public void setAssociations(List<AssociationInformation> associations) {
		this.associations = associations;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isAuxiliary() {
		return auxiliary;
	}

	public void setAuxiliary(boolean auxiliary) {
		this.auxiliary = auxiliary;
	}

	public Boolean getCertified() {
		return certified;
	}

	public void setCertified(Boolean certified) {
		this.certified = certified;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public CalSelectorMode getMode() {
		return mode;
	}

	public void setMode(CalSelectorMode mode) {
		this.mode = mode;
	}
}
