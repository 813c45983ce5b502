// Stand-in for the maker's security infrastructure (outcome of a certificate chain validation).
package com.talrero.sin.misc.pkix;

/**
 * Whether a chain leads to a trusted anchor, and whether one of its certificates is revoked.
 */
public class CertificateValidationResult {

    private final boolean valid;
    private final boolean revoked;

    public CertificateValidationResult(boolean valid, boolean revoked) {
        this.valid = valid;
        this.revoked = revoked;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isRevoked() {
        return revoked;
    }
}
