/*
 * Parses request text into a media type on the first getType call and caches it; null or blank
 * text gives null, and invalid text becomes a bad-request error.
 */
package com.ibm.uclab.csrepl.rest;

import javax.ws.rs.core.MediaType;

public class MediaTypeParam {

	private String text;
	private MediaType type;

	/**
	 * Lets callers pass an absent parameter and get null.
	 */
	public static MediaType toType(MediaTypeParam param) {
		if (param == null) {
			return null;
		}
		return param.getType();
	}

	public MediaTypeParam() {
	}

	public MediaTypeParam(String text) {
		this.text = text;
	}

	public MediaType getType() {
		if (type != null) {
			return type;
		}
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.length() == 0) {
			text = null;
			return null;
		}
		try {
			type = MediaType.valueOf(text);
			return type;
		} catch (IllegalArgumentException e) {
			throw Errors.badRequest("Invalid media type: " + text, e);
		}
	}

}
