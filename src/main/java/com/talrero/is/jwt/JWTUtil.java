package com.talrero.is.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.talrero.is.util.IDataMap;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.jwt.JWTIssuerCertificateMapping;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.lang3.math.NumberUtils;

public final class JWTUtil {

    private static final String VALUE_NUMBER = "Number";
    private static final String VALUE_BOOLEAN = "Boolean";
    private static final String VALUE_STRING = "String";
    private static final String VALUE_JSON_ARRAY = "JSONArray";
    private static final String VALUE_JSON_OBJECT = "JSONObject";
    // Algorithms
    private static final String SHA1 = "SHA-1";
    private static final String SHA256 = "SHA-256";

    // Declare as private
    private JWTUtil() {
    }

    // JWS algorithms supported.
    private static final List<String> supportedJwtAlgorithms = Arrays.asList(JWSAlgorithm.RS512.getName(),
            JWSAlgorithm.RS384.getName(), JWSAlgorithm.RS256.getName());

    /**
     * This method externalizes the logic to generate JWT and digitally sign it.
     * 
     * @param algo
     *            - Algorithm name in JWT header (positional parameter 'alg' of JWT)
     * 
     * @param keyStoreAlias
     *            - Alias of the keystore to be used for signing JWT
     * @param keyAlias
     *            - Alias of the key/cert for signing JWT.
     * @param allowWeakKey
     *            - Depending on this boolean, weak keys will be allowed. To be used carefully.
     * @param audience
     *            - audience (aud) claim
     * @param subject
     *            - subject (sub) claim
     * @param issuer
     *            - issuer (iss) claim
     * @param expiration
     *            - expiration time (exp) claim
     * @param issueAt
     *            - whether to add the issued at (iat) claim
     * @param notBefore
     *            - not before (nbf) claim
     * @param jti
     *            - JWT ID (jti) claim
     * @param customClaims
     *            - document list of name-value-pairs.
     * @return - signed JWT String.
     * @throws ServiceException
     * @throws IOException
     */
    public static String generateSignedJWT(String algo, String keyStoreAlias, String keyAlias, boolean allowWeakKey,
            String[] audience, String subject, String issuer, Date expiration, boolean issueAt, Date notBefore,
            String jti, IData[] customClaims) throws ServiceException, IOException {

        return generateSignedJWT(algo, keyStoreAlias, keyAlias, allowWeakKey, audience, subject, issuer, expiration,
                issueAt, notBefore, jti, customClaims, null);
    }

    /**
     * This method externalizes the logic to generate JWT and digitally sign it.
     * 
     * @param algo
     *            - Algorithm name in JWT header (positional parameter 'alg' of JWT)
     * 
     * @param keyStoreAlias
     *            - Alias of the keystore to be used for signing JWT
     * @param keyAlias
     *            - Alias of the key/cert for signing JWT.
     * @param allowWeakKey
     *            - Depending on this boolean, weak keys will be allowed. To be used carefully.
     * @param audience
     *            - audience (aud) claim
     * @param subject
     *            - subject (sub) claim
     * @param issuer
     *            - issuer (iss) claim
     * @param expiration
     *            - expiration time (exp) claim
     * @param issueAt
     *            - whether to add the issued at (iat) claim
     * @param notBefore
     *            - not before (nbf) claim
     * @param jti
     *            - JWT ID (jti) claim
     * @param customClaims
     *            - document list of name-value-pairs.
     * @param optionalJWSHeaders
     *            - document of JOSE parameters to be added to JWS header.
     * @return - signed JWT String.
     * @throws ServiceException
     * @throws IOException
     */
    public static String generateSignedJWT(String algo, String keyStoreAlias, String keyAlias, boolean allowWeakKey,
            String[] audience, String subject, String issuer, Date expiration, boolean issueAt, Date notBefore,
            String jti, IData[] customClaims, IData optionalJWSHeaders) throws ServiceException, IOException {

        // Stays empty when the keystore returns no private key entry, so callers receive "" rather
        // than an exception in that case.
        String jwt = "";
        List<String> audienceList = null;

        if (audience != null) {
            audienceList = Arrays.asList(audience);
        }
        // Captured once so iat reflects the call time rather than the build time.
        Date currentTime = Date.from(Instant.now());
        JournalLogger.logDebug(17, 163, new Object[] { keyStoreAlias, keyAlias });
        KeyStore.PrivateKeyEntry pk = null;
        try {
            // Lookup errors are rethrown as ServiceException carrying only the message, so the
            // original cause is dropped.
            pk = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
        } catch (ServerException e) {
            // log the getPrivateKeyEntry() specific msg and re-throw ServiceException.
            JournalLogger.logDebug(107, 163, new Object[] { keyStoreAlias, keyAlias });
            throw new ServiceException(e.getLocalizedMessage());
        }
        if (pk != null) {
            try {
                // The signer is created before any claims are built, so a non-RSA or too-short key
                // fails before any other work is done.
                JWSSigner signer = getSigner(pk.getPrivateKey(), allowWeakKey);
                JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder();

                // subject
                if (subject != null) {
                    claimsSetBuilder.subject(subject);
                }
                // issuer
                if (issuer != null) {
                    claimsSetBuilder.issuer(issuer);
                }
                // audience
                if (audienceList != null) {
                    claimsSetBuilder.audience(audienceList);
                }
                // expiration time
                if (expiration != null) {
                    claimsSetBuilder.expirationTime(expiration);
                }
                // not before time
                if (notBefore != null) {
                    claimsSetBuilder.notBeforeTime(notBefore);
                }
                // issue time
                if (issueAt) {
                    claimsSetBuilder.issueTime(currentTime);
                }
                // jwt id (JTI)
                if (jti != null) {
                    claimsSetBuilder.jwtID(jti);
                }

                // add custom claims
                if (customClaims != null && customClaims.length > 0) {
                    // Custom claims are applied after the registered claims, so a custom claim
                    // named like sub, iss or exp replaces the value set above.
                    claimsSetBuilder = buildClaimSetWithCustomClaims(claimsSetBuilder, customClaims);
                }

                JWTClaimsSet claimsSet = claimsSetBuilder.build();

                /*
                 * Build JWS header.
                 */
                JWSHeader jwsHeader;
                // An absent header document means only alg is written into the JWS header.
                if (optionalJWSHeaders == null) {
                    jwsHeader = buildJWSHeader(algo, null);
                } else {
                    jwsHeader = buildJWSHeader(algo, new IDataMap(optionalJWSHeaders));
                }

                SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);
                signedJWT.sign(signer);
                jwt = signedJWT.serialize();
            } catch (JOSEException ex) {
                JournalLogger.logDebug(9999, 163, ex.getLocalizedMessage());
                throw new ServiceException(ex);
            }
        }
        return jwt;
    }

    /**
     * The value of each known JOSE parameter must already have the library type cast below, such
     * as a URI for jku or a Base64URL for x5t; a plain string there throws ClassCastException.
     * Unknown names go in as custom parameters unchanged.
     */
    private static JWSHeader buildJWSHeader(String algo, IDataMap optionalHeaders) {
        JWSHeader jwsHeader;
        // set the optional headers to the JOSE objects; no validations are cross checked.
        if (optionalHeaders == null || optionalHeaders.isEmpty()) {
            // JWSAlgorithm.parse accepts any name, so an unsupported alg is only rejected when the
            // RSA signer runs.
            jwsHeader = new JWSHeader(JWSAlgorithm.parse(algo));
        } else {
            JWSHeader.Builder builder = new JWSHeader.Builder(JWSAlgorithm.parse(algo));
            for (Map.Entry<String, Object> hdrField : optionalHeaders.entrySet()) {
                if (hdrField.getKey().equals("typ")) {
                    builder.type((JOSEObjectType) hdrField.getValue());
                } else if (hdrField.getKey().equals("cty")) {
                    builder.contentType((String) hdrField.getValue());
                } else if (hdrField.getKey().equals("jku")) {
                    builder.jwkURL((URI) hdrField.getValue());
                } else if (hdrField.getKey().equals("x5u")) {
                    builder.x509CertURL((URI) hdrField.getValue());
                } else if (hdrField.getKey().equals("x5t")) {
                    builder.x509CertThumbprint((Base64URL) hdrField.getValue());
                } else if (hdrField.getKey().equals("x5t#S256")) {
                    builder.x509CertSHA256Thumbprint((Base64URL) hdrField.getValue());
                } else if (hdrField.getKey().equals("kid")) {
                    builder.keyID((String) hdrField.getValue());
                } else if (hdrField.getKey().equals("crit")) {
                    builder.criticalParams((Set<String>) hdrField.getValue());
                } else if (hdrField.getKey().equals("jwk")) {
                    builder.jwk((JWK) hdrField.getValue());
                } else if (hdrField.getKey().equals("x5c")) {
                    // x5c is expected to be a list of Base64 values as the library defines it; the
                    // raw cast means a wrong element type only fails later.
                    builder.x509CertChain((List) hdrField.getValue());
                } else {
                    builder.customParam(hdrField.getKey(), hdrField.getValue());
                }
            }
            jwsHeader = builder.build();
        }
        return jwsHeader;
    }

    /**
     * This method externalizes the logic to get the Thumbprint representation of the certificate, from the keystore
     * 
     * @param keyStoreAlias
     *            - Alias of the keystore to be used for fetching certificate
     * @param keyAlias
     *            - Alias of the key/cert for fetching certificate
     * @return - Base64URL object representing the thumbprint
     * @throws ServerException
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    public static Base64URL getX5t(String keyStoreAlias, String keyAlias)
            throws ServerException, NoSuchAlgorithmException, CertificateEncodingException {
        return getThumbprintAsBase64URL(keyStoreAlias, keyAlias, SHA1);
    }

    /**
     * This method externalizes the logic to get the Thumbprint representation of the certificate, from the keystore
     * 
     * @param keyStoreAlias
     *            - Alias of the keystore to be used for fetching certificate
     * @param keyAlias
     *            - Alias of the key/cert for fetching certificate
     * @return - Base64URL object representing the thumbprint
     * @throws ServerException
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    public static Base64URL getX5tSHA256(String keyStoreAlias, String keyAlias)
            throws ServerException, NoSuchAlgorithmException, CertificateEncodingException {
        return getThumbprintAsBase64URL(keyStoreAlias, keyAlias, SHA256);
    }

    /**
     * This method externalizes the logic to get the Thumbprint representation of the certificate, from the keystore
     * 
     * @param keyStoreAlias
     *            - Alias of the keystore to be used for fetching certificate
     * @param keyAlias
     *            - Alias of the key/cert for fetching certificate
     * @param digestAlgo
     *            - Algorithm used for generating thumbprint
     * @return - Base64URL object representing the thumbprint
     * @throws ServerException
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    private static Base64URL getThumbprintAsBase64URL(String keyStoreAlias, String keyAlias, String digestAlgo)
            throws ServerException, NoSuchAlgorithmException, CertificateEncodingException {
        Base64URL b64url = null;
        X509Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(keyStoreAlias, keyAlias);
        if (cert != null) {
            MessageDigest sha = MessageDigest.getInstance(digestAlgo);
            sha.update(cert.getEncoded());
            byte[] thumbprint = sha.digest();
            b64url = Base64URL.encode(thumbprint);
        }
        return b64url;
    }

    /**
     * This method verifies the signed JWT for signature.
     * 
     * @param signedJWT
     *            - Signed JWT which needs to be verified.
     * @param trustStoreAlias
     *            - alias of the truststore to be used for JWS verification.
     * @param certificateAlias
     *            - alias of the certificate in truststore to be used for JWS verification.
     * @return - boolean indicating whether signature is valid.
     * @throws ServiceException
     * @throws ParseException
     */
    private static boolean isJWTSignatureValid(SignedJWT signedJWT, String trustStoreAlias, String certificateAlias)
            throws ServiceException, ParseException {
        boolean isJWTSignatureValid = false;
        // At first priority, given JWT is signed by User provided certificate (as provided
        // in truststore alias and certificate alias values)?
        if (trustStoreAlias != null && certificateAlias != null) {
            isJWTSignatureValid = verifyUsingUserProvidedTruststoreAndCertAlias(signedJWT, trustStoreAlias,
                    certificateAlias);
        } // If user provided certificate not used. Then next check should be for
          // JWKS URL mapped or not
        else {
            String issuer = extractIssuerFromSignedJWT(signedJWT);
            // With no issuer in the payload and no aliases given, nothing is tried and the result
            // is false.
            if (!Strings.isEmpty(issuer)) {
                String jwksUrl = JWTConfigManager.getInstance().getJwksUrlForIssuer(issuer);
                String kid = extractKIDFromSignedJWT(signedJWT);
                // JWKS lookup needs both a configured URL for the issuer and a kid in the header;
                // if either is missing the code falls through to the certificate mappings.
                if (StringUtils.isNotEmpty(jwksUrl) && StringUtils.isNotEmpty(kid)) {
                    JournalLogger.logDebug(9998, 163, "Verifying JWT token via JWKS");
                    isJWTSignatureValid = verifyJWTViaJwksDynamically(signedJWT, jwksUrl, kid);
                }
                // If JWS verification fails using JWKS. Then JWS verification
                // will be done using accepted issuer to certificate mappings
                if (!isJWTSignatureValid) {
                    // Last priority, JWT JWS verification will be done using
                    // accepted issuer to certificate mappings
                    JournalLogger.logDebug(9998, 163, "Verifying JWT token using Issuer Certificate Mappings");
                    // This call throws rather than returning false when no mapping verifies, so
                    // verifySignedJwt sees a ServiceException, not the 163.100 message, on this
                    // path.
                    isJWTSignatureValid = verifyUsingIssuerToCertificateMapping(signedJWT);
                }
            }
        }
        return isJWTSignatureValid;
    }

    /**
     * Every failure here, including network, key-parse and verifier errors, is logged and turned
     * into false so the caller can fall back to the certificate mappings.
     */
    public static boolean verifyJWTViaJwksDynamically(SignedJWT signedJWT, String jwksUrl, String kid) {
        try {
            String publicKey = JWTPublicKeysManager.getPublicKeyForKid(jwksUrl, kid);
            if (StringUtils.isNotEmpty(publicKey)) {
                // The key text from the JWKS manager is parsed as an RSA JWK, so only RSA keys can
                // verify through this path.
                RSAKey rsaKey = RSAKey.parse(publicKey);
                return JWTUtil.verifyJWTSignature(signedJWT, rsaKey.toPublicKey());
            } else {
                JournalLogger.logDebug(19, 163);
                return false;
            }
        } catch (Exception e) {
            JournalLogger.logDebug(9999, 163, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * The outer null check repeats the caller's; with either alias null the result is false
     * without touching the keystore.
     */
    private static boolean verifyUsingUserProvidedTruststoreAndCertAlias(SignedJWT signedJWT, String trustStoreAlias,
            String certificateAlias) throws ServiceException {
        PublicKey publicKey = null;
        boolean isJWTSignatureValid = false;
        if (trustStoreAlias != null && certificateAlias != null) {
            try {
                Certificate cert = ISKeyStoreAccessorUtil.getCertifcate(trustStoreAlias, certificateAlias);
                // If the keystore returns no certificate for these aliases this line throws
                // NullPointerException, which is not converted to ServiceException here.
                publicKey = cert.getPublicKey();
                // No validity-date check is done on a user-supplied certificate, unlike the
                // issuer-mapping path.
                isJWTSignatureValid = verifyJWTSignature(signedJWT, publicKey);
            } catch (ServerException serverException) {
                JournalLogger.logDebug(9999, 163, serverException.getLocalizedMessage());
                throw new ServiceException(serverException);
            }
        }
        return isJWTSignatureValid;
    }

    /**
     * This method is used to verify the JWS with input public key of the signing party. User needs to be aware of this
     * signing public key and should have used it for JWT verification.
     * 
     * @param signedJWT
     *            - Signed JWT which needs to be verified.
     * @param publicKey
     *            - public key to be used for JWS verification.
     * @return boolean indicating whether signature validation passed or not.
     * @throws ServiceException
     */
    public static boolean verifyJWTSignature(SignedJWT signedJWT, PublicKey publicKey) throws ServiceException {
        // A null token or null key yields false rather than an exception; only JOSE errors are
        // rethrown.
        boolean isValid = false;
        JWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();
        try {
            if (signedJWT != null && publicKey != null) {
                JWSHeader header = signedJWT.getHeader();
                // The verifier is chosen from the token's own alg header, so the algorithm must
                // match the key type or createJWSVerifier throws.
                JWSVerifier verifier = verifierFactory.createJWSVerifier(header, publicKey);
                isValid = signedJWT.verify(verifier);
            }
        } catch (JOSEException joseException) {
            JournalLogger.logDebug(9999, 163, joseException.getLocalizedMessage());
            throw new ServiceException(joseException);
        }
        return isValid;
    }

    /**
     * This method is used to verify the JWS with the certificates mapped to the issuer of the JWT.
     * 
     * @param signedJWT
     *            - Signed JWT which needs to be verified.
     * @return boolean indicating whether signature validation passed or not.
     * @throws ServiceException
     */
    public static boolean verifyUsingIssuerToCertificateMapping(SignedJWT signedJWT) throws ServiceException {
        boolean isValid = false;
        // extractIssuerFromSignedJWT returns null when the payload has no iss, and Strings.isEmpty
        // covers both null and empty here.
        String issuer = extractIssuerFromSignedJWT(signedJWT);
        if (!Strings.isEmpty(issuer)) {
            List<JWTIssuerCertificateMapping> issuerMappings = JWTConfigManager.getInstance().getMappingsForIssuer(
                    issuer);
            for (JWTIssuerCertificateMapping mapping : issuerMappings) {
                String trustStoreAlias = mapping.getTruststoreAlias();
                String certificateAlias = mapping.getCertificateAlias();
                JournalLogger.logDebugPlus(3, 163, new Object[] { trustStoreAlias, certificateAlias });
                PublicKey publicKey = null;
                try {
                    Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certificateAlias);
                    if (cert != null && (cert instanceof X509Certificate)) {
                        publicKey = cert.getPublicKey();
                        if (publicKey == null) {

                            throw new ServiceException(JWTExceptionBundle.class,
                                    JWTExceptionBundle.JWT_NO_PUBLIC_KEY, "", new Object[] { trustStoreAlias,
                                            certificateAlias });
                        } else {
                            isValid = verifyJWTSignature(signedJWT, publicKey);
                            if (isValid) {
                                // Expiry is checked only after the signature verifies, so an
                                // expired certificate that signed the token raises an exception
                                // instead of moving on to the next mapping.
                                checkCertificateExpiry((X509Certificate) cert, trustStoreAlias, certificateAlias);
                            }
                        }
                    }
                } catch (ServerException serverException) {

                    JournalLogger.logDebug(9999, 163, serverException.getLocalizedMessage());
                    throw new ServiceException(serverException);
                }

                if (isValid)
                    break;
          }
            // Never returns false: either a mapping verifies and true is returned, or an exception
            // is thrown, including when the issuer has no mappings at all.
            if (!isValid) {
                JournalLogger.logDebugPlus(13, 163, issuer);
                throw new ServiceException(JWTExceptionBundle.class,
                        JWTExceptionBundle.JWT_VERIFICATION_FAILED_USING_ISSUER_CERT_MAPPING, "",
                        new Object[] { issuer });
            }
        } else {
            JournalLogger.logDebug(10, 163);
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_NO_ISSUER_CERT_MAPPING);
        }
        return isValid;
    }

    /**
     * Not Before Claim is valid or not ?
     */
    private static boolean isNBFClaimValid(Date nbfTime, Integer skew) {
        Date currentTime = Date.from(Instant.now());
        boolean isNBFValid = JWTTokenValidator.verifyNotBeforeTimeClaim(nbfTime, currentTime, skew);
        if (isNBFValid) {
            JournalLogger.logDebugPlus(4, 163, " Not Before Time");
        }
        return isNBFValid;
    }

    /**
     * Expiration Claim is valid or not ?
     */
    private static boolean isExpClaimValid(Date expTime, Integer skew) {
        Date currentTime = Date.from(Instant.now());
        boolean isExpValid = JWTTokenValidator.verifyExpTimeClaim(expTime, currentTime, skew);
        if (isExpValid) {
            JournalLogger.logDebugPlus(4, 163, " Expiration Time");
        }
        return isExpValid;
    }

    /**
     * Method to get the skew to apply: the skew configured for the issuer if present, otherwise the maximum global
     * skew, otherwise 0.
     */
    public static Integer getSkewToApply(SignedJWT signedJWT) {
        Integer maxGlobalSkew = null;
        Integer issuerSkew = null;
        Integer skewToApply = 0;
        if (JWTConfigManager.getInstance() != null) {
            maxGlobalSkew = JWTConfigManager.getInstance().getMaxGlobalSkew();
            if (maxGlobalSkew != null) {
                skewToApply = maxGlobalSkew;
            }
        }
        if (signedJWT != null) {
            String issuer = extractIssuerFromSignedJWT(signedJWT);
            // Issuer lookup needs a non-null iss; an unparsable payload yields "" from the
            // extractor, which is still passed to getSkewForIssuer.
            if (issuer != null && JWTConfigManager.getInstance() != null) {
                issuerSkew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);
            }
            if (issuerSkew != null) {
                skewToApply = issuerSkew;
                JournalLogger.logDebugPlus(16, 163, new Object[] { issuerSkew, maxGlobalSkew });
            }
        }
        return skewToApply;
    }

    /**
     * Method to add custom claims to the claims set builder
     *
     * @param builder
     *            - Builder object whose claim set being configured
     * @param customClaims
     *            - document list of name-value-pairs
     * @return - JWTClaimsSet.Builder with the custom claims added to it
     * @throws IOException
     * @throws ServiceException
     */
    private static JWTClaimsSet.Builder buildClaimSetWithCustomClaims(JWTClaimsSet.Builder builder,
            IData[] customClaims) throws IOException, ServiceException {
        // Null entries and entries without a non-empty name are skipped silently. Type defaults to
        // String when absent.
        for (IData data : customClaims) {
            if (data != null) {
                IDataMap params = new IDataMap(data);
                String customClaimKey = params.getAsNonEmptyString("name");
                String type = params.getAsString("type", VALUE_STRING);
                String[] customClaimValue = params.getAsStringArray("value");

                if (customClaimKey != null) {
                    // a claim without value is added with a null value.

                    if (customClaimKey != null && customClaimValue == null) {
                        builder.claim(customClaimKey, null);
                    } else {
                        switch (type) {
                        case VALUE_NUMBER:
                            // A single value is stored as a scalar and several as a list. A
                            // one-element list therefore cannot be produced, and ["1"] becomes the
                            // number 1, not [1].
                            if (customClaimValue.length == 1) {
                                Number val = getNumberValue(customClaimValue[0]);
                                builder.claim(customClaimKey, val);
                            } else {
                                List<Number> customClaimValueList = new ArrayList<Number>();
                                for (String str : customClaimValue) {
                                    customClaimValueList.add(getNumberValue(str));
                                }
                                builder.claim(customClaimKey, customClaimValueList);
                            }
                            break;

                        case VALUE_BOOLEAN:
                            if (customClaimValue.length == 1) {
                                Boolean val = getBooleanValue(customClaimValue[0]);
                                builder.claim(customClaimKey, val);
                            } else {
                                List<Boolean> customClaimValueList = new ArrayList<Boolean>();
                                for (String str : customClaimValue) {
                                    customClaimValueList.add(getBooleanValue(str));
                                }
                                builder.claim(customClaimKey, customClaimValueList);
                            }
                            break;

                        case VALUE_STRING:
                            if (customClaimValue.length == 1) {
                                String val = customClaimValue[0];
                                builder.claim(customClaimKey, val);
                            } else {
                                // Multiple string values are added as a list.
                                List<String> customClaimValueList = Arrays.asList(customClaimValue);
                                builder.claim(customClaimKey, customClaimValueList);
                            }
                            break;

                        case VALUE_JSON_ARRAY:
                            if (customClaimValue.length == 1) {
                                try {
                                    Object jsonArr = parseAndGetJsonArray(customClaimValue[0]);
                                    builder.claim(customClaimKey, jsonArr);
                                } catch (net.minidev.json.parser.ParseException e) {
                                    JournalLogger.logError(9999, 163, e.getLocalizedMessage());
                                    throw new ServiceException(JWTExceptionBundle.class,
                                            JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
                                            new Object[] { customClaimValue[0] });
                                }
                            } else {
                                List<Object> customClaimValueList = new ArrayList<Object>();
                                for (String str : customClaimValue) {
                                    try {
                                        Object jsonArrObj = parseAndGetJsonArray(str);
                                        customClaimValueList.add(jsonArrObj);
                                    } catch (net.minidev.json.parser.ParseException e) {
                                        JournalLogger.logError(9999, 163, e.getLocalizedMessage());
                                        throw new ServiceException(JWTExceptionBundle.class,
                                                JWTExceptionBundle.JWT_INVALID_JSONARRAY, "", new Object[] { str });
                                    }
                                }
                                builder.claim(customClaimKey, customClaimValueList);
                            }
                            break;

                        case VALUE_JSON_OBJECT:
                            if (customClaimValue.length == 1) {
                                try {
                                    Object jsonObj = parseAndGetJsonObj(customClaimValue[0]);
                                    builder.claim(customClaimKey, jsonObj);
                                } catch (net.minidev.json.parser.ParseException e) {
                                    JournalLogger.logError(9999, 163, e.getLocalizedMessage());
                                    throw new ServiceException(JWTExceptionBundle.class,
                                            JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
                                            new Object[] { customClaimValue[0] });
                                }
                            } else {
                                List<Object> customClaimValueList = new ArrayList<Object>();
                                for (String str : customClaimValue) {
                                    try {
                                        Object jsonArrObj = parseAndGetJsonObj(str);
                                        customClaimValueList.add(jsonArrObj);
                                    } catch (net.minidev.json.parser.ParseException e) {
                                        JournalLogger.logError(9999, 163, e.getLocalizedMessage());
                                        throw new ServiceException(JWTExceptionBundle.class,
                                                JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "", new Object[] { str });
                                    }
                                }
                                builder.claim(customClaimKey, customClaimValueList);
                            }

                            break;

                        // The type match is case-sensitive; "string" or "number" lands here and
                        // fails.
                        default:
                            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_TYPE, "",
                                    new Object[] { type });
                        }
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Parses the given string as a number.
     * 
     * @param numberValueAsString
     *            - number as string
     * @return parsed number
     * @throws ServiceException
     *             - if the string is not a valid number
     */
    private static Number getNumberValue(String numberValueAsString) throws ServiceException {
        Number number;
        try {
            // NumberUtils picks the smallest fitting type, so "5" becomes Integer, "5000000000"
            // becomes Long, and "1.5" becomes Float; the type also decides how the JSON number is
            // written. Hex such as "0x10" is accepted too.
            number = NumberUtils.createNumber(numberValueAsString);
        } catch (NumberFormatException nfe) {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_NUMBER, "",
                    new Object[] { numberValueAsString, nfe.getLocalizedMessage() });
        }
        return number;
    }

    /**
     * Parses the given string as a boolean, accepting only "true" or "false" ignoring case.
     * 
     * @param booleanValueAsString
     *            - boolean as string
     * @return parsed boolean
     * @throws ServiceException
     *             - if the string is not a valid boolean
     */
    private static Boolean getBooleanValue(String booleanValueAsString) throws ServiceException {
        // Unlike Boolean.valueOf alone, anything but true or false in any case, including null, is
        // rejected instead of becoming false.
        if (!"true".equalsIgnoreCase(booleanValueAsString) && !"false".equalsIgnoreCase(booleanValueAsString)) {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_DATATYPE, "",
                    new Object[] { booleanValueAsString, VALUE_BOOLEAN });
        }
        return Boolean.valueOf(booleanValueAsString);
    }

    /**
     * Method to get signer instance based on the allowWeakKey flag
     *
     * @param pk
     *            - RSA Private Key
     * @param allowWeakKey
     *            - boolean to allow weak keys
     * @return - JWSSigner instance.
     * @throws ServiceException
     */
    private static JWSSigner getSigner(PrivateKey pk, boolean allowWeakKey) throws ServiceException {
        JWSSigner signer;
        try {
            // A non-RSA private key fails this cast with ClassCastException, which the catch below
            // does not handle. When allowWeakKey is false, keys under the library's minimum size
            // raise IllegalArgumentException.
            signer = new RSASSASigner((RSAPrivateKey) pk, allowWeakKey);
        } catch (IllegalArgumentException ex) {
            JournalLogger.logDebug(9999, 163, ex.getLocalizedMessage());
            throw new ServiceException(ex);
        }
        return signer;
    }

    /**
     * Get Signed JWT from String
     * 
     * @param jwt
     *            - jwt(signed)
     * @return SignedJWT - Signed JWT
     * @throws ParseException
     */
    public static SignedJWT getSignedJWT(String jwt) throws ParseException {
        SignedJWT signedJWT = null;
        signedJWT = SignedJWT.parse(jwt);
        return signedJWT;
    }

    /**
     * Extracts the issuer value from the JWT payload and returns it.
     * 
     * @param signedJWT
     *            - Signed JWT
     * @return String - issuer
     */
    private static String extractIssuerFromSignedJWT(SignedJWT signedJWT) {
        // Returns null when the claim set has no iss, and "" only when the payload cannot be
        // parsed; callers test with isEmpty so that both count as missing.
        String issuer = "";
        try {
            issuer = signedJWT.getJWTClaimsSet().getIssuer();
        } catch (ParseException parseException) {
            JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
        }

        return issuer;
    }

    /**
     * Extracts the kid value from the JWT header and returns it.
     * 
     * @param signedJWT
     *            - Signed JWT
     * @return kid value
     */
    public static String extractKIDFromSignedJWT(SignedJWT signedJWT) {
        // Returns null when the header has no kid.
        String kid = "";
        try {
            kid = signedJWT.getHeader().getKeyID();
        } catch (Exception parseException) {
            JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
        }

        return kid;
    }

    /**
     * This method logs a message and throws if the given certificate is expired or not yet valid.
     * 
     * @param cert
     *            - certificate
     * @param trustStoreAlias
     *            - truststore alias.
     * @param keyAlias
     *            - key alias
     */
    private static void checkCertificateExpiry(X509Certificate cert, String trustStoreAlias, String keyAlias)
            throws ServiceException {
        try {
            // Both checks use the current time with no skew applied.
            cert.checkValidity();
        } catch (CertificateExpiredException e1) {
            JournalLogger.logDebugPlus(11, 163, new Object[] { trustStoreAlias, keyAlias });
            throw new ServiceException(e1);
        } catch (CertificateNotYetValidException e2) {
            JournalLogger.logDebugPlus(12, 163, new Object[] { trustStoreAlias, keyAlias });
            throw new ServiceException(e2);
        }
    }

    /**
     * Validates the input jwt string.
     * 
     * @param jwt
     *            - JWT string
     * @throws ParseException
     *             if the string is not a JWT.
     */
    public static void validateJWTString(String jwt) throws ParseException {
        getSignedJWT(jwt);
    }

    /**
     * Validates existence of given certificate in given truststore and expiry of that certificate for later use.
     * 
     * @param trustStoreAlias
     *            - truststore alias
     * @param certificateAlias
     *            - certificate alias
     * @throws ServerException
     *             - if truststore / certificate cannot be retrieved.
     */
    public static void validateTrustStoreCertAlias(String trustStoreAlias, String certificateAlias)
            throws ServerException {
        if (trustStoreAlias != null && certificateAlias != null) {
            // Get certificate & public key
            Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certificateAlias);
            if (cert == null) {
                JournalLogger.logDebug(18, 163, new Object[] { trustStoreAlias, certificateAlias });
                throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_NO_CERTIFICATE, "",
                        new Object[] { trustStoreAlias, certificateAlias });
            } else {
                if (cert instanceof X509Certificate) {
                    checkCertificateExpiry((X509Certificate) cert, trustStoreAlias, certificateAlias);
                }
            }
        }
    }

    /**
     * This method returns JSONObject instance from the given string, if it can be parsed from the input string.
     * 
     * @param s
     *            - input json as string
     * @return - JSONObject parsed from the string.
     * @throws net.minidev.json.parser.ParseException
     * @throws ServiceException
     *             - if the string is not a JSON object.
     */
    public static JSONObject parseAndGetJsonObj(String s) throws ServiceException,
            net.minidev.json.parser.ParseException {
        String str = s;
        JSONObject jsonObject;
        // Strings shorter than two characters are rejected before indexing, which avoids an index
        // error and covers the empty string. A null string throws NullPointerException here.
        if (str.length() <= 1) { // Min number of characters expected for a JSON Object as { and }
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
                    new Object[] { s });
        }
        char c0 = str.charAt(0); // First character
        char c1 = str.charAt(str.length() - 1); // Last character

        // The bracket test rejects surrounding whitespace or trailing text that the permissive
        // parser might otherwise accept.
        if (c0 == '{' && c1 == '}') {
            // Mode -1 turns on every permissive flag of json-smart, so unquoted keys and single
            // quotes are accepted.
            JSONParser parser = new JSONParser(-1); // Disable all the strict rules
            Object o = parser.parse(s);
            // Needed because input such as "{}x{}" passes the bracket test but may parse to
            // something else.
            if (o instanceof JSONObject) {
                jsonObject = (JSONObject) o;
                return jsonObject;
            } else {
                throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
                        new Object[] { s });
            }
        } else {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONOBJECT, "",
                    new Object[] { s });
        }
    }

    /**
     * This method returns JSONArray instance from the given string, if it can be parsed from the input string.
     * 
     * @param s
     *            - input json as string
     * @return - JSONArray parsed from the string.
     * @throws net.minidev.json.parser.ParseException
     * @throws ServiceException
     *             - if the string is not a JSON array.
     */
    public static JSONArray parseAndGetJsonArray(String s) throws ServiceException,
            net.minidev.json.parser.ParseException {
        String str = s;
        JSONArray jsonArray;
        // Same length guard as for objects; "[]" is the shortest accepted input.
        if (str.length() <= 1) { // Min number of characters expected for a JSON Array as [ and ]
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
                    new Object[] { s });
        }
        char c0 = str.charAt(0); // First character
        char c1 = str.charAt(str.length() - 1); // Last character

        if (c0 == '[' && c1 == ']') {
            JSONParser parser = new JSONParser(-1); // Disable all the strict rules
            Object o = parser.parse(s);
            if (o instanceof JSONArray) {
                jsonArray = (JSONArray) o;
                return jsonArray;
            } else {
                throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
                        new Object[] { s });
            }
        } else {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_JSONARRAY, "",
                    new Object[] { s });
        }
    }

    public static String verifySignedJwt(String jwt, String truststoreAlias, String certAlias)
            throws ServiceException {
        boolean isJWTSignatureValid = false;
        boolean isNBFClaimValid = false;
        boolean isExpClaimValid = false;
        String verificationError = "";

        ResourceBundle b2bServMsgBundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");

        try {

            SignedJWT signedJWT = JWTUtil.getSignedJWT(jwt);

            // Signature is checked before any claim; nbf and exp are only looked at once the
            // signature passes, so a bad signature reports message 163.100 even when the token is
            // also expired.
            isJWTSignatureValid = JWTUtil.isJWTSignatureValid(signedJWT, truststoreAlias, certAlias);

            // Only one error message is ever returned: the first failing check in the order
            // signature, not-before, expiration wins, and an empty string means every check
            // passed.
            if (isJWTSignatureValid == false) {
                verificationError = BundleUtil.getString(b2bServMsgBundle, "163.100");
            } else {

                JWTClaimsSet jwtClaimsSet = JWTUtil.getClaimsSet(signedJWT);

                // A token whose payload cannot be parsed as a claims set skips the nbf and exp
                // checks and returns an empty error string.
                if (jwtClaimsSet != null) {
                    // The same skew is used for both nbf and exp, so an issuer-specific skew
                    // widens both windows equally.
                    Integer skew = JWTUtil.getSkewToApply(signedJWT);
                    isNBFClaimValid = JWTUtil.isNBFClaimValid(jwtClaimsSet.getNotBeforeTime(), skew);
                    if (isNBFClaimValid == false) {
                        verificationError = BundleUtil.getString(b2bServMsgBundle, "163.101");
                    } else {
                        isExpClaimValid = JWTUtil.isExpClaimValid(jwtClaimsSet.getExpirationTime(), skew);
                        if (isExpClaimValid == false) {
                            verificationError = BundleUtil.getString(b2bServMsgBundle, "163.102");
                        }
                    }
                }
            }

        } catch (ParseException parseException) {
            JournalLogger.logDebug(103, 163, parseException.getLocalizedMessage());
            verificationError = BundleUtil.getString(b2bServMsgBundle, "163.103",
                    new Object[] { parseException.getLocalizedMessage() });
        }

        return verificationError;

    }

    public static JWTClaimsSet getClaimsSet(String jwt) throws ServiceException {
        SignedJWT signedJWT = null;
        JWTClaimsSet jwtClaimsSet = null;
        try {
            signedJWT = JWTUtil.getSignedJWT(jwt);
            jwtClaimsSet = signedJWT.getJWTClaimsSet();
        } catch (ParseException parseException) {
            JournalLogger.logDebug(103, 163, parseException.getLocalizedMessage());
            throw new ServiceException(parseException.getLocalizedMessage());
        }
        return jwtClaimsSet;
    }

    public static Set<String> getNonExistentClaims(JWTClaimsSet jwtClaimsSet, Set<String> claims) {
        Map<String, Object> claimMap = jwtClaimsSet.getClaims();
        Set<String> nonExistentClaims = claims.stream().filter(claim -> !claimMap.containsKey(claim))
                .collect(Collectors.toSet());
        return nonExistentClaims;
    }

    public static Map<String, Object> extractClaims(JWTClaimsSet jwtClaimsSet, Set<String> claimNames)
            throws ServiceException {
        Map<String, Object> jwtClaimsMap = jwtClaimsSet.getClaims();
        Map<String, Object> claimNameValueMap = new HashMap<>();
        for (String claim : claimNames) {
            Object claimValue = JWTUtil.getClaim(jwtClaimsMap, claim);
            claimNameValueMap.put(claim, claimValue);
        }
        return claimNameValueMap;
    }

    /**
     * Nested objects and arrays are returned as JSON text, not as maps or lists; scalars and other
     * lists are returned as they are. A claim that is absent and a map that is null both give
     * null.
     */
    public static Object getClaim(Map<String, Object> claimsMap, String claimName) {

        Object claimValue = null;
        if (claimsMap != null) {
            claimValue = claimsMap.get(claimName);
            if (claimValue instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) claimValue;
                claimValue = jsonObject.toJSONString();
            } else if (claimValue instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) claimValue;
                claimValue = jsonArray.toJSONString();
            }
        }
        return claimValue;
    }

    /**
     * Parse errors are logged and turned into null, unlike the String overload, which throws.
     */
    public static JWTClaimsSet getClaimsSet(SignedJWT signedJWT) {
        JWTClaimsSet jwtClaimsSet = null;
        try {
            jwtClaimsSet = signedJWT.getJWTClaimsSet();
        } catch (ParseException e) {
            JournalLogger.logInfo(9998, 163, "Error getting Claims set: " + e.getLocalizedMessage());
        }
        return jwtClaimsSet;
    }
    
    /**
     * Round-tripping catches input that non-lenient parsing still accepts, such as extra trailing
     * text or unpadded fields. For example, with format "yyyy-MM-dd", the input "2020-1-5" parses
     * but formats back as "2020-01-05", so it is rejected. A completely unparsable date throws
     * ParseException rather than returning false.
     */
    public static boolean checkDateFormatSupported( String date, String format) throws ParseException{
        Date tempDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setLenient( false);
        tempDate = sdf.parse( date);
        
        if( ! date.equals(sdf.format(tempDate)))
            tempDate = null;
        
        return tempDate != null;
    }
    
    /**
     * Only the structure is checked: any three-part token that parses as a signed JWT counts, with
     * no signature verification. Null input throws rather than returning false.
     */
    public static boolean isJWTToken(String bearerToken) {
        boolean isJWTToken = true;
        try {
            //Try to parse it as a Signed JWT
            SignedJWT.parse(bearerToken);
        } catch (java.text.ParseException e) {
            isJWTToken = false;
        }
        return isJWTToken;
    }

    public static JWSHeader getJWTHeader(String jwt) throws ServiceException {
        try {
            SignedJWT signedJWT = JWTUtil.getSignedJWT(jwt);
            JWSHeader header = signedJWT.getHeader();
            return header;
        } catch (ParseException e) {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_INVALID_HEADER);
        }
    }

    /**
     * A null algorithm passes. The check is exact and case-sensitive against RS256, RS384 and
     * RS512.
     */
    public static void validateSupportedAlgo(String algorithm) throws ServiceException {
        if (algorithm != null && !supportedJwtAlgorithms.contains(algorithm)) {
            throw new ServiceException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_UNSUPPORTED_ALGORITHM, "",
                    new Object[] { algorithm });
        }
    }
}
