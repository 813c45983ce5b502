/*
 * Models one deployable asset as a named entry with a display name, an implementation, properties
 * and references to other assets, and turns it into and out of an XML "asset" element. A
 * per-thread list of name prefixes decides which native IS design assets may be referenced:
 * addReference consults it through allowedNativeAsset before storing a reference. Each thread must
 * set these filters before building references, or all native IS design references are dropped.
 * Equality and hashing rest on the name, so the name must be set before an instance is hashed or
 * compared.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;
import com.talrero.deployer.common.acdl.AcdlUtils;
import com.wm.app.b2b.server.deployer.utils.DeployerXMLParserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class ComponentConfig extends DeployerConfig implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Held per thread, so filters set on one thread are invisible to components built on another.
	 */
	private static ThreadLocal<List<String>> nativeServiceFilter = new ThreadLocal<>();
	
	public static void setNativeServiceFilters(String filters) {
		// The split does not trim, so "pub., wm." yields the prefixes "pub." and " wm.", and the
		// second matches nothing that lacks the leading space.
		List<String> _filters = Arrays.asList(filters.split(","));
		setNativeServiceFilters(_filters);
	}
	
	public static void setNativeServiceFilters(List _filters) {
		nativeServiceFilter.set(_filters);
	}
	
	public static List<String> getNativeServiceFilters() {
		return nativeServiceFilter.get();
	}
	
	/**
	 * Written as an XML attribute only when non-blank.
	 */
	private String displayName;
	private String packageName ;
	private String dynamicVariableKey;
	protected boolean isDynamic = true;
	
	private List<ReferenceConfig> references = new ArrayList<ReferenceConfig>();
	
	public ComponentConfig(String name) {
		super();
		this.name = name;
	}
	
	public ComponentConfig(Element elem) {
		super();
		fromXML(elem);
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		// The dynamic variable key follows the display name and the package name is cleared, so
		// setPackageName and setDynamicVariableKey must come after this call to keep their values.
		this.dynamicVariableKey = displayName;
		this.packageName = null;
	}

	public void addReference(String name, String target,  String nsName, String assetType) {
		// Only "design" assets are filtered; any other asset type, including null, is always
		// added.
		if ("design".equals(assetType)) {
			// Native IS assets are only referenced when they match one of the configured filters
			if (AcdlUtils.isNativeAsset(target, AcdlConstants.SAGApplicationNs.IS) && ! allowedNativeAsset(target)) {
				return;
			}
		}
		addReference(new ReferenceConfig(name, target));
	}
	
	private boolean allowedNativeAsset(String name) {
		// With no filter list set on the current thread this returns false, so every native IS
		// design asset is rejected.
		if (nativeServiceFilter.get() != null) {
			// True when the name starts with any prefix; for example, "pub.flow:debug" passes the
			// filter "pub.".
			return	nativeServiceFilter.get().stream().filter(name::startsWith).findFirst().orElse(null) != null;
		} 
		
		return false;
	}

	private void addReference(ReferenceConfig referenceConfig) {
		// Duplicates are judged by ReferenceConfig.equals, so adding the same reference twice
		// keeps one entry.
		if(! references.contains(referenceConfig)) {
			references.add(referenceConfig);
		}
	}

	protected void removeReference(ReferenceConfig referenceConfig) {
		references.remove(referenceConfig);
	}
	
	
	@Override
	public int hashCode() {
		// Uses the name alone, which agrees with equals because equal components always share a
		// name; a null name throws here.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ComponentConfig) {
			ComponentConfig otherConfig = (ComponentConfig)obj;
			if (! name.equals(otherConfig.name)) {
				return false;
			}
			// Each list must contain the other, so order and repeat counts are ignored;
			// implementation and display name take no part.
			if (! otherConfig.properties.containsAll(properties)) {
				return false;
			}
			if (! properties.containsAll(otherConfig.properties)) {
				return false;
			}
			if (! otherConfig.references.containsAll(references)) {
				return false;
			}
			if (! references.containsAll(otherConfig.references)) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	
	public Element getXML(Namespace acdlNS) {
		final Element comp = new Element("asset", acdlNS);	// $NON-NLS-1$
		comp.setAttribute("name", getName());	// $NON-NLS-1$
		// A display name of only spaces is treated as absent and no attribute is written.
		if (displayName != null && displayName.trim().length()>0) {
			comp.setAttribute("displayName", getDisplayName());  // $NON-NLS-1$
	    }
		
		if (this.implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}
		
		if (this.properties != null && ! this.properties.isEmpty()) {
			for (PropertyConfig property :  properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}
		
		if (this.references != null && ! this.references.isEmpty()) {
			for (ReferenceConfig reference :  references) {
				comp.addContent(reference.getXML(acdlNS));
			}
		}
		
		return comp;
	}
	
	
	public List<ReferenceConfig> getReferences() {
		// The live list is returned, so callers that change it change this component.
		return references;
	}

	/**
	 * Final because the constructor calls it. Parsed properties and references are appended to the
	 * existing lists, and references skip the duplicate and native-asset checks in addReference.
	 */
	public final void fromXML(Element element) {
		name = element.getAttributeValue("name");	// $NON-NLS-1$
		displayName = element.getAttributeValue("displayName");	// $NON-NLS-1$
		
		Element implementationElem =  DeployerXMLParserUtils.getElementImplChild(element);
		implementation = new ImplementationConfig(implementationElem);
		
		List<Element> propertiesElem = DeployerXMLParserUtils.getElementPropChildren(element);
		for (Element propetyElem :  propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}
		
		List<Element> referencesElem =  DeployerXMLParserUtils.getElementReferenceChildren(element);
		for (Element referenceElem :  referencesElem) {
			references.add(new ReferenceConfig(referenceElem));
		}
	}

	/** The property of the name, or null. */
	public PropertyConfig getProperty(String name) {
		// A linear scan that returns the first property with an equal name when several share it.
		for (PropertyConfig p : getProperties()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public String getDynamicVariableKey() {
		return dynamicVariableKey;
	}

	public void setDynamicVariableKey(String key) {
		this.dynamicVariableKey = key;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}
	
	
}
