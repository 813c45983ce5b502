/*
 * Holds one element of a tree built by Document, or the document itself when name is null.
 * Document's parser fills the package-private fields directly. children receives only elements;
 * text collects the text of the element and all its descendants, while ownText collects only its
 * own. srcStart and srcEnd index into the document's source string. Readers navigate by local
 * name, resolve namespaces by walking up the parents, and cut source spans when asked.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a parsed XML document: an element with its attributes, children
 * and text, and the span of the source text it was read from.
 */
public class Node {
  /**
   * The qualified name as written, prefix included; null only for the document.
   */
  String name;
  final Map<String, String> attributes = new LinkedHashMap<String, String>();
  final List<Node> children = new ArrayList<Node>();
  final StringBuilder text = new StringBuilder();
  final StringBuilder ownText = new StringBuilder();
  Node parent;
  /**
   * Copied from the parent at construction, so a node built without a parent has no document and
   * getSource returns null for it.
   */
  Document document;
  int srcStart;
  int srcEnd;

  Node() {
  }

  Node(String name, Node parent) {
    this.name = name;
    this.parent = parent;
    this.document = parent == null ? null : parent.document;
  }

  /** The element name without a namespace prefix. */
  public String getLocalName() {
    if (name == null)
      return null;
    // Example: "xs:element" gives "element".
    int i = name.indexOf(':');
    return i < 0 ? name : name.substring(i + 1);
  }

  /** The local name as a shared Name, so names compare with ==. */
  public Name getLocalNameWm() {
    String n = getLocalName();
    return n == null ? null : Name.create(n);
  }

  public String getName() {
    return name;
  }

  /** The namespace of the element: the xmlns declaration of its prefix, here or above; null when none. */
  public String getNamespaceURI() {
    if (name == null)
      return null;
    int i = name.indexOf(':');
    // An unprefixed name looks up the default "xmlns"; "wsdl:types" looks up "xmlns:wsdl" on the
    // element and then its ancestors, and the nearest declaration wins. An empty value gives null.
    String attr = i < 0 ? "xmlns" : "xmlns:" + name.substring(0, i);
    for (Node n = this; n != null; n = n.parent) {
      String uri = n.attributes.get(attr);
      if (uri != null)
        return uri.isEmpty() ? null : uri;
    }
    return null;
  }

  public String getAttribute(String attr) {
    return attributes.get(attr);
  }

  /**
   * Returns the live map, so changes to it change the node.
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public List<Node> getChildren() {
    return children;
  }

  public Node getParent() {
    return parent;
  }

  public Document getDocument() {
    return document;
  }

  /** The text of this element and of its children, in document order. */
  public String getText() throws WMDocumentException {
    return text.toString();
  }

  /** The text directly inside this element, without that of its children. */
  public String getOwnText() {
    return ownText.toString();
  }

  /** The element's source text, from its start tag to the end of its end tag. */
  public String getSource() {
    return document == null ? null : document.source.substring(srcStart, srcEnd);
  }

  /** The child elements whose local name is one of the names, in document order. */
  public List<Node> getChildElements(String[] names) {
    // Compares local names, so prefixes are ignored; a child is added once even if several names
    // match it.
    List<Node> out = new ArrayList<Node>();
    for (Node c : children) {
      for (String n : names) {
        if (n.equals(c.getLocalName())) {
          out.add(c);
          break;
        }
      }
    }
    return out;
  }

  public String toString() {
    // The document prints as "#document".
    return name == null ? "#document" : "<" + name + ">";
  }
}
