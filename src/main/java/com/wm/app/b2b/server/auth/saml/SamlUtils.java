/*
 * Resolves a SAML 1.0 artifact into a login name by sending an artifact request over SOAP to a
 * resolver endpoint and reading the subject from the returned assertion. getLoginName(String)
 * drives the chain: the endpoint comes from a system property, getSamlResponse builds the request
 * and envelope and sends them, getSamlAssertion takes the first assertion, and getAuthStatement
 * supplies the first statement. During the send, the process-wide HTTPS hostname verifier is
 * swapped for one driven by server configuration. The other public methods print an assertion and
 * compare two certificates by issuer, subject and serial number.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.ext.jsse.JSSEUtils;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.AssertionArtifact;
import org.opensaml.saml1.core.AuthenticationStatement;
import org.opensaml.saml1.core.Request;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Statement;
import org.opensaml.ws.soap.client.BasicSOAPMessageContext;
import org.opensaml.ws.soap.client.SOAPClient;
import org.opensaml.ws.soap.client.http.HttpClientBuilder;
import org.opensaml.ws.soap.client.http.HttpSOAPClient;
import org.opensaml.ws.soap.client.http.HttpSOAPRequestParameters;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.BasicParserPool;

public class SamlUtils {

	private static final String SOAP_ACTION_HEADER_VALUE = "http://www.oasis-open.org/committees/security";
	
	public static final String SAMLART_STRING = new String("SAMLart"); 	
	
	public static final String SAML_ENDPOINT_PROP = "watt.server.auth.samlResolver"; 	
	 
	/**
	 * Reads the resolver URL from the JVM system properties and falls back to the fixed local URL
	 * when the property is unset.
	 */
	private static String getEndPoint() {
		//get value from configured property
		return System.getProperty(SAML_ENDPOINT_PROP, "http://localhost:8585/services/SAML"); 
	}	
	
    public static String getLoginName(String samlArtifact) throws Exception {
    	
    	Assertion assertion = getSamlAssertion(getEndPoint(), samlArtifact);
    	return getLoginName(assertion);
    }

    public static Assertion getSamlAssertion(String securityProviderEndpoint, String samlArtifact) throws Exception
    {
    	Response samlResponse= getSamlResponse(securityProviderEndpoint, samlArtifact);
    	return getSamlAssertion(samlResponse);

    }
    
    /**
     * Only the first assertion is used. A null response, a null list or an empty list gives null,
     * which the caller must handle.
     */
    public static Assertion getSamlAssertion(Response samlResponse) {
    	Assertion assertion=null;
    	
    	if (samlResponse != null)
    	{
    		List<Assertion> assertions = samlResponse.getAssertions();
			if(assertions != null && assertions.size() > 0) {
				assertion = assertions.get(0);
	    	}
    	}
    	
    	return assertion;
    }
    
    /**
     * Returns null, after logging, when the SOAP body holds no SAML Response element. Any failure,
     * including the missing-response case below, reaches the caller wrapped in a new Exception, so
     * the real cause is in getCause().
     */
    public static Response getSamlResponse(String securityProviderEndpoint, String samlArtifactString) throws Exception {

    	Response response = null;
    	
    	try {   
			// Bootstrapping sets up the builder factory that buildSAML1ArtifactResolve and
			// buildSOAP11Envelope read, so it must run before either one. Here it runs on every
			// call.
			DefaultBootstrap.bootstrap();

			Request samlRequest = buildSAML1ArtifactResolve(samlArtifactString);
			Envelope envelope = buildSOAP11Envelope(samlRequest);
			BasicSOAPMessageContext soapContext = new BasicSOAPMessageContext();
			soapContext.setOutboundMessage(envelope);

			// The SOAP Action is required...just an identifying string for the receiver
			SOAPClient.SOAPRequestParameters requestParameters = new HttpSOAPRequestParameters(SOAP_ACTION_HEADER_VALUE);
			soapContext.setSOAPRequestParameters(requestParameters);
	
			BasicParserPool parserPool = new BasicParserPool();
			parserPool.setNamespaceAware(true);
		
			HttpClientBuilder clientBuilder = new HttpClientBuilder();
			HttpSOAPClient soapClient = new HttpSOAPClient(clientBuilder.buildClient(), parserPool);
		
			//Set custom hostname verifier
			synchronized (SamlUtils.class) {
			// The default verifier is shared by the whole JVM. Holding the class lock while
			// swapping it keeps two concurrent calls from saving each other's custom verifier as
			// the default to restore.
			HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(customVerifier);
			
			try {
			 soapClient.send(securityProviderEndpoint, soapContext);	
			}
			catch(Exception e)
			{
				throw e;
			}
			finally {
				//Revert to default host name verifier
				HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
			}
			}
			

			Envelope soapResponse = (Envelope) soapContext.getInboundMessage();
			if (soapResponse == null)  //Unable to retrieve SOAP Response
			{ 
				throw new Exception("No SOAP response");
			}
			// The first Response element found in the body wins, and any other elements are
			// skipped.
			List<XMLObject> responses = soapResponse.getBody().getUnknownXMLObjects();
			Iterator<XMLObject> itr = responses.iterator();

			while (itr.hasNext()) {
			
				XMLObject resp = (XMLObject) itr.next();
				if (resp instanceof Response) {
					response = (Response) resp; 
					break;
				}
			}
			
			if(response == null) {
				JournalLogger.logInfo(9999, 12, "Could not find a response message");
			}
			
    	}
		catch (Throwable e) {
			throw new Exception(e);
		}
    	
		return response;
 		
    }
   
    /**
     * The configuration value decides the outcome. With "true", a host that fails the JSSE check
     * is logged and rejected. With "log", it is logged but accepted. With any other value, every
     * host is accepted without a check.
     */
    private static HostnameVerifier customVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) { 
			// log and return success/failure based on config
			String checkHostName = Config.getProperty("true", "watt.net.ssl.client.hostnameverification");
			if(("true".equals(checkHostName) || "log".equals(checkHostName)) && !JSSEUtils.verify(hostname, session)) {
				JournalLogger.logDebugPlus(1, 22, 47, new Object[] {JSSEUtils.getCommonName(session), hostname}); 
				if("true".equals(checkHostName))
					return false;
			}
			
			return true;

		}
	};

    
	/**
	 * Reads the name identifier from the subject of the first statement. If there is no statement,
	 * or the identifier is null, an exception is thrown instead of returning null.
	 */
	public static String getLoginName(Assertion samlAssertion) throws Exception {
	
		//Extract the NameIdentifier from the assertion 
		String loginName = null;
    	AuthenticationStatement samlStatement = getAuthStatement(samlAssertion); 
    	
    	if(samlStatement != null) {
			loginName = samlStatement.getSubject().getNameIdentifier().getNameIdentifier();
    	}

		if(loginName == null) {
			throw new Exception("Failed to extract user from SAML assertion");
		}
		
		return loginName;
	}
	
	/**
	 * Prints nothing when the assertion has no statements.
	 */
	public static void displayAssertion(PrintWriter outWriter, Assertion samlAssertion) throws Exception {
		AuthenticationStatement samlStatement = getAuthStatement(samlAssertion);
		
		if(samlStatement != null) {
			outWriter.println("Valid Assertion::\n\tLogin m_name: " + samlStatement.getSubject().getNameIdentifier().getNameIdentifier());
			outWriter.println("\n\tAuthentication Method: " + samlStatement.getAuthenticationMethod()); 
		}
	}
  
	
	/**
	 * Two certificates match only if issuer DN, subject DN and serial number are all equal. For
	 * example, the same issuer and serial with a different subject returns false. Two nulls also
	 * return false.
	 */
	public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2) throws Exception {
		
		if (cert1 == null || cert2 == null)
			return false;

		//Compare cert IssuerDN
		if( !cert1.getIssuerDN().toString().equals(cert2.getIssuerDN().toString()) )
			return false;
		
		//Compare cert SubjectDN
		if( !cert1.getSubjectDN().toString().equals(cert2.getSubjectDN().toString()) )
			return false;
		
		//Compare cert Serial number
		if( !cert1.getSerialNumber().equals(cert2.getSerialNumber()) )
			return false;

		return true;
	}

	//Get the AuthStatement from the SAML assertion
	private static AuthenticationStatement getAuthStatement(Assertion samlAssertion) {
		AuthenticationStatement samlStatement = null;
		List<Statement> statements = samlAssertion.getStatements();
		if(statements != null && statements.size() > 0) {
			// The first statement is cast to an authentication statement, so any other statement
			// type there throws ClassCastException.
			samlStatement = (AuthenticationStatement) statements.get(0);
		}
		return samlStatement;
	}
	
	//Used to track num. of sent requests
	private static int requestID = 1;
 
	private static Request buildSAML1ArtifactResolve(String base64Artifact)
	{
		// Builds a SAML 1.0 Request carrying the assertion artifact

		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		Request request = (Request) bf.getBuilder(Request.DEFAULT_ELEMENT_NAME).buildObject(Request.DEFAULT_ELEMENT_NAME);

		AssertionArtifact assertionArtifact = (AssertionArtifact) bf.getBuilder(AssertionArtifact.DEFAULT_ELEMENT_NAME).buildObject(AssertionArtifact.DEFAULT_ELEMENT_NAME);

		assertionArtifact.setAssertionArtifact(base64Artifact);

		request.getAssertionArtifacts().add(assertionArtifact);

		// The counter is shared across calls, so request IDs run "Request1", "Request2" and so on
		// for the life of the class.
		request.setID("Request" + Integer.toString(requestID++));

		// Artifact requests are sent as SAML version 1.0 and stamped with the current time.
		request.setVersion(SAMLVersion.VERSION_10);

		request.setIssueInstant(new DateTime());

		return request;
	}
	
	private static Envelope buildSOAP11Envelope(XMLObject payload) {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		Envelope envelope = (Envelope) bf.getBuilder(Envelope.DEFAULT_ELEMENT_NAME).buildObject(Envelope.DEFAULT_ELEMENT_NAME);
		Body body = (Body) bf.getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME);
		// The request is added as the body's only child, which is the element that the send step
		// posts to the endpoint.
		body.getUnknownXMLObjects().add(payload);
		envelope.setBody(body);
		return envelope;
	}	
}
