// Stands in for the maker's web services security library (com.talrero.wsstack.jaas.TransportCredentials): the credentials a SOAP request brought over its transport.
package com.talrero.wsstack.jaas;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportCredentials {

    private final Map<String, String> headers = new LinkedHashMap<>();
    private X509Certificate[] certificateChain;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setCertificateChain(X509Certificate[] chain) {
        certificateChain = chain;
    }
}
