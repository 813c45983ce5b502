/*
 * Pairs a namespace URI with a local name as an immutable value, compared and hashed by both parts
 * and printed in the {namespace}localName form.
 */
package com.wm.util;

/**
 * A qualified XML name: a namespace and a local name.
 */
public class QName {

	private final String namespaceURI;
	private final String localName;

	public QName(String namespaceURI, String localName) {
		this.namespaceURI = namespaceURI;
		this.localName = localName;
	}

	public static QName create(String namespaceURI, String localName) {
		return new QName(namespaceURI, localName);
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	@Override
	public boolean equals(Object o) {
		// Both parts go through String.valueOf, so two null parts compare equal; hashCode uses the
		// same conversion to stay consistent with equals.
		return o instanceof QName && String.valueOf(namespaceURI).equals(String.valueOf(((QName) o).namespaceURI))
				&& String.valueOf(localName).equals(String.valueOf(((QName) o).localName));
	}

	@Override
	public int hashCode() {
		return String.valueOf(namespaceURI).hashCode() * 31 + String.valueOf(localName).hashCode();
	}

	@Override
	public String toString() {
		// A null or empty namespace prints the local name alone; ("urn:x", "a") prints as
		// {urn:x}a.
		return namespaceURI == null || namespaceURI.isEmpty() ? localName : "{" + namespaceURI + "}" + localName;
	}
}
