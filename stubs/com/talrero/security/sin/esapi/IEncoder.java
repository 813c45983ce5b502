// Stands in for the maker's security library's output encoder interface (ESAPI style).
package com.talrero.security.sin.esapi;

public interface IEncoder {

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
}
