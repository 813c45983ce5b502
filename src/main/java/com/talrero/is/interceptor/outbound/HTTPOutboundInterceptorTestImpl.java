/*
 * Test interceptor for outbound HTTP calls. Before a request is sent, preProcess prints its
 * payload, URL, method and correlation ID to standard output. After the response arrives,
 * postProcess prints its correlation ID, payload, status code and message. The correlation ID lets
 * a reader pair each request with its response in the output.
 */
package com.talrero.is.interceptor.outbound;

import com.talrero.is.interceptor.HttpInterceptorException;
import com.talrero.is.interceptor.HttpInterceptorOutboundIFC;

import java.util.HashMap;
import java.util.Map;

public class HTTPOutboundInterceptorTestImpl implements HttpInterceptorOutboundIFC {

    private HashMap<String, String> correlIdMap = new HashMap<>();
    private int preCalls;
    private int postCalls;

    @Override
    public void preProcess(String requestURL, String requestType, String httpVersion, Map headers, byte[] streamBytes, String correlationID) throws HttpInterceptorException {

        // The body bytes are decoded with the platform default charset. The headers and the HTTP
        // version are received but not printed.
        String requestPayload = new String(streamBytes);

        System.out.println("request Payload ############ " + requestPayload);
        System.out.println("request URL ############ " + requestURL);
        System.out.println("request Type ############ " + requestType);
        System.out.println("request correlationID ############ " + correlationID);

    }

    @Override
    public void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes, String correlationID) {

        System.out.println("response correlationID ############ " + correlationID);
        // The response bytes are also decoded with the platform default charset.
        System.out.println("response Payload ############ " + new String(bytes));
        System.out.println("response Code ############ " + responseCode);
        System.out.println("response Message ############ " + responseMessage);

    }
}
