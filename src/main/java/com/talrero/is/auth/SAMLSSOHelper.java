/*
 * Builds SAML 2.0 authentication requests for an identity provider and maps the users it returns
 * onto server groups. Settings come from a properties file in the server's SAML directory, loaded
 * once into the shared static samlSsoConfig map; getParam lets a non-empty pipeline value override
 * a stored one. samlRedirect calls getAuthnRequest, which builds the OpenSAML request, signs it in
 * XML for POST binding, then deflates, Base64-encodes and URL-encodes it; samlRedirect adds relay
 * state and, for redirect binding, a query-string signature, then sets a 302 Location. The config
 * must be loaded, through isSsoConfigured or getSamlSsoConfig, before getParam,
 * createUserAndMapGroups or getDecrypter run, since they read samlSsoConfig directly.
 */
package com.talrero.is.auth;

import com.talrero.is.util.IDataMap;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.app.b2b.server.auth.saml.SAMLSSOUserManager;
import com.wm.app.b2b.server.auth.saml.SamlSSOUser;
import com.wm.data.IData;
import com.wm.net.HttpHeader;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class SAMLSSOHelper {

	/** Configuration file name */
	public static final String CONFIG_FILE_NAME = "samlsso.cnf";
	/**
	 * Used both as the XML signature algorithm for POST binding and as the SigAlg query value for
	 * redirect binding; generateSignature's SHA256withRSA matches this URI.
	 */
	public static final String defaultSignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	// Config parameters for SAML SSO
	public static final String REDIRECT_BINDING = "redirectBinding";
	public static final String IDP_URL = "idpUrl";
	public static final String ISSUER_ID = "issuerId";
	public static final String SIGN_REQUEST = "signRequest";
	public static final String KEYSTORE_ALIAS= "keystoreAlias";
	public static final String SIGNATURE_KEY_ALIAS = "signatureKeyAlias";
	public static final String ACS_URL = "acsUrl";
	public static final String RELAY_STATE = "relayState";
	public static final String ENABLED = "enabled";

	// prefix to denote all configuration properties of relevance
	private static final String PREFIX = "samlsso.";

	/*
	 * maintain a configuration of the SAML SSO user settings
	 */
	private static IDataMap samlSsoConfig = null;

	/** perform a one-time initialisation of the chaining decryption key resolver **/
	private static final ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver();
	static {
		// Resolvers are tried in this order to find the encrypted key: inline in the KeyInfo, then
		// among EncryptedKey elements of the enclosing encrypted element, then through
		// RetrievalMethod references. Every Decrypter from getDecrypter shares this chain.
		encryptedKeyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
		encryptedKeyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());
	}

	/**
	 * Returns false without loading anything when the file is missing or unreadable; otherwise
	 * loads the config once and checks the enabled flag, which a pipeline "enabled" value can
	 * override. Any failure is rethrown as ServiceException.
	 */
	public static boolean isSsoConfigured(IDataMap pipe) throws ServiceException {
		File prefsFile = new File(Server.getResources().getSamlDir(), CONFIG_FILE_NAME);
		boolean samlSsoConfigured = false;
		// check if the samlsso.cnf file exists
		if (!prefsFile.exists() || !prefsFile.canRead()) {
			// file does not exist / cannot be read
			return samlSsoConfigured;
		}
		
		try {
			// samlSsoConfig is private and only set by initSamlSsoConfig, so after the first load
			// the file is not read again here.
			if (samlSsoConfig == null) {
				initSamlSsoConfig();
			}
			samlSsoConfigured = isEnabled(pipe);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		
		return samlSsoConfigured;
	}

	/**
	 * Returns the SAML SSO configuration, loading it on first use.
	 * @return the configuration
	 * @throws IOException 
	 */
	public static IDataMap getSamlSsoConfig() throws IOException {
		// Loads on the first call only; later calls return the same shared map.
		if (samlSsoConfig == null) {
			initSamlSsoConfig();
		}
		return samlSsoConfig;
	}


	/**
	 * will generate SAML request and redirect to SAML-IDP
	 * @param pipe
	 * @return
	 * @throws ServiceException
	 */
	public static String samlRedirect(IDataMap pipe) throws ServiceException {

		// Already URL-encoded, so it is appended to the query string without further encoding.
		String samlRequest = getAuthnRequest(pipe);

		// When neither pipeline nor config sets them, redirect binding defaults to true and
		// signing to false; parseBoolean gives false for any text other than "true" in any case.
		boolean redirect = Boolean.parseBoolean(getParam(REDIRECT_BINDING, pipe, "true"));
		boolean signed = Boolean.parseBoolean(getParam(SIGN_REQUEST, pipe, "false"));
		String idpUrl = getParam(IDP_URL, pipe, null);
		String keystoreAlias  = getParam(KEYSTORE_ALIAS, pipe, null);
		String keyAlias = getParam(SIGNATURE_KEY_ALIAS, pipe, null);
		String relayState = getParam(RELAY_STATE, pipe, null);

		StringBuilder buffer = new StringBuilder();

		// The order matters: for redirect binding the signature covers exactly the string built so
		// far, SAMLRequest, then RelayState if present, then SigAlg.
		buffer.append("SAMLRequest=");
		buffer.append(samlRequest);

		// An empty relay state leaves the parameter out entirely, so it is not part of the signed
		// string either.
		if (!Strings.isEmpty(relayState)) {
			buffer.append("&RelayState=");
			buffer.append(URLEncoder.encode(relayState, StandardCharsets.UTF_8));
		}

		try {
			// POST binding already carries its signature inside the XML from generateSAMLRequest,
			// so only redirect binding gets a query-string signature.
			if (signed && redirect) {
				String sigAlg = URLEncoder.encode(defaultSignatureAlgorithm, StandardCharsets.UTF_8);
				buffer.append("&SigAlg=");
				buffer.append(sigAlg);

				//generate signature here.

				String signature = generateSignature(buffer.toString(), getPrivateKey(keystoreAlias, keyAlias));
				buffer.append("&Signature=").append(signature);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		String redirectUrl = idpUrl+"?"+buffer;
		JournalLogger.logDebugPlus(9999, 12, "SAML sso redirect URL : " + redirectUrl);
		HttpHeader header = Service.getHttpResponseHeader();
		JournalLogger.logDebugPlus(5, 9999, 12, "SAML sso base URL : " + Service.getHttpRequestHeader().getBaseURL());
		header.addField("Access-Control-Allow-Origin", Service.getHttpRequestHeader().getBaseURL());
		// The 302 with Location sends the browser to the identity provider; the same URL is also
		// returned to the caller.
		header.setResponseCode(302);
		header.setField("Location", redirectUrl);

		return redirectUrl;

	}

	/**
	 * will generate SAML request and return to the caller
	 * @param pipe
	 * @return
	 * @throws ServiceException
	 */
	public static String getAuthnRequest(IDataMap pipe) throws ServiceException {
		// Resolves the same parameters as samlRedirect; any failure while building, signing or
		// encoding is wrapped in ServiceException.
		boolean redirect = Boolean.parseBoolean(getParam(REDIRECT_BINDING, pipe, "true"));
		String idpUrl = getParam(IDP_URL, pipe, null);
		// getAcsUrl may turn a relative path into an absolute URL using the current request's Host
		// header.
		String acsUrl = getAcsUrl(pipe);
		String issuerId = getParam(ISSUER_ID, pipe, null);
		boolean signed = Boolean.parseBoolean(getParam(SIGN_REQUEST, pipe, "false"));

		try {

			AuthnRequest authnRequest = getAuthnRequest(idpUrl, acsUrl, issuerId);

			// The result is deflated, Base64 and URL-encoded whatever the binding; only POST
			// binding gets an embedded XML signature.
			String authStr = generateSAMLRequest(authnRequest, signed, getParam(KEYSTORE_ALIAS, pipe, null),
					getParam(SIGNATURE_KEY_ALIAS, pipe, null), redirect);

			return authStr;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Everytime the user logs in we create the sagUser with the latest mapping from samlsso.cnf.
	 * If none of the mapped groups resolve, the user is added to the Anonymous group.
	 * @param saml2Info - SAML2 info holding the username and the attributes of the response
	 * @return User
	 * 
	 */
	public static User createUserAndMapGroups(SAML2Info saml2Info) {
		// Becomes true only when at least one mapped group exists on the server.
		boolean groupAdded = false;
		// The user object is built anew on each login, so group membership always reflects the
		// current mappings.
		SamlSSOUser user = new SamlSSOUser(saml2Info.getUsername());
		
		// get group values from the attributes inside saml2info
		Set<String> groupValues = getGroupValues(saml2Info);
		
		// initSamlSsoConfig always stores an ArrayList under this key, possibly empty, in which
		// case only the Anonymous fallback below applies.
		if (samlSsoConfig.get("groupMappings") instanceof ArrayList<?> groupMaps) {
			// add user to all the groups he/she belongs to
			for (Object groupMap : groupMaps.toArray()) {
				if (groupMap instanceof SamlGroupMapping samlGroupMapping) {

					// add to each group as specified in samlssoconf.
					for (String group : groupValues) {
						// Matching ignores case, and one match can yield several server groups:
						// from "admins" with to "Administrators,Developers" adds both groups if
						// they exist.
						if (group.equalsIgnoreCase(samlGroupMapping.from())) {
							ArrayList<String> wmISGroups = parseISgroups(samlGroupMapping.to());

							for (Object wmISGroup: wmISGroups.toArray()) {
								// Groups that do not exist are logged and skipped; a single
								// resolved group is enough to skip the Anonymous fallback.
								if (addGroupToUser(user, (String) wmISGroup)) {
									groupAdded = true;
								}
							}
						}
					}
				}
			}
		}
		if (!groupAdded) {
			// if none of the groups resolve, add to the default Anonymous group
			addGroupToUser(user, "Anonymous");
		}
		// Registered only after its groups are set, so the stored user already has its final
		// membership.
		SAMLSSOUserManager.addUser(user);
		return user;
	}
	
	/**
	 * Flattens the config back into file form: plain keys get the prefix back, and mappings become
	 * numbered pairs from 1 in list order, e.g. samlsso.groupMappings.1.from and
	 * samlsso.groupMappings.1.to, which need not match the indices in the file.
	 */
	public static Properties getSAMLSSOConfigAsProps() throws IOException {
		Properties samlssoProps = new Properties();
		IDataMap samlssoConfig = getSamlSsoConfig();
		if (samlssoConfig != null) {
			Set<String> keys = samlssoConfig.keySet();
			for (String key: keys) {
				// The groupMappings value is a list, not a string, so it is written separately
				// below.
				if (!key.equalsIgnoreCase("groupMappings")) {
					samlssoProps.put(PREFIX + key, samlssoConfig.getAsString(key));
				}
			}
			if (samlssoConfig.get("groupMappings") instanceof ArrayList<?> groupMaps) {
				int i = 0;
				for (Object groupMap : groupMaps.toArray()) {
					if (groupMap instanceof SamlGroupMapping samlGroupMapping){
						// Counted only for real mappings, so the numbering has no gaps.
						i++;
						samlssoProps.put(PREFIX + "groupMappings." + i + ".from", samlGroupMapping.from());
						samlssoProps.put(PREFIX + "groupMappings." + i + ".to", samlGroupMapping.to());
					}
				}
			}
		}
		
		return samlssoProps;
	}
	
	/**
	 * StringTokenizer drops empty tokens and does not trim, so "A,,B" gives [A, B] and "A, B"
	 * gives "A" and " B".
	 */
	private static ArrayList<String> parseISgroups(String to) {
		StringTokenizer st = new StringTokenizer(to, ",");

		ArrayList<String> wmISGroups = new ArrayList<>();
		while (st.hasMoreTokens()) {
			wmISGroups.add(st.nextToken());
		}
		return wmISGroups;
	}
	/**
	 * Returns whether the group exists; a missing group name is logged as a warning and not added.
	 */
	private static boolean addGroupToUser(User user, String sagGroup) {
		Group group = UserManager.getGroup(sagGroup); 
		if (group != null) {
			user.add(group);
			return true;
		} else {
			JournalLogger.logWarning(73, 12, sagGroup);
				return false;
			}
	}
	
	/**
	 * Passing an empty map means the attribute name comes from the config only, defaulting to
	 * "Groups". Names match ignoring case, and each value may hold one group or a comma-separated
	 * list. The set drops duplicates, so values "a,b" and "b" give {a, b}.
	 */
	private static Set<String> getGroupValues(SAML2Info saml2Info) {
		Set<String> groupValues = new HashSet<>();
		String groupAttribute = getParam("groupAttribute", new IDataMap(), "Groups");
		
		HashMap<Attribute, Set<String>> allAttributes = saml2Info.getAllAttributes();
		for (Attribute attribute: allAttributes.keySet()) {
			if (attribute.getName().equalsIgnoreCase(groupAttribute)) {
				for (String value: allAttributes.get(attribute)) {
					// A value without commas is added whole, even when empty; one with commas is
					// split, and empty pieces are dropped.
					if (!value.contains(",")) {
						groupValues.add(value);
					}
					else {
						StringTokenizer st = new StringTokenizer(value, ",", false);
						while (st.hasMoreTokens()) {
							groupValues.add(st.nextToken());
						}
					}
				}
			}
		}
		return groupValues;
	}
	
	/**
	 * Method to initialise the configuration
	 * populates the instance of the samlssconfig "globals" variable
	 * @throws IOException 
	 */
	private static void initSamlSsoConfig() throws IOException {
		// A missing file gives empty properties, and so a config holding only an empty
		// groupMappings list.
		Properties props = loadSamlSsoConfig();

		samlSsoConfig = new IDataMap();
		ArrayList<String> groupFroms = new ArrayList<>();

		for (String key : props.stringPropertyNames()) {
			// No key containing the mapping prefix becomes a plain entry; only its ".from" keys
			// are collected, and the pairs are built after the loop.
			if (key.contains(PREFIX+"groupMappings")) {
				if (key.endsWith(".from")) {
					groupFroms.add(key);
				}
			} else {
				// The prefix is removed by length, so samlsso.idpUrl is stored as idpUrl.
				samlSsoConfig.put(key.substring(PREFIX.length()), props.getProperty(key));
			}
		}
		ArrayList<SamlGroupMapping> groupMappings = new ArrayList<>();
		for (String grpFrom : groupFroms) {
			// Each ".from" key is paired with the same key ending in ".to", e.g.
			// samlsso.groupMappings.1.from with samlsso.groupMappings.1.to; a missing ".to" entry
			// gives a null target.
			groupMappings.add(new SamlGroupMapping(
					props.getProperty(grpFrom),
					props.getProperty(grpFrom.replaceFirst(".from",".to"))
					));
		}

		samlSsoConfig.put("groupMappings", groupMappings);


	}

	/**
	 * Reads the file on every call, with no caching; a missing file gives empty properties rather
	 * than an error.
	 */
	private static Properties loadSamlSsoConfig() throws IOException {
		Properties props = new Properties();
		File file = new File(Server.getResources().getSamlDir(), CONFIG_FILE_NAME);
		
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			fis.close();
		}
		return props;
	}
	
	/**
	 * helper function to indicate whether SAML-SSO is enabled/disabled
	 * @param pipe
	 * @return
	 */
	private static boolean isEnabled(IDataMap pipe) {
		// False while the config is not loaded; otherwise the enabled flag defaults to false.
		return samlSsoConfig != null &&
				Boolean.parseBoolean(getParam(ENABLED, pipe, "false"));
	}

	/**
	 * Function to get the ACS url. 
	 */
	private static String getAcsUrl(IDataMap pipe) {
		// Returned unchanged when it parses as a URL with a protocol and a non-empty host.
		String acsUrl = getParam(ACS_URL, pipe, null);
		try {
			URL url = new URL(acsUrl);
			if ( url.getProtocol() != null && ! Strings.isEmpty(url.getHost()) ) {
				return acsUrl;
			}
		} catch (MalformedURLException e) {
			// Ignore exception and proceed
		}
		
		// It's not in the format <protocol>://<host>/<context-path> e.g. http://localhost:5555/WmAdmin
		// Let's try to construct the URL
		InvokeState is = InvokeState.getCurrentState();
		String protocol = "http";
		String host = null;
		if (is != null) {
			ProtocolInfoIf protocolInfo = is.getProtocolInfoIf();
			if (protocolInfo != null) {
				// Get transport info
				IDataMap transport = new IDataMap((IData)protocolInfo.getProtocolProperty("transport"));
				// Lower-cased so it can serve as the URL scheme.
				protocol = transport.getAsString("subprotocol").toLowerCase();
				IDataMap http = new IDataMap(transport.getAsIData("http"));
				IDataMap hdrs = new IDataMap(http.getAsIData("requestHdrs"));
				host = hdrs.getAsString("Host");
				// Tries both spellings of the header name, since either may be used as the key.
				if (host == null) {
					host = hdrs.getAsString("host");
				}
			}

		}
		if (host != null) {
			StringBuilder builder = new StringBuilder(protocol);
			builder.append("://");
			builder.append(host);
			// A slash is added only when missing, so "acs" and "/acs" both get one separator.
			if (!acsUrl.startsWith("/")) {
				builder.append("/");
			}
			builder.append(acsUrl);
			return builder.toString();
		} else {
			// Without invoke state or a Host header the configured value is returned as is, which
			// may be relative.
			return acsUrl;
		}
	}

	/**
	 * return the private key corresponding to the key alias provided
	 * @param keystoreAlias - alias of the keystore containing the private key
	 * @param keyAlias - alias of the private key
	 * @return PrivateKey
	 * @throws Exception
	 */
	private static PrivateKey getPrivateKey(String keystoreAlias, String keyAlias) throws Exception {

		// The key password is stored under "<keystoreAlias>.<keyAlias>" in the keystore password
		// manager; when none is stored an empty password is used.
		PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
		KeyStore keyStore = ISKeyStoreAccessorUtil.getKeyStore(keystoreAlias);
		WmSecureString keyPassword = ISKeyStoresHelper.getKeystorePassword(keystoreAlias+ "." + keyAlias, pm);
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, keyPassword != null ? keyPassword.getChars() : "".toCharArray());
		// The password is erased as soon as the key has been read.
		if (keyPassword != null) keyPassword.erase();
		return privateKey;
	}

	/**
	 * Function completes the AuthnRequest and generate a string encoded request. 
	 * @param authRequest - AuthnRequest
	 * @param signed - whether requires signature
	 * @param keystoreAlias - keystore alias
	 * @param keyAlias - key alias
	 * @param redirect - whether redirect or post binding
	 * @return string of encoded and signed request
	 * @throws Exception
	 */
	private static String generateSAMLRequest(
			AuthnRequest authRequest,
			boolean signed, String keystoreAlias, String keyAlias, boolean redirect
			) throws Exception {
		// POST binding carries the signature inside the request
		if (signed && !redirect) {
			// Same key and password lookup as getPrivateKey, plus the certificate's public key, to
			// build the credential that signs the request before it is marshalled below.
			PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
			KeyStore keyStore = ISKeyStoreAccessorUtil.getKeyStore(keystoreAlias);
			WmSecureString keyPassword = ISKeyStoresHelper.getKeystorePassword(keystoreAlias+ "." + keyAlias, pm);
			org.opensaml.xml.security.x509.BasicX509Credential  credential = new org.opensaml.xml.security.x509.BasicX509Credential ();
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
			credential.setPublicKey(certificate.getPublicKey());
			credential.setPrivateKey((PrivateKey) keyStore.getKey(keyAlias, keyPassword != null ? keyPassword.getChars() : "".toCharArray()));
			if (keyPassword != null) keyPassword.erase();
			signRequest(authRequest, credential);
		}
		// Produces the DOM from which the XML text is serialised; for a signed request it already
		// holds the signature.
		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authRequest);

		Element authDOM = marshaller.marshall(authRequest);

		StringWriter rspWrt = new StringWriter();
		XMLHelper.writeNode(authDOM, rspWrt);
		String messageXML = rspWrt.toString();
		Deflater deflater;
		// nowrap true gives raw DEFLATE with no zlib header or checksum, as the SAML redirect
		// binding expects.
		deflater = new Deflater(Deflater.DEFLATED, true);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);

		deflaterOutputStream.write(messageXML.getBytes());
		// Closing finishes the deflate stream, so the byte array is complete only after this line.
		deflaterOutputStream.close();

		// DONT_BREAK_LINES keeps the Base64 text on one line so it fits in a single query or form
		// value.
		String samlRequest = Base64.encodeBytes(byteArrayOutputStream.toByteArray(), Base64.DONT_BREAK_LINES);
		// encode the request
		return URLEncoder.encode(samlRequest, StandardCharsets.UTF_8);

	}
	/**
	 * Method used for sign the AuthnRequest. This is used for the POST binding. 
	 * @param authnRequest - AuthnRequest
	 * @param cred - signing credential
	 * @throws Exception 
	 */
	private static void signRequest(AuthnRequest authnRequest, X509Credential cred) throws Exception {

		// The signature is attached and the request marshalled before signing, because
		// Signer.signObject works on the signature's DOM, which marshalling creates.
		Signature signature = getSignature(cred, defaultSignatureAlgorithm);
		authnRequest.setSignature(signature);
		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authnRequest);
		marshaller.marshall(authnRequest);

		// Computes the signature value on the marshalled DOM; any change to the request after this
		// invalidates it.
		Signer.signObject(signature);
	}


	private static Signature getSignature(X509Credential credentials, String algo) {
		SignatureBuilder signatureBuilder;
		signatureBuilder = new SignatureBuilder();
		Signature signature = signatureBuilder.buildObject();
		signature.setSigningCredential(credentials);
		signature.setSignatureAlgorithm(algo);
		// Exclusive XML canonicalisation, applied before the signed content is digested.
		signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		return signature;
	}

	/**
	 * Method to sign the query string
	 *
	 * @param queryString a query string
	 * @param privateKey the signing key
	 * @return a URL-encoded signature value in base64 encoded format
	 * @throws Exception
	 */
	private static  String generateSignature(String queryString, PrivateKey privateKey) throws Exception {
		// Matches the SigAlg sent in the query, and signs the UTF-8 bytes of the query string as
		// built by samlRedirect.
		java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(queryString.getBytes(StandardCharsets.UTF_8));
		return URLEncoder.encode(Base64.encodeBytes(signature.sign()), StandardCharsets.UTF_8);
	}

	/**
	 * Function to build a AuthnRequest.
	 * @param idpUrl - IDP url
	 * @param acsUrl - ACS url
	 * @param issuerId - Issuer ID
	 * @return
	 * @throws Exception
	 */
	private static AuthnRequest getAuthnRequest(String idpUrl, String acsUrl, String issuerId) throws Exception {
		// Initialises OpenSAML's builder and marshaller registries, which this method and
		// generateSAMLRequest both use.
		DefaultBootstrap.bootstrap();
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		AuthnRequest authnRequest;
		authnRequest = (AuthnRequest) builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME).buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		// Each request gets a new random ID and the current time as its issue instant.
		SecureRandomIdentifierGenerator idGenerator = new SecureRandomIdentifierGenerator();
		authnRequest.setID(idGenerator.generateIdentifier());
		authnRequest.setIssueInstant(new DateTime());
		authnRequest.setVersion(SAMLVersion.VERSION_20);
		// Neither forces re-authentication nor forbids the identity provider from interacting with
		// the user.
		authnRequest.setForceAuthn(Boolean.FALSE);
		authnRequest.setIsPassive(Boolean.FALSE);
		// Destination is the IDP URL the request is sent to
		authnRequest.setDestination(idpUrl);
		authnRequest.setAssertionConsumerServiceURL(acsUrl);
		final Issuer issuer = (Issuer) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME).buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(issuerId);
		authnRequest.setIssuer(issuer);
		return authnRequest;
	}

	/**
	 * A non-empty pipeline value wins, then the config value, and the default applies only when
	 * the config lacks one. With no default the plain lookup runs, so the result can be null.
	 * Example: signRequest absent from both gives "false".
	 */
	private static String getParam(String paramName, IDataMap pipe, String defaultValue) {
		String value = pipe.getAsString(paramName);
		if (!Strings.isEmpty(value)) return value;
		if (Strings.isEmpty(defaultValue)) {
			return samlSsoConfig.getAsString(paramName);
		} else {
			return samlSsoConfig.getAsString(paramName, defaultValue);
		}
	}

	/**
	 * Construct a decrypter
	 * 
	 * @return a Decrypter
	 * @throws Exception
	 */
	public static Decrypter getDecrypter() throws Exception {
		// Empty maps make keystore and key come from the config only, the same pair used to sign
		// requests.
		PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
		String keystoreAlias = getParam(KEYSTORE_ALIAS, new IDataMap(), null);
		String keyAlias = getParam(SIGNATURE_KEY_ALIAS, new IDataMap(), null);
		KeyStore keyStore = ISKeyStoreAccessorUtil.getKeyStore(keystoreAlias);
		WmSecureString keyPassword = ISKeyStoresHelper.getKeystorePassword(keystoreAlias+ "." + keyAlias, pm);
		BasicX509Credential decryptionCredential = new BasicX509Credential();
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
		decryptionCredential.setEntityCertificate(certificate);
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, keyPassword != null ? keyPassword.getChars() : "".toCharArray());
		decryptionCredential.setPrivateKey(privateKey);
		StaticKeyInfoCredentialResolver keyInfoCredentialResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
		// With no data-key resolver, the data key is obtained by decrypting the encrypted key,
		// found through the shared chain, with the static credential built above.
		Decrypter decrypter = new Decrypter(null, keyInfoCredentialResolver, encryptedKeyResolver);
		// Each decrypted element becomes the root of a new DOM document, detached from the
		// enclosing response.
		decrypter.setRootInNewDocument(true);
		return decrypter;
	}
	
	/**
	 * Submitted keys carry no prefix and gain it here, so "idpUrl" becomes samlsso.idpUrl.
	 * Existing entries not submitted are kept, but every stored group mapping is dropped, so only
	 * the submitted mappings remain.
	 */
	public static Properties transformToPersistedProperties(Properties props) throws IOException {
		Set<String> keys = props.stringPropertyNames();
		// Can't create new properties just with the given properties
		// The properties distributed across screens and users may not have all the props
		// Hence, we load the persistent props and do an update to the groups
		Properties currentProps = loadSamlSsoConfig();
		// Remove the group props as it's going to recalculated
		for (String key : currentProps.stringPropertyNames()) {
			if (key.contains("samlsso.groupMappings")) {
				currentProps.remove(key);
			}
		}
		for (String key: keys) {
			currentProps.put(PREFIX + key, props.getProperty(key));
		}
		return currentProps;
	}
	
	/**
	 * One mapping from an identity provider group value to a comma-separated list of server group
	 * names.
	 */
	record SamlGroupMapping(String from, String to) {}

}
