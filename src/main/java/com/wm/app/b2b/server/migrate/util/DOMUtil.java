/*
 * Parses configuration XML into DOM documents, finds and appends direct child elements, and writes
 * documents back to text or bytes. Every parse and every write gets a newly configured builder or
 * transformer, so no parser or transformer state is shared between calls.
 */
package com.wm.app.b2b.server.migrate.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * DOM helpers for configuration files: parsing, finding and adding elements, and writing.
 */
public final class DOMUtil {

	private DOMUtil() {
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature and the next, a document that has a DOCTYPE declaration makes parsing
		// fail with an exception instead of being read.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	public static Document getDocumentFromFile(File file) throws ParserConfigurationException, SAXException, IOException {
		return builder().parse(file);
	}

	public static Document getDocumentFromStream(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return builder().parse(in);
	}

	/** The first child element of that tag name, or null. */
	public static Element getFirstElementByTagName(Element parent, String tagName) {
		// Looks only at direct children, not deeper descendants, and compares the tag name
		// exactly, prefix included.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The first child element of that tag name whose attribute has that value, or null. */
	public static Element getFirstElementByTagNameAndAttrValue(Element parent, String tagName, String attrName, String attrValue) {
		// Scans the direct children in document order, like getFirstElementByTagName but through
		// the NodeList. attrValue must not be null.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && tagName.equals(((Element) n).getTagName())
					&& attrValue.equals(((Element) n).getAttribute(attrName))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** Appends a new child element with the attributes ({name, value} pairs) and text. */
	public static Element appendNewChild(Element parent, String tagName, String[][] attributes, String text) {
		Element child = parent.getOwnerDocument().createElement(tagName);
		// attributes must not be null. Each row uses only its first two entries, and setting the
		// same name twice keeps the later value.
		for (String[] attribute : attributes) {
			child.setAttribute(attribute[0], attribute[1]);
		}
		// Null or empty text adds no text node, which leaves an empty element.
		if (text != null && !text.isEmpty()) {
			child.setTextContent(text);
		}
		// Appended after all existing children, so the new element becomes the last child.
		parent.appendChild(child);
		return child;
	}

	private static Transformer transformer() throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// docToBytes gets UTF-8 bytes, while docToString gets characters whose declared encoding
		// is UTF-8. No indentation is requested.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		return transformer;
	}

	public static String docToString(Document doc) throws TransformerException {
		StringWriter writer = new StringWriter();
		transformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	public static byte[] docToBytes(Document doc) throws TransformerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
