/*
 * Pairs the outcome of a microservices licence check with the exception behind it. LicUtil passes
 * a cause only with UnableToParse; otherwise rootCause is null.
 */
package com.wm.app.b2b.server.lic;

/**
 * Whether the licence key allows running as a microservices container, and why not.
 */
public class MicroServiceLicenseValidationResult {

    public enum ValidationResult {
        Valid, UnableToParse, NoLicenseInfo, SignatureMismatch, NoMicroServiceLicense, Expired
    }

    private final ValidationResult result;
    private final Throwable rootCause;

    public MicroServiceLicenseValidationResult(ValidationResult result, Throwable rootCause) {
        this.result = result;
        this.rootCause = rootCause;
    }

    public ValidationResult getResult() {
        return result;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
