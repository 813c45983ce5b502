/*
 * Pairs the content chosen for a request with the media type that chose it, so one return value
 * carries both; neither field changes after construction.
 */
package com.talrero.is.rest.openapi;

import com.wm.lang.ns.openapi.models.Content;

/**
 * The content of a response chosen for a media type, with the media type it was chosen for.
 */
public class MediaContent {

	private final Content content;
	private final String matchedMediaType;

	public MediaContent(Content content, String matchedMediaType) {
		this.content = content;
		this.matchedMediaType = matchedMediaType;
	}

	public Content getContent() {
		return content;
	}

	public String getMatchedMediaType() {
		return matchedMediaType;
	}
}
