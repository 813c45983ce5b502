/*
 * Issues a SAML 2.0 assertion inside a WS-Trust response when the request's OnBehalfOf token
 * carries a non-blank user name, and otherwise passes the request to the parent issuer unchanged.
 * The issuer name, lifetime and signing aliases come from the default token issuer config, the
 * subject comes from createSubject, and the signing key comes from createSignKeyHolder. TrustUtil
 * builds the RSTR skeleton, and the marshalled assertion DOM is imported into its
 * requested-security-token element. The JAXP factory system property and the DOOM flag are changed
 * while issuing and reset in the finally block.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.dom.jaxp.DocumentBuilderFactoryImpl;
import org.apache.axiom.om.util.UUIDGenerator;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.impl.util.SignKeyHolder;
import org.apache.ws.security.util.XmlSchemaDateFormat;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class SAML2TokenIssuer extends org.apache.rahas.impl.SAML2TokenIssuer {
	@Override
	public SOAPEnvelope issue(RahasData data) throws TrustException {
		MessageContext inMsgCtx = data.getInMessageContext();
		// Holds the factory property value seen before the override. It stays null when the
		// OnBehalfOf branch is never reached, and the finally block restores only a non-null
		// value.
		String docBuilderFac = null;
		try {

			String username;
			// Looks for OnBehalfOf directly under the RST, in the WS-Trust namespace of this
			// request's version.
			OMElement onBehalfElem = data.getRstElement().getFirstChildWithName(new QName(data.getWstNs(), "OnBehalfOf"));
			username = null;
			if (onBehalfElem != null) {
				// Expects the first child of OnBehalfOf to be a token element whose own first
				// child holds the user name. For example, the text "  alice " becomes "alice",
				// while blank text leaves username null so the request falls through to
				// super.issue.
				OMElement unameTokenElem = onBehalfElem.getFirstElement();
				if (unameTokenElem != null) {
					OMElement uname = unameTokenElem.getFirstElement();
					String text = uname.getText();
					if (text != null && !"".equals(text.trim())) {
						username = text.trim();
					}
				}
			}
			if (username != null) {
				TokenIssuerConfig config = TokenIssuerConfigFactory.getDefaultTokenIssuerConfig();
				// The response envelope uses the same SOAP namespace as the incoming envelope, so
				// SOAP 1.1 and 1.2 requests each get a matching reply.
				SOAPEnvelope env = TrustUtil.createSOAPEnvelope(inMsgCtx.getEnvelope().getNamespace().getNamespaceURI());
				// OpenSAML bootstrap needs the Xerces DocumentBuilderFactory; the previous value is restored afterwards
				docBuilderFac = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");

				// OpenSAML must be bootstrapped before the builders and marshallers below are
				// used. The bootstrap runs while the factory property points at Xerces.
				DefaultBootstrap.bootstrap();
				AssertionBuilder assertionBuilder = new AssertionBuilder();
				Assertion assertion = (Assertion) assertionBuilder.buildObject();
				// Set the version
				assertion.setVersion(SAMLVersion.VERSION_20);
				// Generate a unique id
				assertion.setID(UUIDGenerator.getUUID());

				// Set the Issuer
				IssuerBuilder issuerBuilder = new IssuerBuilder();
				Issuer issuer = (Issuer) issuerBuilder.buildObject();
				issuer.setValue(config.getIssuerName());
				assertion.setIssuer(issuer);
				// Set the issuing date
				assertion.setIssueInstant(new DateTime());

				// Set the subject
				Subject subject = createSubject(data,username);
				assertion.setSubject(subject);

				// the condition tag
				ConditionsBuilder conditionsBuilder = new ConditionsBuilder();
				Conditions conditions = (Conditions) conditionsBuilder.buildObject();
				// This instant is reused for the Lifetime element below, so Conditions and
				// Lifetime state the same window.
				DateTime creationDate = new DateTime();
				// The TTL is taken as seconds: a TTL of 300 puts NotOnOrAfter 300000 ms after
				// NotBefore.
				DateTime expirationDate = new DateTime(creationDate.getMillis() + config.getTtl() * 1000);
				conditions.setNotBefore(creationDate);
				conditions.setNotOnOrAfter(expirationDate);

				assertion.setConditions(conditions);

				// Signing happens only when both the keystore alias and the key alias are
				// non-empty; otherwise the assertion goes out unsigned.
				if (!Strings.isEmpty(config.getIssuerKeyStoreAlias()) && !Strings.isEmpty(config.getIssuerKeyAlias())) {
					SignKeyHolder signKeyHolder = createSignKeyHolder(config.getIssuerKeyStoreAlias(), config.getIssuerKeyAlias());
					assertion = setSignature(assertion, signKeyHolder) ;
				} else {
					// Marshalling is still required when there is no signature, because an
					// OpenSAML object has no DOM until it is marshalled, and getDOM below depends
					// on that DOM.
					MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
					Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
					marshaller.marshall(assertion);
				}
				int wstVersion = data.getVersion();
				OMElement rstrElem;
				// version 1 puts the RSTR directly into the body, later versions wrap it in a collection
				if (1 == wstVersion) {
					rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(wstVersion, env.getBody());
				} else {
					OMElement rstrcElem = TrustUtil.createRequestSecurityTokenResponseCollectionElement(wstVersion, env.getBody());
					rstrElem = TrustUtil.createRequestSecurityTokenResponseElement(wstVersion, rstrcElem);
				}

				// Set the token type
				OMElement tokenTypeElement = TrustUtil.createTokenTypeElement(wstVersion, rstrElem);
				tokenTypeElement.setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");

				if (data.getAppliesToAddress() != null) {
					TrustUtil.createAppliesToElement(rstrElem, data.getAppliesToAddress(), data.getAddressingNs());
				}

				// The attached reference is a same-document reference: "#" followed by the
				// assertion ID set above, typed as a SAML 2.0 token.
				TrustUtil.createRequestedAttachedRef(wstVersion, rstrElem, "#" + assertion.getID(), "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");

				// Set lifetime
				DateFormat zulu = new XmlSchemaDateFormat();
				TrustUtil.createLifetimeElement(wstVersion, rstrElem, zulu.format(creationDate.toDate()), zulu.format(expirationDate.toDate()));

				// Set the requestedSecurityToken element
				OMElement reqSecTokenElem = TrustUtil.createRequestedSecurityTokenElement(wstVersion, rstrElem);
				
				// tempNode and assertionElement are the same marshalled element; tempNode is the
				// node that gets imported.
				Node tempNode = assertion.getDOM();
				Element assertionElement = assertion.getDOM();
				ByteArrayOutputStream byteArrayOutputStrm = new ByteArrayOutputStream();

				DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
				DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
				LSSerializer writer = impl.createLSSerializer();
				LSOutput output = impl.createLSOutput();

				output.setByteStream(byteArrayOutputStrm);
				writer.write(assertionElement, output);

				String elementString = byteArrayOutputStrm.toString();

				DocumentBuilderFactoryImpl.setDOOMRequired(true);
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setNamespaceAware(true);

				DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();

				ByteArrayInputStream inputStrm = new ByteArrayInputStream(elementString.trim().getBytes());
				Document document = docBuilder.parse(inputStrm);
				Element rootElement = document.getDocumentElement();

				// Deep-imports the assertion DOM into the document that owns the RSTR element,
				// then appends it as an Axiom node. The cast of rstrElem to a DOM Element relies
				// on the envelope being built as DOOM.
				reqSecTokenElem.addChild((OMNode) ((Element) rstrElem).getOwnerDocument().importNode(tempNode, true));
				return env;
			}
			// Reached when no usable user name was found. It sits inside the try, so failures in
			// the parent issuer are also logged and wrapped.
			return super.issue(data);
		} catch (Exception e) {
			Server.logError(e);
			throw new ISTrustException(e.getMessage(), e);
		} catch (Throwable t) {
			Server.logError(t);
			throw new ISTrustException(t);
		} finally {
			// The DOOM flag is cleared on every exit, including the super.issue path and failures.
			DocumentBuilderFactoryImpl.setDOOMRequired(false);
			if (docBuilderFac != null) {
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory", docBuilderFac);
			}
		}
	}

	/**
	 * Loads the named keystore and re-parses each certificate of the alias's chain as X.509, then
	 * pairs the chain with that alias's private key. Any failure, including an alias with no
	 * chain, becomes a TrustException with a fixed message and no cause.
	 */
	public SignKeyHolder createSignKeyHolder(String keyStoreName, String keyAlias) throws TrustException {
		SignKeyHolder signKeyHolder = new SignKeyHolder();
		try {
			KeyStore keyStore = ISKeyStoreManager.getInstance().getKeyStore(keyStoreName);
			// get the certificate chain of the signing key
			Certificate[] certChain = keyStore.getCertificateChain(keyAlias);
			X509Certificate[] certs = new X509Certificate[certChain.length];
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < certChain.length; i++) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(certChain[i].getEncoded());
				certs[i] = (X509Certificate) certFactory.generateCertificate(byteStream);
			}

			KeyStore.PrivateKeyEntry privateKeyEntry = ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreName, keyAlias);
			String sigAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			// Only the first certificate of the chain decides the algorithm: "DSA" selects
			// dsa-sha1, and any other key algorithm name keeps rsa-sha1.
			String pubKeyAlgo = certs[0].getPublicKey().getAlgorithm();
			if (pubKeyAlgo.equalsIgnoreCase("DSA")) {
				sigAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			}
			signKeyHolder.setIssuerCerts(certs);
			signKeyHolder.setIssuerPK(privateKeyEntry.getPrivateKey());
			signKeyHolder.setSignatureAlgorithm(sigAlgo);
			return signKeyHolder;
		} catch (Exception e) {
			throw new TrustException("Error creating issuer signature");
		}
	}

	/**
	 * Builds a Subject whose NameID is the user name with a fixed name qualifier. It adds a single
	 * sender-vouches SubjectConfirmation that carries no confirmation data.
	 */
	private Subject createSubject(RahasData data,String username) throws Exception {

		XMLObjectBuilderFactory builderFactory = org.opensaml.Configuration.getBuilderFactory();
		SAMLObjectBuilder<Subject> subjectBuilder = (SAMLObjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject subject = (Subject) subjectBuilder.buildObject();
		// set the nameId
		NameIDBuilder nb = new NameIDBuilder();
		NameID nameID = nb.buildObject();
		nameID.setValue(username);
		nameID.setNameQualifier("urn:webmethods:integrationserver");
		subject.setNameID(nameID);

		SAMLObjectBuilder<SubjectConfirmation> subjectConfirmationBuilder = (SAMLObjectBuilder) builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation subjectConfirmation = (SubjectConfirmation) subjectConfirmationBuilder.buildObject();
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");

		subject.getSubjectConfirmations().add(subjectConfirmation);
		return subject;
	}
}
