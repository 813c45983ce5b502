/*
 * Holds a composite deployment configuration: a named set of component configurations plus the
 * composite's own implementation and properties. It can be built from an XML stream, a file, a
 * parsed element or in memory, and written back as an "asset_composite" element or as a
 * pretty-printed temporary stream. Lookups search the component list by name, display name,
 * implementation or reference target, each by a linear scan. The partial-package manifest flag and
 * patch id live only in memory and do not go through the XML.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.deployer.utils.DeployerXMLParserUtils;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class CompositeConfig extends DeployerConfig implements Serializable{

	private static final long serialVersionUID = 1L;
	private List<ComponentConfig> components = new ArrayList<ComponentConfig>();
	/**
	 * Defaults to true; neither getXML nor fromXML touches this field or the patch id.
	 */
	private boolean partialPackageManifest =  true;
	private String partialPackagePatchId = null;
	
	
	private Document loadDocument(InputStream inStream) throws DeployerException {
		Document document =  null;
		try {
			// Non-validating parse; with the external entity and external DTD features off, the
			// input cannot pull in outside files.
			SAXBuilder saxBuilder = new SAXBuilder(false);
			// Do not resolve external entities or DTDs
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxBuilder.build(inStream);
		} catch (Exception ex) {
			throw new DeployerException(ex);
		}
		return document;
	}
	
	private Document loadDocument(File f) throws DeployerException {
		Document document =  null;
		try {
			document =  loadDocument(new FileInputStream(f));
		} catch (FileNotFoundException ex) {
			throw new DeployerException(ex);
		}
		return document;
	}
	
	public CompositeConfig(InputStream srcDocStream)  throws DeployerException {
		super();
		Document srcDoc = loadDocument(srcDocStream);
		fromXML(srcDoc.getRootElement());
	}
	
	public CompositeConfig(File file)  throws DeployerException {
		super();
		Document srcDoc = loadDocument(file);
		fromXML(srcDoc.getRootElement());
	}
	
	public CompositeConfig(String name, List<ComponentConfig> components) {
		super();
		this.name = name;
		// The caller's list is kept as is, not copied, so later changes on either side show in
		// both.
		this.components = components;
	}
	
	public CompositeConfig(Element element) {
		super();
		fromXML(element);
	}
	
	public CompositeConfig(String name) {
		super();
		this.name = name;
	}
	
	public Element getXML() throws DeployerException {
		final Namespace acdlNS = Namespace.getNamespace("http://namespaces.talrero.com/acdl/1.0");	// $NON-NLS-1$
		final Element comp = new Element("asset_composite", acdlNS);	// $NON-NLS-1$
		comp.setAttribute("targetNamespace", DeployerConfigConstants.ESB_NS);	// $NON-NLS-1$
		comp.setAttribute("name", getName());	// $NON-NLS-1$
		// Stamps the running server's build version, so the same configuration serialised on
		// different builds gives different output.
		comp.setAttribute("runtimeVersion", Build.getVersion());	// $NON-NLS-1$
		if (this.implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}

		// Build properties read by fromXML live in this same list, so they are written back
		// through their own getXML here.
		if (this.properties != null && ! this.properties.isEmpty()) {
			for (PropertyConfig property :  properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}

		if (this.components != null && ! this.components.isEmpty()) {
			for (ComponentConfig component :  components) {
				comp.addContent(component.getXML(acdlNS));
			}
		}
		return comp;
	}
	
	public void fromXML(Element element)  {
		name = element.getAttributeValue("name");	// $NON-NLS-1$
		Element implementationElem = DeployerXMLParserUtils.getElementImplChild(element);		
		implementation = new ImplementationConfig(implementationElem);
		
		List<Element> propertiesElem = DeployerXMLParserUtils.getElementPropChildren(element);
		for (Element propetyElem :  propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}
		
		// Build properties are appended after the ordinary ones into one list and are told apart
		// only by their class.
		List<Element> buildPropertiesElem = DeployerXMLParserUtils.getElementBuildPropChildren(element);
		for (Element propetyElem :  buildPropertiesElem) {
			properties.add(new BuildPropertyConfig(propetyElem));
		}
		
		List<Element> componentsElem =  DeployerXMLParserUtils.getElementComponentChildren(element);
		for (Element componentElem :  componentsElem) {
			components.add(new ComponentConfig(componentElem));
		}
	}
	
	public FileUtil.TemporaryOutputStream getXMLAsStream() throws DeployerException {
		Document doc = new Document(getXML());
		Format format = Format.getPrettyFormat();
		// Drops the XML declaration and encoding, so the output begins directly with the root
		// element.
		format.setOmitDeclaration(true);
		format.setOmitEncoding(true);
	    XMLOutputter outputter = new XMLOutputter(format);
	    
	    FileUtil.TemporaryOutputStream tos = null;
		try {
			// The stream is created in the deployer work directory and handed to the caller, who
			// owns it from then on.
			tos = FileUtil.TemporaryOutputStream.create(DeployerUtils.getWorkDir());
			outputter.output(doc, tos);
		} catch (IOException ioe) {
			throw new DeployerException(ioe);
		}
	    return tos;
	}
	
	public void addComponent(ComponentConfig component) {
		// Duplicates are judged by ComponentConfig.equals, which compares name, properties and
		// references; two components both named "A" but with different references are both kept.
		if(! components.contains(component)) {
			components.add(component);
		}
	}

	public boolean removeComponent(ComponentConfig component) {
		return components.remove(component);
	}
	
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Name, implementation and the component sets decide equality; properties and the
		// partial-package fields are ignored.
		if (obj instanceof CompositeConfig) {
			CompositeConfig otherConfig = (CompositeConfig)obj;
			if (! name.equals(otherConfig.name)) {
				return false;
			}
			if (! implementation.equals(otherConfig.implementation)) {
				return false;
			}
			if (! otherConfig.components.containsAll(components)) {
				return false;
			}
			if (! components.containsAll(otherConfig.components)) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	public List<ComponentConfig> getComponents() {
		return components;
	}
	
	public List<ComponentConfig> getComponents(String implementationType) {
		// Builds a new list, so the result can be changed without touching the composite.
		List<ComponentConfig> foundComponents = new ArrayList<ComponentConfig>();
		for  (ComponentConfig component : components) {
			if (component.getImplementation().equals(implementationType)) {
				foundComponents.add(component);
			}
		}
		return foundComponents;
	}

	public List<ComponentConfig> getReferringComponents(String assetId) {
		List<ComponentConfig> referringComponents = new ArrayList<ComponentConfig>();
		for  (ComponentConfig component : components) {
			List<ReferenceConfig> references = component.getReferences();
			
			// A component is added once for each of its references whose target matches, so one
			// holding two such references appears twice.
			for (ReferenceConfig reference :  references) {
				if (reference.getTarget().equals(assetId)) {
					referringComponents.add(component);
				}
			}
		}
		return referringComponents;
	}
	
	public ComponentConfig getComponent(String assetName) {
		ComponentConfig componentConfig = null;
		// Returns the first component with an equal name, or null when none matches.
		for  (ComponentConfig component : components) {
			if (component.getName().equals(assetName)) {
				componentConfig =  component;
				break;
			}
		}
		return componentConfig;
	}
	
	public boolean componentExistsWithName(String assetDisplayName) {
		for  (ComponentConfig component : components) {
			// Components without a display name never match.
			if (component.getDisplayName() != null && component.getDisplayName().equals(assetDisplayName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean componentOrChildExistsWithName(String assetDisplayName) {
		for  (ComponentConfig component : components) {
			if (component.getDisplayName() != null && component.getDisplayName().equals(assetDisplayName)) {
				return true;
			}
			// A prefix match: for "Orders" this is true for "Orders.sub" and also for
			// "OrdersArchive".
			if (component.getDisplayName() != null && component.getDisplayName().startsWith(assetDisplayName)) {
				return true;
			}
		}
		return false;
	}
	
	public ComponentConfig getComponent(String assetName, String implementationType) {
		ComponentConfig componentConfig = null;
		for  (ComponentConfig component : components) {
			// Both the name and the implementation must match; the first such component wins, else
			// null.
			if (component.getName().equals(assetName) && component.getImplementation().equals(implementationType)) {
				componentConfig =  component;
				break;
			}
		}
		return componentConfig;
	}
	
	public boolean isPartialPackageManifest() {
		return partialPackageManifest;
	}

	public void setPartialPackageManifest(boolean partialPackageManifest) {
		this.partialPackageManifest = partialPackageManifest;
	}

	public String getPartialPackagePatchId() {
		return partialPackagePatchId;
	}

	public void setPartialPackagePatchId(String partialPackagePatchId) {
		this.partialPackagePatchId = partialPackagePatchId;
	}

	public static void main(String[] args) throws Exception {
		// Loads a composite from a local file and prints the name and implementation type of each
		// component that refers to the asset id "User.a".
		CompositeConfig compositeConfig =  new CompositeConfig(new File("c:\\temp\\isconfiguration.acdl"));
		List<ComponentConfig> components = compositeConfig.getReferringComponents("User.a");
		for (ComponentConfig component : components) {
			System.out.println("ID   : "+component.getName());
			System.out.println("Type : "+component.getImplementationType());
		}
		
	}
	
}
