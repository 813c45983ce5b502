/*
 * Signs and verifies JSON Web Tokens for services, reading inputs from the pipeline and handing
 * the work to JWTUtil. Signing puts the token under jwt, and verification puts isValid and, on
 * failure, message. toDate turns the exp and nbf inputs into dates.
 */
package pub;

import com.talrero.is.jwt.JWTUtil;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;
import java.util.Date;

/**
 * The pub.jwt services: sign a JSON Web Token with a key of a keystore alias, and verify one with
 * a certificate of a truststore alias.
 */
public class jwt {

    private jwt() {
    }

    /**
     * jwt: the token signed with alg (RS256, RS384 or RS512) by keyAlias of keyStoreAlias, with
     * the claims aud, sub, iss, exp and nbf (java.util.Date or seconds since the epoch), iat,
     * jti, customClaims and the extra header fields of headers.
     */
    public static void generateSignedJWT(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The defaults are alg RS256, allowWeakKey false and iat true. aud is read as a string
            // array, and customClaims and headers are passed through as documents. An IOException
            // from signing is wrapped in a ServiceException.
            p.put("jwt", JWTUtil.generateSignedJWT(p.getAsString("alg", "RS256"), p.getAsNonEmptyString("keyStoreAlias"),
                    p.getAsNonEmptyString("keyAlias"), p.getAsBoolean("allowWeakKey", Boolean.FALSE),
                    p.getAsStringArray("aud"), p.getAsNonEmptyString("sub"), p.getAsNonEmptyString("iss"),
                    toDate(p.get("exp")), p.getAsBoolean("iat", Boolean.TRUE), toDate(p.get("nbf")),
                    p.getAsNonEmptyString("jti"), p.getAsIDataArray("customClaims"), p.getAsIData("headers")));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * isValid: whether jwt is signed by certAlias of truststoreAlias and is within its nbf and
     * exp; message: why not.
     */
    public static void verifySignedJWT(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String error = JWTUtil.verifySignedJwt(p.getAsNonEmptyString("jwt"), p.getAsNonEmptyString("truststoreAlias"),
                p.getAsNonEmptyString("certAlias"));
        // An empty string from verification means valid. Any other text is put as message, and
        // only then.
        p.put("isValid", String.valueOf(error.isEmpty()));
        if (!error.isEmpty()) {
            p.put("message", error);
        }
    }

    /**
     * A Date is used as it is, and null or blank text gives null. Other text is parsed as whole
     * seconds since the epoch, so "1700" becomes 1,700,000 milliseconds. Text that is not numeric
     * throws NumberFormatException.
     */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return new Date(Long.parseLong(value.toString().trim()) * 1000L);
    }
}
