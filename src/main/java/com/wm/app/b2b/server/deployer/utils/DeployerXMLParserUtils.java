package com.wm.app.b2b.server.deployer.utils;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The functions in this class return the appropriate element of the asset based on namespace.
 * Currently two namespace schemes are supported; the first one is tried before falling back to the second.
 */
public final class DeployerXMLParserUtils{
	
	/**
	 * Return a list of Jdom elements corresponding to all the child elements of the passed element 
	 * whose local name is "asset", looked up in either of the two supported namespaces.
	 * @param element element 
	 * @return list of children
	 */
	public static List<Element> getElementComponentChildren(Element element)
	{
		// The first namespace wins whenever it yields any match; children in the second namespace
		// are then ignored, so the two are never merged.
		List<Element> componentsElem = element.getChildren("asset", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
        //fall back to the alternate namespace
		if (CollectionUtils.isEmpty(componentsElem)) { 
			// Reached only when the first lookup found nothing, so an element using only the
			// second namespace still resolves.
			componentsElem = element.getChildren("asset", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		
		return componentsElem;
	}
	
	/**
	 * Return a list of Jdom elements corresponding to all the child elements of the passed element 
	 * whose local name is "buildInfo", looked up in either of the two supported namespaces.
	 * @param element element
	 * @return list of children
	 */
	public static List<Element> getElementBuildPropChildren(Element element)
	{
		// Same two-step lookup as for assets: a non-empty result in the first namespace suppresses
		// the second.
		List<Element> buildPropertiesElem = element.getChildren("buildInfo", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
        //fall back to the alternate namespace
		if (CollectionUtils.isEmpty(buildPropertiesElem)) { 
			buildPropertiesElem = element.getChildren("buildInfo", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		
		return buildPropertiesElem;
	}

	/**
	 * Return a list of Jdom elements corresponding to all the child elements of the passed element 
	 * whose local name is "property", looked up in either of the two supported namespaces.
	 * @param element element
	 * @return list of children
	 */
	public static List<Element> getElementPropChildren(Element element)
	{
		// If both namespaces are absent the returned list is empty, so callers can iterate without
		// a null check.
		List<Element> propertiesElem = element.getChildren("property", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
		//fall back to the alternate namespace
		if (CollectionUtils.isEmpty(propertiesElem)) { 
			propertiesElem = element.getChildren("property", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		
		return propertiesElem;
	}
	
	/**
	 * Return a Jdom elements corresponding to the child element of the passed element 
	 * whose local name is "implementation.generic", looked up in either of the two supported namespaces.
	 * @param element element
	 * @return element children
	 */
	public static Element getElementImplChild(Element element)
	{
		// Single-child lookup; null from the first namespace triggers the second, and null from
		// both is returned to the caller.
		Element implementationElem = element.getChild("implementation.generic", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
		//fall back to the alternate namespace
		if (implementationElem == null) { 
			implementationElem = element.getChild("implementation.generic", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		
		return implementationElem;
	}

	/**
	 * Return a list of Jdom elements corresponding to all the child elements of the passed element 
	 * whose local name is "dependsOn", looked up in either of the two supported namespaces.
	 * @param element element
	 * @return list of children
	 */
	public static List<Element> getElementReferenceChildren(Element element)
	{
		// Mixed documents are not combined: dependsOn children in the second namespace are dropped
		// if any exist in the first.
		List<Element> referencesElem = element.getChildren("dependsOn", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
		//fall back to the alternate namespace
		if (CollectionUtils.isEmpty(referencesElem)) { 
			referencesElem = element.getChildren("dependsOn", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		
		return referencesElem;
	}

	/**
	 * Return a Jdom element  corresponding to the child element of the passed element 
	 * whose local name is "value", looked up in either of the two supported namespaces.
	 * @param elem element
	 * @return children element
	 */
	public static Element getElementValueChild(Element elem)
	{
		// Returns the first matching value child only; null if neither namespace has one.
		Element valueElem = elem.getChild("value", Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0"));
		//fall back to the alternate namespace
		if (valueElem == null) { 
			valueElem = elem.getChild("value", Namespace.getNamespace("http://namespaces.softwareag.com/acdl/1.0"));
		}
		return valueElem;
	}


	
}
