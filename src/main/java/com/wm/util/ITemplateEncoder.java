/*
 * Declares only the contract, with no behaviour of its own. Implementations are set on
 * EncoderProxy by name, and each method maps one string to its encoded form for the context its
 * name gives.
 */
package com.wm.util;

/**
 * Encodes values for the context an output template writes them in, so that they show as text
 * and cannot change the page (HTML, JavaScript, CSS, URL, XML, XPath, LDAP).
 */
public interface ITemplateEncoder {

    String encodeForHTML(String s);

    String encodeForHTMLAttribute(String s);

    String encodeForJavaScript(String s);

    String encodeForCSS(String s);

    String encodeForURL(String s);

    String encodeForXML(String s);

    String encodeForXMLAttribute(String s);

    String encodeForXPath(String s);

    String encodeForLDAP(String s);

    String encodeForDN(String s);

    String encodeForHTMLThenJavaScript(String s);

    String encodeForURLThenJavaScript(String s);

    String encodeForDoubleJavaScript(String s);
}
