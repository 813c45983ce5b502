/*
 * Holds one sample's fields as given and renders it as a single exposition line.
 * PrometheusStatsProvider.text writes the HELP and TYPE lines from the description and type of the
 * first sample of each name.
 */
package com.wm.stats.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One metric sample: name, value, timestamp (epoch milliseconds), help text, type (gauge unless
 * given) and labels, written in the Prometheus text format.
 */
public class PrometheusStats {
	private final String name;
	private final String value;
	private final String timestamp;
	private final String description;
	private final String type;
	/**
	 * LinkedHashMap keeps labels in the order they were first added, so the output order is
	 * stable; adding a label again replaces its value in place.
	 */
	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	public PrometheusStats(String name, String value, String timestamp, String description) {
		this(name, value, timestamp, description, "gauge");
	}

	public PrometheusStats(String name, String value, String timestamp, String description, String type) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.description = description;
		this.type = type;
	}

	public void addLabels(String label, String labelValue) {
		labels.put(label, labelValue);
	}

	public String getName() { return name; }

	public String getValue() { return value; }

	public String getTimestamp() { return timestamp; }

	public String getDescription() { return description; }

	public String getType() { return type; }

	public Map<String, String> getLabels() { return labels; }

	/** The sample line: name{label="value",...} value timestamp. */
	public String toSample() {
		StringBuilder sb = new StringBuilder(name);
		if (!labels.isEmpty()) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, String> e : labels.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				// Backslashes are escaped before quotes and newlines, else the backslashes those
				// add would be doubled; a"b becomes a\"b.
				sb.append(e.getKey()).append("=\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n")).append('"');
			}
			sb.append('}');
		}
		// A null value is written as 0 and a null timestamp is left out, e.g. up{host="h1"} 0.
		sb.append(' ').append(value == null ? "0" : value);
		if (timestamp != null) {
			sb.append(' ').append(timestamp);
		}
		return sb.toString();
	}
}
