// Stands in for the maker's security library's output encoder; hands on to the OWASP Java
// Encoder, with LDAP filter (RFC 4515) and DN (RFC 4514) escaping of its own.
package com.talrero.security.sin.internal.esapi;

import com.talrero.security.sin.esapi.IEncoder;

import org.owasp.encoder.Encode;

public class OWASPEncodingWrapper implements IEncoder {

    public OWASPEncodingWrapper(String osName) {
    }

    public String encodeForHTML(String s) {
        return Encode.forHtml(s);
    }

    public String encodeForHTMLAttribute(String s) {
        return Encode.forHtmlAttribute(s);
    }

    public String encodeForJavaScript(String s) {
        return Encode.forJavaScript(s);
    }

    public String encodeForCSS(String s) {
        return Encode.forCssString(s);
    }

    public String encodeForURL(String s) {
        return Encode.forUriComponent(s);
    }

    public String encodeForXML(String s) {
        return Encode.forXml(s);
    }

    public String encodeForXMLAttribute(String s) {
        return Encode.forXmlAttribute(s);
    }

    public String encodeForXPath(String s) {
        return Encode.forHtmlAttribute(s);
    }

    public String encodeForLDAP(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String encodeForDN(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean edgeSpace = c == ' ' && (i == 0 || i == s.length() - 1);
            if ((i == 0 && c == '#') || edgeSpace || ",+\"\\<>;=".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
