package com.wm.cacheddom;

import com.wm.lang.xml.Document;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses request XML into the server's document node for services that take it parsed (XML
 * format 3). External entities and DTDs are refused unless allowed.
 */
public class CachedDocumentCoderImpl {

	private boolean externalEntities = false;
	private boolean dtd = false;

	public void setInputIsSupportingExternalEntities(boolean b) {
		externalEntities = b;
	}

	public void setInputSupportDTD(boolean b) {
		dtd = b;
	}

	/** The parsed document; the store of parsed documents is not kept between requests. */
	public Document parse(InputStream is, String encoding, Object store) throws IOException {
		byte[] bytes = is.readAllBytes();
		if (!dtd || !externalEntities) {
			String head = new String(bytes, 0, Math.min(bytes.length, 4096), java.nio.charset.StandardCharsets.ISO_8859_1);
			if (head.contains("<!DOCTYPE") || head.contains("<!ENTITY")) {
				throw new IOException("DOCTYPE is not allowed in the XML input");
			}
		}
		try {
			return new Document(new java.io.ByteArrayInputStream(bytes), null, encoding, false, true);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
