/*
 * Extracts the fields that login modules need from an OpenSAML 2.0 Assertion into the inherited
 * SAMLInfo setters. process must run first, because it stores the assertion that verify and
 * verifyTrust dereference. It reads the issuer, the validity window, the ID, the signature flag
 * and the issue instant. It then maps the first subject confirmation method to a METHOD type and,
 * depending on that type, reads either the NameID or the key-info certificates. For SSO it
 * collects every attribute, decrypting encrypted ones. Otherwise it takes only the first value of
 * the configured attribute. Every failure inside process, including an unsupported confirmation
 * method, is stored with setException instead of being thrown.
 */
package com.wm.app.b2b.server.auth.saml;

import com.talrero.is.auth.SAMLSSOHelper;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.xml.namespace.QName;

import org.apache.rahas.impl.util.SAML2KeyInfo;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAttribute;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;

/**
 * SAML 2 version of <code>SAMLInfo</code>.
 */
public class SAML2Info extends SAMLInfo {
	/**
	 * process compares the subject confirmation method string exactly against these three values.
	 */
	public static final String CONFIRM_METHOD_HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
	public static final String CONFIRM_METHOD_SENDER_VOUCHES = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
	public static final String CONFIRM_METHOD_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	public static final String NAMEID_FORMAT_TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

	// Map for all the attributes present in the assertion. Only for SAML SSO
	protected HashMap<Attribute, Set<String>> allAttributes = new HashMap<Attribute, Set<String>>();

	/**
	 * This is null until process sees an Assertion. verify and verifyTrust use it without a check.
	 */
	private Assertion assertion = null;

	/**
	 * When true, process collects all attributes into allAttributes. When false, it sets only the
	 * configured attribute's value.
	 */
	boolean isSAMLSSO;

	public SAML2Info(Object samlObject, boolean isSAMLSSO) throws LoginException {
		super(samlObject);
		this.isSAMLSSO = isSAMLSSO;
	}

	public void process() throws LoginException {
		// Any object other than an Assertion leaves every field unset and records no exception.
		if (samlObject == null)
			return;

		if (samlObject instanceof Assertion) {
		try {
		assertion = (Assertion) samlObject;
		setIssuerName(assertion.getIssuer().getValue());
		Conditions conditions = assertion.getConditions();
		// Conditions take priority. The first SubjectConfirmationData is used only when the
		// assertion has no Conditions element at all.
		if (conditions != null) {
			setNotBefore((conditions.getNotBefore()) != null ? conditions.getNotBefore().getMillis() : null);
			setNotOnOrAfter(conditions.getNotOnOrAfter() != null ? conditions.getNotOnOrAfter().getMillis() : null);
		} else {
			Subject subject1 = assertion.getSubject();
			if (subject1 != null) {
				List<SubjectConfirmation> subjectConfirmations1 = subject1.getSubjectConfirmations();
				if (subjectConfirmations1 != null && !subjectConfirmations1.isEmpty()) {
					SubjectConfirmationData subjectConfirmationData = subjectConfirmations1.get(0).getSubjectConfirmationData();
					if (subjectConfirmationData != null) {
						setNotBefore(subjectConfirmationData.getNotBefore() != null ? subjectConfirmationData.getNotBefore().getMillis() : null);
						setNotOnOrAfter(subjectConfirmationData.getNotOnOrAfter() != null ? subjectConfirmationData.getNotOnOrAfter().getMillis() : null);
					}
				}
			}
		}
		setAssertionID(assertion.getID());
		setSigned(assertion.isSigned());
		setIssueInstant(assertion.getIssueInstant().getMillis());

		Subject subject = assertion.getSubject();
		SubjectConfirmation subjectConfirmation = null;
		String confMethod = null;
		if (subject != null) {
			List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();

			if (subjectConfirmations != null && !subjectConfirmations.isEmpty()) {
				// Only the first confirmation is used, even when the subject lists several.
				subjectConfirmation = subjectConfirmations.get(0);
			}
		}
		if (subjectConfirmation != null) {
			confMethod = subjectConfirmation.getMethod();
		}

		// set confirmation method & method type
		setConfirmationMethod(confMethod);
		if (CONFIRM_METHOD_HOLDER_OF_KEY.equals(confMethod)) {
			setMethodType(SAMLInfo.METHOD.HOK);
		} else if (CONFIRM_METHOD_SENDER_VOUCHES.equals(confMethod)) {
			setMethodType(SAMLInfo.METHOD.SV);
		} else if (CONFIRM_METHOD_BEARER.equals(confMethod)) {
			setMethodType(SAMLInfo.METHOD.BEARER);
		} else {
			// This exception is caught by the outer catch and stored through setException, so
			// callers of process never receive it directly.
			throw new LoginException("SAML Confirmation method " + confMethod + " is not supported.");
		}

		// grab the username and nameid information from NameID
		if (getMethodType() == SAMLInfo.METHOD.SV || getMethodType() == SAMLInfo.METHOD.BEARER) {
			// Sender-vouches and bearer assertions identify the user through NameID.
			NameID nameID = subject.getNameID();
			setNameQualifier(nameID.getNameQualifier());
			setNameIdFormat(nameID.getFormat());
			setUsername(nameID.getValue());
		}

		// work with KeyInfo (if present) and set certs, etc

		if (getMethodType() == SAMLInfo.METHOD.HOK) {
			try {
				// A failure here leaves the certificates unset and does not stop attribute
				// processing.
				SAML2KeyInfo keyinfo = org.apache.rahas.impl.util.SAML2Utils.getSAML2KeyInfo(assertion, null, null);
				setCerts(keyinfo.getCerts());
			} catch (Exception e1) {
				// any exception in unmarshaling simply means no cert or DN
			}

		}

		// pull required attribute if any (no exception)
		if (isSAMLSSO) {
			List<AttributeStatement> attribStatements = assertion.getAttributeStatements();
			for (AttributeStatement attribStatement : attribStatements) {

				for (Attribute att : attribStatement.getAttributes()) {
					Set<String> attValues = getAttributeValue(att);
					
					JournalLogger.logDebugPlus(5, 9999, 12, String.format(
			                "Including attribute %s with value %s",
			                att.getName(),
			                getAttValueAsCSV(attValues)));
					// Entries are keyed by the Attribute object, and values are de-duplicated by
					// the Set.
					allAttributes.put(att,attValues);
				}

				for (EncryptedAttribute att : attribStatement.getEncryptedAttributes()) {
					// This needs the SSO helper's decrypter. A decryption failure aborts the rest
					// of process through the outer catch.
					Attribute decryptedAttribute = SAMLSSOHelper.getDecrypter().decrypt(att);
					Set<String> attValues = getAttributeValue(decryptedAttribute);
					JournalLogger.logDebugPlus(5, 9999, 12, String.format(
			                "Including decrypted attribute %s with value %s%n",
			                decryptedAttribute.getName(),
			                getAttValueAsCSV(attValues)));
					allAttributes.put(decryptedAttribute, attValues);
				}
			}
		} else if (getAttribName() != null) {
			List<AttributeStatement> attribStatements = assertion.getAttributeStatements();
			for (AttributeStatement attribStatement : attribStatements) {
				// Statements are scanned in order, and the first statement containing the named
				// attribute with a value wins.
				String attribValue = getAttributeValue(attribStatement.getAttributes());

				if (attribValue != null) {
					setAttribValue(attribValue);
					break;
				}

			}
		}

		} catch (Exception e) {
			setException(e);
		}
		}
	}

	/**
	 * Validates the enveloped signature of the SAML 2.0 assertion against the
	 * certificate stored under the given alias in the given truststore.
	 * 
	 * @param truststoreAlias alias of the truststore holding the trusted certificate.
	 * @param certAlias alias of the trusted certificate.
	 * @throws Exception if the signature cannot be validated.
	 */
	@Override
	public void verify(String truststoreAlias, String certAlias) throws Exception
	{
		// This checks the signature cryptographically against the stored certificate.
		// SignatureValidator throws when validation fails, and that exception propagates to the
		// caller.
		java.security.cert.X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(truststoreAlias, certAlias);
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate(cert);
		SignatureValidator validator = new SignatureValidator(cred);
		validator.validate(assertion.getSignature());
	}
	
	@Override
	public boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception
	{
	    // This only checks that the signing certificate embedded in the assertion equals the
	    // trusted one. It does not validate the signature itself.
	    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		if(truststoreAlias != null){
		    // Fetch the certificate with the given alias name from truststore 
		Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(truststoreAlias, certAlias);
		// The stored certificate is re-encoded and parsed so both sides of the comparison are
		// X509Certificate objects from the same factory.
		X509Certificate cert1 = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		
		// Fetch the certificate in the saml token signature 
		Signature signature = assertion.getSignature();
		if(signature !=null){
		KeyInfo keyInfo = signature.getKeyInfo();
		// Only the first X509Data and its first certificate are compared. Other certificates in
		// the KeyInfo are ignored.
		X509Data x509Data= (X509Data) keyInfo.getX509Datas().iterator().next();
		org.opensaml.xml.signature.X509Certificate x509Certificate = (org.opensaml.xml.signature.X509Certificate) x509Data.getX509Certificates().iterator().next();
		X509Certificate cert2 = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(x509Certificate.getValue().getBytes()));

		// Compare the cert1 and cert2 if they are same return true else false
			return SamlUtils.compareCerts(cert1, cert2);
		}
	  }
		// This is returned when no truststore alias is given or the assertion carries no
		// signature.
		return false;
	}

	public HashMap<Attribute, Set<String>> getAllAttributes() {

		return allAttributes;
	}

	private String getAttributeValue(List<Attribute> attributes){
		for (Attribute attrib : attributes) {
			if (attrib.getName().equals(getAttribName())) {
				/*
				 * There can be a sequence of attributes with same name/different value. For now
				 * interested in first one
				 */
				List<XMLObject> valueList = attrib.getAttributeValues();
				// Only the first value is returned. The loop body returns on its first pass.
				for (Iterator iterator = valueList.iterator(); iterator.hasNext();) {
					XMLObject obj = (XMLObject) iterator.next();
					return obj.getDOM().getTextContent();
				}
			}
		}
		return null;
	}
	
	private String getAttValueAsCSV(Set<String> attValue)
	{
		// Every value is followed by a comma, so {"x","y"} gives "x,y," in set iteration order,
		// and an empty set gives "".
		StringBuilder sb = new StringBuilder();
		for (String value : attValue) {
			sb.append(value);
			sb.append(",");
		}
		return sb.toString();
	}
	
	private Set<String> getAttributeValue(Attribute attribute) {
		// Null or empty strings are dropped, so an attribute with only empty values maps to an
		// empty set.
		Set<String> values = new HashSet<String>();
		if (attribute == null) {
			return values;
		}
		List<XMLObject> attributeValues = attribute.getAttributeValues();
		if (attributeValues == null || attributeValues.isEmpty()) {
			return values;
		}
		
		for (XMLObject xmlObject : attributeValues) {
			String value = getAttributeValueAsString(xmlObject);
			
			if (value != null && !value.isEmpty()) {
				values.add(value);
			}
		}		
		return values;
	}
	
	private static String getAttributeValueAsString(XMLObject attrValue) {
		String value = null;
		QName schemaType = attrValue.getSchemaType();
		// A null schema type is treated like xs:anyType and read as XSAny text content.
		if (schemaType != null && !XSAny.TYPE_NAME.equals(schemaType)) {
			if (XSString.TYPE_NAME.equals(schemaType)) {
				XSString attrValueStr = (XSString) attrValue;
				value = attrValueStr.getValue();
			} else {
				// Other schema types yield null, which getAttributeValue(Attribute) then leaves
				// out of the set.
				System.out.println("Unexpected attribute type" + schemaType);
			}
		} else {
			XSAny attrValueAny = (XSAny) attrValue;
			value = attrValueAny.getTextContent();
		}
		return value;
	}
}
