/*
 * Keeps a static registry of providers, at most one per product name, and renders all their
 * samples as one text. Subclasses supply the product name and a list of samples. text() calls
 * getPrometheusStats on each provider, in registration order, every time it runs.
 */
package com.wm.stats.prometheus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A product's source of metrics. Providers register here; text() writes the metrics of all of
 * them in the Prometheus text format, with one HELP and TYPE line per metric name.
 */
public abstract class PrometheusStatsProvider {
	/**
	 * CopyOnWriteArrayList iterators work on a snapshot, so register and unregister may remove
	 * entries while looping and may run alongside text().
	 */
	private static final List<PrometheusStatsProvider> providers = new CopyOnWriteArrayList<PrometheusStatsProvider>();

	public abstract String getProductName();

	public abstract List<PrometheusStats> getPrometheusStats();

	/** The host label every metric carries: this machine's host name. */
	protected String getHostForLabel() {
		try {
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public static void register(PrometheusStatsProvider provider) {
		for (PrometheusStatsProvider p : providers) {
			if (p.getProductName().equals(provider.getProductName())) {
				providers.remove(p);
			}
		}
		// A replacement goes to the end of the list, so its metrics move after those of the other
		// providers.
		providers.add(provider);
	}

	public static void unregister(String productName) {
		for (PrometheusStatsProvider p : providers) {
			if (p.getProductName().equals(productName)) {
				providers.remove(p);
			}
		}
	}

	public static List<PrometheusStatsProvider> getProviders() {
		return new ArrayList<PrometheusStatsProvider>(providers);
	}

	/** The metrics of every registered provider in the Prometheus text format. */
	public static String text() {
		StringBuilder sb = new StringBuilder();
		// Tracks names already described across all providers, so a name shared by two providers
		// gets one HELP and TYPE line, taken from its first sample.
		List<String> described = new ArrayList<String>();
		for (PrometheusStatsProvider p : providers) {
			for (PrometheusStats s : p.getPrometheusStats()) {
				if (!described.contains(s.getName())) {
					described.add(s.getName());
					if (s.getDescription() != null) {
						sb.append("# HELP ").append(s.getName()).append(' ')
								.append(s.getDescription().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
					}
					sb.append("# TYPE ").append(s.getName()).append(' ').append(s.getType()).append('\n');
				}
				sb.append(s.toSample()).append('\n');
			}
		}
		return sb.toString();
	}
}
