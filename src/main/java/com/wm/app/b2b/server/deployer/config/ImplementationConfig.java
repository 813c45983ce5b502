/*
 * Holds the asset type of a component and converts it to and from its XML element.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;
import java.util.Objects;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The implementation of an asset: its type, written as &lt;implementation.generic type="..."/&gt;.
 */
public class ImplementationConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	public ImplementationConfig(String type) {
		this.type = type;
	}

	public ImplementationConfig(Element element) {
		// A missing element or a missing type attribute leaves the type null.
		this.type = element == null ? null : element.getAttributeValue("type");
	}

	public String getType() {
		return type;
	}

	public Element getXML(Namespace acdlNS) {
		Element e = new Element("implementation.generic", acdlNS);
		// A null type writes the element with no type attribute, which reads back as null.
		if (type != null) {
			e.setAttribute("type", type);
		}
		return e;
	}

	@Override
	public boolean equals(Object o) {
		// CompositeConfig looks its components up by the type's name
		return o instanceof String ? o.equals(type)
				: o instanceof ImplementationConfig && Objects.equals(type, ((ImplementationConfig) o).type);
	}

	@Override
	public int hashCode() {
		// Based on the type alone, matching equality between two ImplementationConfig objects.
		return Objects.hashCode(type);
	}
}
