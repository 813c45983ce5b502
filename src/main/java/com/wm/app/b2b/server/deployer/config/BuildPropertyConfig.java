/*
 * Property written under a buildInfo element instead of property, and never marked dynamic.
 */
package com.wm.app.b2b.server.deployer.config;

import org.jdom2.Element;

/**
 * A build information property of a composite: &lt;buildInfo name="..."&gt;&lt;value&gt;...&lt;/value&gt;&lt;/buildInfo&gt;.
 */
public class BuildPropertyConfig extends PropertyConfig {

	private static final long serialVersionUID = 1L;

	public BuildPropertyConfig(String name, String value) {
		super(name, value);
		this.dynamic = false;
	}

	public BuildPropertyConfig(Element element) {
		super(element);
		// Set after the parent reads the element, so a dynamic attribute in the XML is ignored and
		// getXML always writes dynamic="false".
		this.dynamic = false;
	}

	@Override
	protected String getElementName() {
		return "buildInfo";
	}
}
