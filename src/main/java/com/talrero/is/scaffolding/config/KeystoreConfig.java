/*
 * A mutable description of one keystore or truststore: where its file and contents are, its
 * password and key aliases, and the format and provider used to read it. Equality and hashing use
 * only the alias and the type string, so a keystore and a truststore may share an alias. Format
 * and provider read as "JKS" and "SUN" until they are set, and usesHsm and isHsm report the same
 * flag.
 */
package com.talrero.is.scaffolding.config;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

/**
 * A keystore or truststore of a scaffolding security setting: its alias, type, file location, the
 * Base64 store and config contents, its password and key aliases, and the provider it is read
 * with. Identity is the alias with the type.
 */
public class KeystoreConfig {
	private String alias;
	private String type;
	private String path;
	private String contents;
	private String configContents;
	private String password;
	private Set<KeyAliasConfig> keyAliases;
	private String format;
	private String provider;
	private boolean hsm;

	public KeystoreConfig() {
	}

	public KeystoreConfig(String alias, KeystoreType type, String path, String contents, String configContents,
			String password, Set<KeyAliasConfig> keyAliases) {
		this.alias = alias;
		// Stores the enum's lowercase value, "keystore" or "truststore", rather than its name; a
		// null type throws NullPointerException.
		this.type = type.toString();
		this.path = path;
		this.contents = contents;
		this.configContents = configContents;
		this.password = password;
		// The set is kept as it was handed in, so later changes made by the caller show here;
		// KeyAliasConfig equality keeps aliases unique within a HashSet.
		this.keyAliases = keyAliases;
	}

	/**
	 * Sets the format, provider and HSM flag together; passing null for the format or provider
	 * brings back its default on the next read.
	 */
	public void setProviderInfo(String format, String provider, boolean hsm) {
		this.format = format;
		this.provider = provider;
		this.hsm = hsm;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPath(Path path) {
		// A null Path clears the location instead of failing.
		this.path = path == null ? null : path.toString();
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getConfigContents() {
		return configContents;
	}

	public void setConfigContents(String configContents) {
		this.configContents = configContents;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Set<KeyAliasConfig> getKeyAliases() {
		return keyAliases;
	}

	public void setKeyAliases(Set<KeyAliasConfig> keyAliases) {
		this.keyAliases = keyAliases;
	}

	public String getFormat() {
		return format == null ? "JKS" : format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getProvider() {
		return provider == null ? "SUN" : provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public boolean usesHsm() {
		return hsm;
	}

	public boolean isHsm() {
		return hsm;
	}

	public void setHsm(boolean hsm) {
		this.hsm = hsm;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KeystoreConfig && Objects.equals(alias, ((KeystoreConfig) o).alias)
				&& Objects.equals(type, ((KeystoreConfig) o).type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(alias, type);
	}

	@Override
	public String toString() {
		// Prints only the alias, type and path, and leaves out the contents and passwords.
		return "KeystoreConfig{alias='" + alias + "', type='" + type + "', path='" + path + "'}";
	}
}
