/*
 * Lists the supported content codings, gives each body a fresh compression action, and picks a
 * supported coding from an encoding header.
 */
package com.wm.app.b2b.server;

/**
 * The HTTP content codings the server compresses and decompresses bodies with.
 */
public enum CompressionScheme {
	GZIP("gzip");

	private final String name;

	CompressionScheme(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** A new action of the scheme; an action serves one body. */
	public static ICompressionAction get(CompressionScheme scheme) {
		// Through the default branch, every scheme gets a gzip action; a null scheme throws from
		// the switch.
		switch (scheme) {
			case GZIP:
			default:
				return new GzipCompressionAction();
		}
	}

	/**
	 * The scheme, by its constant name as valueOf takes it, of the first coding of a
	 * Content-Encoding or Accept-Encoding value that the server supports and that is not refused
	 * with q=0, or null.
	 */
	public static String getValidScheme(String header) {
		if (header == null) {
			return null;
		}
		// Example: "br, gzip;q=0" gives null, as br is unsupported and gzip is refused, while
		// "gzip;q=0.5" gives "GZIP". A q value that does not parse also refuses the coding, and
		// "*" matches nothing.
		for (String token : header.split(",")) {
			String[] parts = token.split(";");
			String coding = parts[0].trim();
			boolean refused = false;
			for (int i = 1; i < parts.length; i++) {
				String p = parts[i].trim().toLowerCase();
				if (p.startsWith("q=")) {
					try {
						refused = Double.parseDouble(p.substring(2).trim()) <= 0;
					} catch (NumberFormatException e) {
						refused = true;
					}
				}
			}
			for (CompressionScheme s : values()) {
				if (!refused && s.name.equalsIgnoreCase(coding)) {
					return s.name();
				}
			}
		}
		return null;
	}
}
