package com.talrero.is.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.jwt.JWTGlobalConfig;
import com.wm.app.b2b.server.jwt.JWTIssuerCertificateMapping;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Contains the methods to verify and manage a JWT Token.
 *
 */
public class JWTTokenValidator {

    public static final int THOUSAND = 1000;

    /**
     * Get the username from a JWT, if the JWT is valid.
     *
     * @param jwtToken The JWT to be processed.
     * @return The username contained inside JWT, or null if the JWT is not valid
     */
    public static String processJWT(final String jwtToken) {

        // Returns null for an unparsable token, a failed signature or claim check, or a token
        // without a subject.
        String userID = null;
        boolean isValidJWT = false;

        SignedJWT signedJWT = parseToken(jwtToken);
        if (signedJWT != null) {
            isValidJWT = verifyJWT(signedJWT);
            if (isValidJWT) {
                userID = extractUserIDFromJWT(signedJWT);
            }
        }

        return userID;
    }

    /**
     * Parse token to a JWT instance
     *
     * @param jwt The token which needs to be parsed.
     * @return JWT instance if parsed, else null
     *
     */
    public static SignedJWT parseToken(String jwt) {
        SignedJWT signedJWT = null;

        // Empty or null input is never parsed and gives null; parse errors are only logged at
        // debug level.
        if (!Strings.isEmpty(jwt)) {
            try {
                signedJWT = SignedJWT.parse(jwt);
            } catch (ParseException parseException) {
                JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
            }
        }

        return signedJWT;
    }
  /**
     * Return true if JWT is valid.
     *
     * @return boolean true / false based on JWT is valid or not.
     */
    public static boolean verifyJWT(final String jwtToken) {
        boolean isValidJWT = false;

        SignedJWT signedJWT = parseToken(jwtToken);
        if (signedJWT != null) {
            isValidJWT = verifyJWT(signedJWT);
        }
        return isValidJWT;
    }

    /**
     * @param jwt             JSON Web Token
     * @param publicKey       public key corresponding to the JWT. Signature/token is verified based on this key.
     * @param jwtGlobalConfig contains the global level configurations to be applied.
     * @return boolean true / false based on JWT is valid or not.
     */
    public static boolean verifyJWT(final String jwt, final PublicKey publicKey, final JWTGlobalConfig jwtGlobalConfig) {
        boolean isValidJWT = false;

        SignedJWT signedJWT = parseToken(jwt);

        if (signedJWT != null) {
            isValidJWT = verifyJWTSignature(signedJWT, publicKey);
        }

        // Issuer is looked up even when the signature failed, but the skew is only used if the
        // signature passed.
        String issuer = signedJWT != null ? extractIssuerFromSignedJWT(signedJWT) : null;

        Integer issuerSkew = null;
        if(!Strings.isEmpty(issuer)) {
            issuerSkew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);
        }

        // Claims are checked only after the signature is valid, using the caller's global config
        // and the issuer skew, which may be null.
        if (isValidJWT) {
            isValidJWT = verifyClaims(signedJWT, jwtGlobalConfig, issuerSkew);
        }

        return isValidJWT;
    }

    /**
     * Resolves keys from configuration: the issuer's JWKS URL first, then the
     * issuer-to-certificate mappings.
     */
    private static boolean verifyJWT(final SignedJWT signedJWT) {
        boolean isValid = false;

        String issuer = extractIssuerFromSignedJWT(signedJWT);

        if(!Strings.isEmpty(issuer)) {
            String jwksUri = JWTConfigManager.getInstance().getJwksUrlForIssuer(issuer);
            String kid = JWTUtil.extractKIDFromSignedJWT(signedJWT);

            // Verify signature via JWKS URL
            if (StringUtils.isNotEmpty(jwksUri) && StringUtils.isNotEmpty(kid)) {
                JournalLogger.logDebug(9998, 163, "Verifying JWT token via JWKS");
                isValid = JWTUtil.verifyJWTViaJwksDynamically(signedJWT, jwksUri, kid);
            }

            // Verify via Issuer to Certificate mappings
            if (!isValid) {
                JournalLogger.logDebug(9998, 163, "Verifying JWT token using Issuer Certificate Mappings");

                isValid = verifyJWTUsingIssuerToCertificateMapping(issuer, signedJWT);
            }

            if (!isValid) {
                // log invalid signature if not valid after using all possible mechanisms
                JournalLogger.logDebugPlus(13, 163, issuer);
            }
        } else {
            // issuer is missing
            JournalLogger.logDebug(10, 163);
        }

        // Skew is looked up even when the issuer is empty or validation already failed; it is only
        // used when the signature passed.
        Integer issuerSkew = JWTConfigManager.getInstance().getSkewForIssuer(issuer);

        // The global config is rebuilt on each call from the config manager, so changes to
        // audience or skew apply at once.
        JWTGlobalConfig jwtGlobalConfig = new JWTGlobalConfig();
        // set global config from JWT config manager
        jwtGlobalConfig.setAudience(JWTConfigManager.getInstance().getAudienceValue());
        jwtGlobalConfig.setMaxGlobalSkew(JWTConfigManager.getInstance().getMaxGlobalSkew());

        if (isValid) {
            isValid = verifyClaims(signedJWT, jwtGlobalConfig, issuerSkew);
        }

        return isValid;
    }

    /**
     * verifyJWTUsingIssuerToCertificateMapping checks the issuer to certificate mappings
     * and verifies the signature.
     *
     * @param issuer issuer value from JWT
     * @param signedJWT signedJWT
     * @return result of signature verification
     */
    private static boolean verifyJWTUsingIssuerToCertificateMapping(final String issuer, final SignedJWT signedJWT) {
        boolean isValid = false;
        List<JWTIssuerCertificateMapping> issuerMappings = JWTConfigManager.getInstance().getMappingsForIssuer(issuer);

        // Mappings are tried in order, and the first certificate that verifies the signature ends
        // the loop.
        for (JWTIssuerCertificateMapping mapping : issuerMappings) {
            String trustStoreAlias = mapping.getTruststoreAlias();
            String certificateAlias = mapping.getCertificateAlias();

            JournalLogger.logDebugPlus(3, 163, new Object[] {trustStoreAlias, certificateAlias});

            PublicKey publicKey = null;
            try {
                // A keystore lookup failure is logged and skips only this mapping; the remaining
                // mappings are still tried.
                Certificate cert = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certificateAlias);
                publicKey = cert.getPublicKey();

                isValid = verifyJWTSignature(signedJWT, publicKey);

                // Expiry is checked only to explain a failed verification and only when detailed
                // debug logging is on; it never changes the result.
                if (!isValid && (cert instanceof X509Certificate)  && JournalLogger.isLogEnabledDebugPlus(1, 0, 163)) {
                    logIfExpired((X509Certificate) cert, trustStoreAlias, certificateAlias);
                }
            } catch (ServerException serverException) {
                JournalLogger.logDebug(9999, 163, serverException.getLocalizedMessage());
            }

            // verify JWT using any one of the valid certificate
            if (isValid) {
                break;
            }
        }
        return isValid;
    }

    /**
     * Extracts issuer from signed JWT instance. Returns empty string, if unable to extract.
     *
     * @param signedJWT signedJWT
     * @return issuer value or empty string.
     */
    public static String extractIssuerFromSignedJWT(final SignedJWT signedJWT) {
        // Empty string is returned on a parse failure, but the claim getter can still return null
        // when the token has no iss.
        String issuer = "";
        try {
            issuer = signedJWT.getJWTClaimsSet().getIssuer();
        } catch (ParseException parseException) {
            JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
        }
        return issuer;
    }

    public static void logIfExpired(X509Certificate cert, String trustStoreAlias, String keyAlias) {
        try {
            // Checks validity at the current time; each kind of invalidity is logged and nothing
            // is thrown.
            cert.checkValidity();
        } catch (CertificateExpiredException ex) {
            JournalLogger.logDebugPlus(11, 163, new Object[] {trustStoreAlias, keyAlias});
        } catch (CertificateNotYetValidException ex) {
            JournalLogger.logDebugPlus(12, 163, new Object[] {trustStoreAlias, keyAlias});
        }
    }

    /**
     * Verifies JWT signature. If it does not match, then returns false.
     *
     * @param signedJWT signedJWT
     * @param publicKey publicKey
     * @return result of signature verification
     */
    public static boolean verifyJWTSignature(final SignedJWT signedJWT, final PublicKey publicKey) {
        boolean isValid = false;

        JWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory(); // uses nimbus factory
        try {
            JWSHeader header = signedJWT.getHeader();
            // Verifier type follows the algorithm in the token header; a key that does not suit
            // that algorithm throws JOSEException and gives false.
            JWSVerifier verifier = verifierFactory.createJWSVerifier(header, publicKey);

            isValid = signedJWT.verify(verifier);
        } catch (JOSEException joseException) {
            JournalLogger.logDebug(9999, 163, joseException.getLocalizedMessage());
        }

        return isValid;
    }

    /**
     * Verifies JWT claims like audience, not before time, expiration time.
     * Skew is applied to check the validity of the claims.
     * Skew at issuer level takes precedence over Skew at global level
     *
     * @param jwtGlobalConfig  contains the global level configurations.
     * @param issuerSkew skew value at issuer level. Can be null.
     * @return true if claims are verified
     */
    private static boolean verifyClaims(final SignedJWT signedJWT, final JWTGlobalConfig jwtGlobalConfig, final Integer issuerSkew) {
        boolean isValid = false;

        JWTClaimsSet jwtClaims = extractJWTClaimsSet(signedJWT);

        if (jwtClaims != null) {
            String audienceValue = jwtGlobalConfig.getAudience();

            isValid = verifyAudienceClaim(jwtClaims.getAudience(), audienceValue);

            if (isValid) {
                JournalLogger.logDebugPlus(4, 163, " Audience ");

                Integer maxGlobalSkew = jwtGlobalConfig.getMaxGlobalSkew();

                // Issuer skew overrides global skew even when it is smaller; skew is in seconds,
                // and with neither set it is 0.
                Integer skewToApply = maxGlobalSkew;

                if(issuerSkew != null) {
                    skewToApply = issuerSkew;
                    JournalLogger.logDebugPlus(16, 163, new Object[] { issuerSkew, maxGlobalSkew });
                }

                if(skewToApply == null) {
                    skewToApply = 0;
                }

                // One timestamp is used for both nbf and exp checks, so they are compared against
                // the same instant.
                Date currentTime = Calendar.getInstance().getTime();
                isValid = verifyNotBeforeTimeClaim(jwtClaims.getNotBeforeTime(), currentTime, skewToApply);

                if (isValid) {
                    JournalLogger.logDebugPlus(4, 163, " Not Before Time");

                    isValid = verifyExpTimeClaim(jwtClaims.getExpirationTime(), currentTime, skewToApply);
                    if (isValid) {
                        JournalLogger.logDebugPlus(4, 163, " Expiration Time");
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Compares the Not Before Time claim of JWT with current time. JWT is considered to be valid if the current time is after the not before time.
     * Considers maxTimeSkew while checking it.
     *
     * @param notBeforeTime
     * @param currentTime
     * @param skewToApply
     * @return true if valid
     */
    public static boolean verifyNotBeforeTimeClaim(Date notBeforeTime, Date currentTime, int skewToApply) {
        boolean isValid = true;

        // A missing nbf claim is treated as valid.
        if (notBeforeTime != null) {
            long notBeforeTimeInMillis = notBeforeTime.getTime();
            long currentTimeInMillis = currentTime.getTime();

            // Seconds to milliseconds: a skew of 30 gives 30,000 ms, so nbf up to 30 s in the
            // future still passes. Very large skews overflow int.
            int maxTimeSkewInMillis = skewToApply * THOUSAND;

            if (notBeforeTime.after(currentTime)) {
                JournalLogger.logInfo(14, 163, maxTimeSkewInMillis);

                long timeDiff = notBeforeTimeInMillis - currentTimeInMillis; // to consider the maxTime skew value

                // The difference must exceed the skew to fail, so a difference equal to the skew
                // is still valid.
                if (timeDiff > maxTimeSkewInMillis) {
                    isValid = false;
                    JournalLogger.logDebug(8, 163);
                }
            }
        }

        return isValid;
    }

    /**
     * Compares the expiration time claim of JWT with current time. JWT is considered to be valid if the current time is before the expiry time.
     * Considers maxTimeSkew while checking it.
     *
     * @param expTime
     * @param currentTime
     * @param skewToApply
     * @return true if valid
     */
    public static boolean verifyExpTimeClaim(Date expTime, Date currentTime, int skewToApply) {
        boolean isValid = true;

        // A missing exp claim is treated as valid, so tokens without expiry never time out here.
        if (expTime != null) {
            long expTimeInMillis = expTime.getTime();
            long currentTimeInMillis = currentTime.getTime();

            int maxTimeSkewInMillis = skewToApply * THOUSAND;

            if (expTime.before(currentTime)) {
                JournalLogger.logInfo(15, 163, maxTimeSkewInMillis);
                long timeDiff = currentTimeInMillis - expTimeInMillis; // to consider the maxTime skew value

                // Example: with a skew of 60, a token that expired 59,999 ms ago passes and one
                // that expired 60,001 ms ago fails.
                if (timeDiff > maxTimeSkewInMillis) {
                    isValid = false;
                    JournalLogger.logDebug(9, 163);
                }
            }
        }

        return isValid;
    }

    /**
     * Fetch the claims from JWT
     *
     * @param signedJWT
     * @return JWTClaimsSet instance if claims extracted, else null
     */
    public static JWTClaimsSet extractJWTClaimsSet(SignedJWT signedJWT) {
        JWTClaimsSet jwtClaims = null;

        try {
            jwtClaims = signedJWT.getJWTClaimsSet();
        } catch (ParseException parseException) {
            JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
        }

        return jwtClaims;
    }

    /**
     * Extracts user id from the JWT.
     *
     * @param signedJWT
     * @return user id
     */
    private static String extractUserIDFromJWT(final SignedJWT signedJWT) {
        String userID = null;

        try {
            userID = signedJWT.getJWTClaimsSet().getSubject();
            if (Strings.isEmpty(userID)) {
                JournalLogger.logDebug(6, 163);
            }
        } catch (ParseException parseException) {
            JournalLogger.logDebug(9999, 163, parseException.getLocalizedMessage());
        }

        return userID;
    }

    /**
     * Verifies audience value provided in config with the audience claims from jwt; returns true if it matches.
     *
     * @param audClaim values from JWT
     * @param audienceValue audience value from config
     * @return true if audience value exists in jwt claims
     */
    private static boolean verifyAudienceClaim(final List<String> audClaim, final String audienceValue) {
        boolean isValid = false;

        // With no audience configured, the aud claim is not checked at all.
        if (Strings.isEmpty(audienceValue)) { // no audience value configured, say valid now
            isValid = true;
        } else {
            // When an audience is configured, a token with no aud claim fails to match; matching
            // ignores case, and only aud values that parse as URIs are compared.
            for (String aud : audClaim) {// iterate through audience claims
                try {
                    new URI(aud); // audience values that are not valid URIs are skipped
                } catch (URISyntaxException uriSyntaxException) {
                    continue;
                }
                if (audienceValue.equalsIgnoreCase(aud)) {
                    isValid = true;
                }
            }
            if (!isValid) {
                JournalLogger.logDebug(7, 163);
            }
        }
        return isValid;
    }
}
