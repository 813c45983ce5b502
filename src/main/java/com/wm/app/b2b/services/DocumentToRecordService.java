/*
 * Converts a parsed XML document into nested CValues. bind handles the document level: the strict
 * type check, the processing instructions before the root, and the root element. element then
 * recurses through child elements. Options are read from the input once, in the constructor, and
 * setHandleProInstructions must be called before bind to take effect.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds an XML document to IData, the reverse of {@link RecordToDocumentService}: each element a
 * key, repeated elements an array, attributes "@name" keys (or the "attrPrefix" of the input),
 * the text of an element with attributes or children "*body", a text-only element a String.
 * With "makeArrays" "false" repeated elements stay one key each, in document order. A
 * "documentTypeName" must name a document type of the namespace when the binder is strict; else
 * one that names none is not used. The processing instructions before the root element are bound
 * as "?target" keys unless setHandleProInstructions(false).
 */
public class DocumentToRecordService {

	private final String attrPrefix;
	private final String documentTypeName;
	private final boolean strict;
	private final boolean makeArrays;
	/** A processing instruction other than the XML declaration: its target and its data. */
	private static final Pattern PROCESSING_INSTRUCTION = Pattern.compile("<\\?(?!xml[\\s?])([^\\s?]+)(.*?)\\?>", Pattern.DOTALL);

	private boolean handleProInstructions = true;
	private boolean isXTD;

	public DocumentToRecordService(IData input, boolean strict) {
		IDataCursor c = input.getCursor();
		String prefix = IDataUtil.getString(c, "attrPrefix");
		documentTypeName = IDataUtil.getString(c, "documentTypeName");
		// Only a value whose string form is "false", in any case, turns arrays off; a missing key
		// becomes "null" and leaves them on.
		makeArrays = !"false".equalsIgnoreCase(String.valueOf(IDataUtil.get(c, "makeArrays")));
		c.destroy();
		this.strict = strict;
		// Only an absent prefix falls back to @; an empty prefix is kept and gives bare attribute
		// names.
		attrPrefix = prefix == null ? "@" : prefix;
	}

	public void setHandleProInstructions(boolean handle) {
		handleProInstructions = handle;
	}

	public void setIsXTD(boolean xtd) {
		isXTD = xtd;
	}

	/** The document's root element as a one-key CValues. */
	public Object bind(Document doc) throws WMDocumentException, WattReferenceException {
		if (strict && documentTypeName != null && Namespace.current().getNode(NSName.create(documentTypeName)) == null) {
			throw new WattReferenceException(documentTypeName);
		}
		CValues out = new CValues();
		if (handleProInstructions) {
			Node root = doc.getRootElement();
			String source = doc.getSource();
			// Only the source before the first occurrence of the root element is searched. e.g.
			// <?xml-stylesheet href="a"?> there gives the key ?xml-stylesheet with the value
			// href="a", while the pattern skips the XML declaration.
			Matcher pi = PROCESSING_INSTRUCTION.matcher(root == null ? source : source.substring(0, source.indexOf(root.getSource())));
			while (pi.find()) {
				out.put("?" + pi.group(1), pi.group(2).trim());
			}
		}
		for (Node n : doc.getChildren()) {
			if (n.getName() != null) {
				out.put(n.getName(), element(n));
			}
		}
		return out;
	}

	private Object element(Node n) throws WMDocumentException {
		List<Node> kids = new ArrayList<>();
		for (Node k : n.getChildren()) {
			if (k.getName() != null) {
				kids.add(k);
			}
		}
		// Trimming makes own text of only whitespace count as empty, so it adds no *body.
		String ownText = n.getOwnText().trim();
		if (kids.isEmpty() && n.getAttributes().isEmpty()) {
			// A leaf without attributes is returned as its untrimmed text instead of a CValues.
			return n.getText();
		}
		CValues v = new CValues();
		for (Map.Entry<String, String> a : n.getAttributes().entrySet()) {
			v.put(attrPrefix + a.getKey(), a.getValue());
		}
		// Without arrays, each child is inserted after the last key, so keys keep document order,
		// a repeated name appears once per element, and *body comes last.
		if (!makeArrays && !kids.isEmpty()) {
			IDataCursor c = v.getCursor();
			c.last();
			for (Node k : kids) {
				c.insertAfter(k.getName(), element(k));
			}
			if (!ownText.isEmpty()) {
				c.insertAfter("*body", ownText);
			}
			c.destroy();
			return v;
		}
		// LinkedHashMap keeps names in the order they first appear, and later siblings with the
		// same name join that name's list.
		Map<String, List<Object>> grouped = new LinkedHashMap<>();
		for (Node k : kids) {
			grouped.computeIfAbsent(k.getName(), x -> new ArrayList<>()).add(element(k));
		}
		for (Map.Entry<String, List<Object>> e : grouped.entrySet()) {
			List<Object> l = e.getValue();
			if (l.size() == 1) {
				v.put(e.getKey(), l.get(0));
			} else if (l.stream().allMatch(o -> o instanceof IData)) {
				v.put(e.getKey(), l.toArray(new IData[0]));
			} else {
				v.put(e.getKey(), l.stream().map(String::valueOf).toArray(String[]::new));
			}
		}
		// An element with attributes but no child elements gets its full, untrimmed text as the
		// body; with child elements, only non-empty own text is added.
		if (kids.isEmpty()) {
			v.put("*body", n.getText());
		} else if (!ownText.isEmpty()) {
			v.put("*body", ownText);
		}
		return v;
	}
}
