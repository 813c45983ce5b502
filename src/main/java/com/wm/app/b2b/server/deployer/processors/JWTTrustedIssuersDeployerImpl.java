/*
 * Adds references to trusted JWT issuers onto components so the issuers are deployed along with
 * them.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;

/**
 * The trusted JWT issuers that other assets refer to.
 */
public class JWTTrustedIssuersDeployerImpl {
	public static final String ASSET_TYPE = "isjwttrustedissuer";

	private JWTTrustedIssuersDeployerImpl() {
	}

	/** Makes the component refer to the trusted issuer, so the issuer is deployed with it. */
	public static void addIssuerReference(ComponentConfig component, String issuerName) {
		// Null or empty names add nothing. The issuer name iss1 becomes a reference keyed
		// JWTTrustedIssuer.iss1 with type isjwttrustedissuer, keeping the prefix's case exactly.
		if (issuerName != null && issuerName.length() > 0) {
			component.addReference(issuerName, "JWTTrustedIssuer." + issuerName, null, ASSET_TYPE);
		}
	}
}
