/*
 * Keeps one provider per prefix in one shared instance, so variable references can be resolved by
 * prefix. The registry starts with a provider for "$env{NAME}" references over the process
 * environment; further providers may be registered later, and the read views reflect them.
 */
package com.talrero.is.dynamicvariables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variable providers by prefix; the one registered is "$env{NAME}" (environment variables).
 */
public final class DynamicVariablesProviderRegistry {

	/**
	 * Built when the class loads, so the environment provider is always present.
	 */
	private static final DynamicVariablesProviderRegistry INSTANCE = new DynamicVariablesProviderRegistry();

	private final Map<String, IDynamicVariablesProvider> providers = new LinkedHashMap<>();

	private DynamicVariablesProviderRegistry() {
		// System.getenv() is the process environment, which the provider reads by name.
		register(new MapProvider("$env{", System.getenv()));
	}

	public static DynamicVariablesProviderRegistry instance() {
		return INSTANCE;
	}

	public synchronized void register(IDynamicVariablesProvider provider) {
		// A provider with an already registered prefix replaces the earlier one but keeps its
		// place in the order.
		providers.put(provider.getPrefix(), provider);
	}

	public Set<String> getDynamicVariablesPrefix() {
		// A read-only view, not a copy, so later registrations appear in it.
		return Collections.unmodifiableSet(providers.keySet());
	}

	public IDynamicVariablesProvider getDynamicVariableProvider(String prefix) {
		return providers.get(prefix);
	}

	public Map<String, IDynamicVariablesProvider> getProviders() {
		return Collections.unmodifiableMap(providers);
	}

	/**
	 * Replaces each prefix{NAME} with the value of NAME; unknown names stay as they are.
	 */
	static final class MapProvider implements IDynamicVariablesProvider {
		private final String prefix;
		private final Map<String, String> values;
		private final Pattern pattern;

		MapProvider(String prefix, Map<String, String> values) {
			this.prefix = prefix;
			this.values = values;
			// The name is one or more characters up to the first closing brace, so "$env{}" is
			// never matched and "$env{A}B}" takes only "A".
			this.pattern = Pattern.compile(Pattern.quote(prefix) + "([^}]+)}");
		}

		public String getPrefix() {
			return prefix;
		}

		/**
		 * With HOME=/h, "x$env{HOME}y$env{NOPE}" becomes "x/hy$env{NOPE}". A single pass over the
		 * original text, so a value that itself holds "$env{...}" is not expanded again.
		 */
		public String replaceDynamicVariable(String content) {
			Matcher m = pattern.matcher(content);
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				String v = values.get(m.group(1));
				// quoteReplacement keeps "$" and "\" in values literal; an unknown name puts back
				// the whole match.
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(sb);
			return sb.toString();
		}

		public Map<String, String> getDynamicVariables() {
			return values;
		}
	}
}
