// Stand-in for the maker's keystore accessor library: security configuration to and from XML.
package com.talrero.sc.security.keystoreaccessor.api.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Form: &lt;securityConfig&gt;&lt;keyStore name="" type="" provider="" location=""/&gt;...&lt;trustStore .../&gt;&lt;/securityConfig&gt;
 */
public final class XmlParamsConverter {
	private XmlParamsConverter() {
	}

	public static SecurityConfigParams configFromXml(Node node) {
		Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
		SecurityConfigParams params = new SecurityConfigParams();
		NodeList stores = root.getChildNodes();
		for (int i = 0; i < stores.getLength(); i++) {
			if (!(stores.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) stores.item(i);
			String name = e.getAttribute("name");
			String type = e.getAttribute("type");
			String provider = e.hasAttribute("provider") ? e.getAttribute("provider") : e.getAttribute("storeProviderName");
			String location = e.getAttribute("location");
			if ("keyStore".equalsIgnoreCase(e.getLocalName() == null ? e.getTagName() : e.getLocalName())) {
				params.addKeyStoreConfig(new KeyStoreConfig(name, type, provider, location));
			} else if ("trustStore".equalsIgnoreCase(e.getLocalName() == null ? e.getTagName() : e.getLocalName())) {
				params.addTrustStoreConfig(new TrustStoreConfig(name, type, provider, location));
			}
		}
		return params;
	}

	public static String configToXml(SecurityConfigParams params) {
		StringBuilder sb = new StringBuilder("<securityConfig>");
		params.getKeyStoreConfigs().values().forEach(c -> append(sb, "keyStore", c));
		params.getTrustStoreConfigs().values().forEach(c -> append(sb, "trustStore", c));
		return sb.append("</securityConfig>").toString();
	}

	private static void append(StringBuilder sb, String tag, StoreConfig c) {
		sb.append('<').append(tag);
		attr(sb, "name", c.getName());
		attr(sb, "type", c.getType());
		attr(sb, "provider", c.getProvider());
		attr(sb, "location", c.getLocation());
		sb.append("/>");
	}

	private static void attr(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
		}
	}
}
