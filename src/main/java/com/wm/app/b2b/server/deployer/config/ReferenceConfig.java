/*
 * Immutable pair of a dependency's name and target, read from and written to a dependsOn element;
 * equality and hashing cover both fields.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;
import java.util.Objects;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * An asset another asset depends on: &lt;dependsOn name="..." target="..."/&gt;.
 */
public class ReferenceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String target;

	public ReferenceConfig(String name, String target) {
		this.name = name;
		this.target = target;
	}

	public ReferenceConfig(Element element) {
		// Missing attributes leave the fields null.
		this(element.getAttributeValue("name"), element.getAttributeValue("target"));
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public Element getXML(Namespace acdlNS) {
		Element e = new Element("dependsOn", acdlNS);
		e.setAttribute("name", name);
		e.setAttribute("target", target);
		return e;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both name and target match, e.g. (a, x) and (a, y) differ.
		return o instanceof ReferenceConfig && Objects.equals(name, ((ReferenceConfig) o).name)
				&& Objects.equals(target, ((ReferenceConfig) o).target);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, target);
	}
}
