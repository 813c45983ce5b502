/*
 * A mutable pair of a key alias and its key password, whose equality and hash rest on the alias
 * alone.
 */
package com.talrero.is.scaffolding.config;

import java.util.Objects;

/**
 * A key alias of a keystore with the password of its key.
 */
public class KeyAliasConfig {
	private String keyAlias;
	private String password;

	public KeyAliasConfig() {
	}

	public KeyAliasConfig(String keyAlias, String password) {
		this.keyAlias = keyAlias;
		this.password = password;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean equals(Object o) {
		// The password plays no part, so in a HashSet a second entry with the same alias and a
		// different password is not added; two null aliases are equal.
		return o instanceof KeyAliasConfig && Objects.equals(keyAlias, ((KeyAliasConfig) o).keyAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(keyAlias);
	}
}
