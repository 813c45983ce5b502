/*
 * Builds a SOAP 1.1 WS-Trust Issue request whose OnBehalfOf element holds a UsernameToken for sue.
 * It puts on the message context, by hand, the WS-Security result that names the calling client.
 * It then hands the context to SAML2TokenIssuer and checks the text of the response. The
 * assertion's subject must be the OnBehalfOf user, not the client, and its confirmation must be
 * sender-vouches.
 */
package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSUsernameTokenPrincipal;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.junit.jupiter.api.Test;

/**
 * The security token service's SAML 2.0 issuer: a WS-Trust request on behalf of a user gets a
 * response with an assertion whose subject is that user, vouched for by the server.
 */
class SAML2TokenIssuerTest {

    @Test
    void issuesAnAssertionOnBehalfOfTheNamedUser() throws Exception {
        String wst = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
        SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope request = f.getDefaultEnvelope();
        OMNamespace ns = f.createOMNamespace(wst, "wst");
        // The request token sits in the SOAP body; its RequestType is the WS-Trust namespace
        // followed by "/Issue".
        OMElement rst = f.createOMElement("RequestSecurityToken", ns, request.getBody());
        f.createOMElement("RequestType", ns, rst).setText(wst + "/Issue");
        OMNamespace wsse = f.createOMNamespace(WSConstants.WSSE_NS, "wsse");
        // The UsernameToken is nested inside OnBehalfOf and carries a user name only, with no
        // password.
        OMElement token = f.createOMElement("UsernameToken", wsse, f.createOMElement("OnBehalfOf", ns, rst));
        f.createOMElement("Username", wsse, token).setText("sue");

        // An empty configuration context, with no Axis2 repository, is enough to make a message
        // context to hold the envelope.
        MessageContext in = ConfigurationContextFactory.createEmptyConfigurationContext().createMessageContext();
        in.setEnvelope(request);
        // what WS-Security processing of the request left: the client the token service answers
        WSSecurityEngineResult client = new WSSecurityEngineResult(WSConstants.UT);
        client.put(WSSecurityEngineResult.TAG_PRINCIPAL, new WSUsernameTokenPrincipal("client", false));
        Vector<Object> results = new Vector<>();
        // RECV_RESULTS holds a Vector of WSHandlerResult. Here there is one result for the actor
        // "", with a UT engine result whose principal is "client".
        results.add(new WSHandlerResult("", List.of(client)));
        in.setProperty(WSHandlerConstants.RECV_RESULTS, results);

        String response = new SAML2TokenIssuer().issue(new RahasData(in)).toString();
        assertTrue(response.contains("RequestSecurityTokenResponse") && response.contains("saml2:Assertion"), response);
        // The NameID text must be sue, the OnBehalfOf user, and the subject confirmation method
        // must be sender-vouches.
        assertTrue(response.contains(">sue</saml2:NameID>") && response.contains("cm:sender-vouches"), response);
    }
}
