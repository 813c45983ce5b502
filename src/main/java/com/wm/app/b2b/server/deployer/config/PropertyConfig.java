/*
 * Holds one named value of an asset and converts it to and from XML. It writes only the attributes
 * that differ from their defaults, so reading an element back restores the same flags. Subclasses
 * change only the element name, through getElementName. The value can be encrypted on demand, and
 * equality and hashing use only the name and the value.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.deployer.utils.DeployerXMLParserUtils;
import com.wm.util.CipherUtil;

import java.io.Serializable;
import java.util.Objects;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A property of an asset: &lt;property name="..." displayName="..." secure="true|false"
 * dynamic="true|false"&gt;&lt;value&gt;...&lt;/value&gt;&lt;/property&gt;. The configuration variable
 * key of a property is its name.
 */
public class PropertyConfig implements Serializable {
	public static final String VALUE_TRUE = "true";

	/**
	 * Null means the name serves as the key.
	 */
	private String dynamicVariableKey;


	private static final long serialVersionUID = 1L;

	protected String name;
	protected String value;
	protected String displayName;
	protected boolean secure;
	/**
	 * Properties are dynamic unless set otherwise; a missing dynamic attribute also reads as true.
	 */
	protected boolean dynamic = true;

	public PropertyConfig(String name, String value) {
		// The display name defaults to the name.
		this(name, value, name);
	}

	public PropertyConfig(String name, String value, String displayName) {
		this.name = name;
		this.value = value;
		this.displayName = displayName;
	}

	public PropertyConfig(String name, String value, String displayName, boolean secure) {
		this(name, value, displayName);
		this.secure = secure;
	}

	public PropertyConfig(Element element) {
		this.name = element.getAttributeValue("name");
		this.displayName = element.getAttributeValue("displayName");
		// A missing secure attribute parses as false.
		this.secure = Boolean.parseBoolean(element.getAttributeValue("secure"));
		String d = element.getAttributeValue("dynamic");
		this.dynamic = d == null || Boolean.parseBoolean(d);
		Element valueElem = DeployerXMLParserUtils.getElementValueChild(element);
		// With no value child the value stays null.
		this.value = valueElem == null ? null : valueElem.getText();
	}

	protected String getElementName() {
		return "property";
	}

	public Element getXML(Namespace acdlNS) {
		Element e = new Element(getElementName(), acdlNS);
		e.setAttribute("name", name);
		if (displayName != null) {
			e.setAttribute("displayName", displayName);
		}
		if (secure) {
			e.setAttribute("secure", "true");
		}
		// Secure and dynamic are written only when not at their defaults, matching how the element
		// constructor reads missing attributes.
		if (!dynamic) {
			e.setAttribute("dynamic", "false");
		}
		Element v = new Element("value", acdlNS);
		// A null value is written as an empty value element, so it reads back as an empty string
		// rather than null.
		v.setText(value == null ? "" : value);
		e.addContent(v);
		return e;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getDynamicVariableKey() {
		return dynamicVariableKey != null ? dynamicVariableKey : name;
	}

	/** The key the value is substituted under, when it is not the property's name. */
	public void setDynamicVariableKey(String key) {
		this.dynamicVariableKey = key;
	}

	/**
	 * The value encrypted (already encrypted values as they are); empty when it cannot be.
	 */
	public String encryptData() {
		try {
			// Null and already encrypted values pass through unchanged, so repeated calls encrypt
			// at most once.
			return value == null || CipherUtil.isEncrypted(value) ? value : CipherUtil.encrypt(value);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public boolean equals(Object o) {
		// Display name, secure, dynamic and variable key play no part. Two properties differing
		// only in those count as equal, and addProperty keeps the first.
		return o instanceof PropertyConfig && Objects.equals(name, ((PropertyConfig) o).name)
				&& Objects.equals(value, ((PropertyConfig) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}
}
