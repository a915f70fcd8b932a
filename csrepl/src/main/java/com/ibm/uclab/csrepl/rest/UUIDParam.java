/*
 * Parses request text into a UUID once and caches it; blank text gives null, malformed text a
 * bad-request error.
 */
package com.ibm.uclab.csrepl.rest;

import java.util.UUID;

public class UUIDParam {

	private String text;
	private UUID uuid;

	public UUIDParam(String text) {
		this.text = text;
	}

	public UUID getUUID() {
		if (uuid != null) {
			return uuid;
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
			uuid = UUID.fromString(text);
			return uuid;
		} catch (IllegalArgumentException e) {
			throw Errors.badRequest("Invalid UUID: " + text, e);
		}
	}

	/**
	 * Raw text until getUUID runs; afterwards trimmed, or null if blank.
	 */
	public String getText() {
		return text;
	}

}
